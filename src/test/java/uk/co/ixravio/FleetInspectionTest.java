/*
 * Drives the fleet and plant screens end to end under Robolectric, logged in as a site user, and
 * checks both the screens reached and the form posts that a stub server records. Each test starts
 * from openFleet, then walks through vehicle search, the vehicle menu, opening mileage, check
 * items, photos and the disclaimer. Small helpers find views by the text they show rather than by
 * position. Posts are read back by page name with server.lastPost or server.posts, so assertions
 * made after a submission rely on the waits inside submitDisclaimer and assertPhotos having let
 * the uploads finish.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Request;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.HomeGrid;
import uk.co.ixravio.fragment.cass.vehicle.CASSNotInspecting;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreFleetPlantSelect;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreFleetVehicleSearch;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleCheckOption;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleConditionCheck;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleInspection;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleMenu;
import uk.co.ixravio.fragment.cass.vehicle.CASSRegisterNewVehicle;
import uk.co.ixravio.fragment.cass.vehicle.CASSTrailerCondictionCheck;
import uk.co.ixravio.fragment.cass.vehicle.CASSTrailerPics;
import uk.co.ixravio.fragment.cass.vehicle.CASSVehicleDisclaimer;
import uk.co.ixravio.fragment.cass.vehicle.CASSVehiclePicOverview;

/** Vehicle pre-use inspections (issue 12, screens 49-65) through the real screens, as ben.presite (role 1). */
public class FleetInspectionTest extends AppTestBase {
    /**
     * Text of the notice shown after an upload succeeds. submitDisclaimer waits for a dialog
     * holding exactly this text, then taps its OK button.
     */
    private static final String SUCCESS = "Successfully uploaded submission.";

    @Test
    public void inspectVehicle() throws Exception {
        openFleet();
        chooseVehicle("ab12", "AB12 CDE");
        startInspection("41302");
        click(R.id.btnVehicle);
        click(R.id.btnWeekly);
        assertTrue(screen() instanceof CASSPreVehicleCheckOption);
        checkSwitch("Oil");
        checkSwitch("Tyres");
        ((EditText) footer().findViewById(R.id.etComments)).setText("Nearside tyre worn");
        // Found through footer(), so the lookup is limited to the comments and photo row after the
        // check items.
        footer().findViewById(R.id.btnTakePhoto).performClick();
        takePhoto();
        click(R.id.btnNext);
        assertTrue(screen() instanceof CASSVehiclePicOverview);
        ViewGroup pictures = view(R.id.llItems);
        // Children 0 to 5 of the overview each take one photo. The seventh child, clicked
        // afterwards, moves on to the disclaimer screen.
        for (int i = 0; i < 6; i++) {
            pictures.getChildAt(i).performClick();
            takePhoto();
        }
        pictures.getChildAt(6).performClick();
        idle();
        submitDisclaimer();

        Request r = server.lastPost("uploadVehicleInspectionSurvey.aspx");
        assertEquals("1", r.param("vehicleID"));
        // Only the start of the vehicle field is fixed. Whatever follows the model text is not
        // compared.
        assertTrue(r.param("vehicle").startsWith("(1,3,AB12 CDE,Ford Transit 350 LWB,"));
        assertEquals("41302", r.param("openingMileage"));
        assertEquals("1", r.param("vehicleInspectionTypeID"));
        assertEquals("2", r.param("inspectionOccurrenceTypeID"));
        // The list holds two "1" and two "0" answers, so only two of these four items count as
        // checked, matching the two switches turned on above.
        assertEquals(Arrays.asList("1", "0", "1", "0"), Arrays.asList(r.param("checkQ1Answer"), r.param("checkQ2Answer"),
                r.param("checkQ3Answer"), r.param("checkQ10Answer")));
        assertEquals("Nearside tyre worn", r.param("checkComments"));
        // The survey post carries no front picture field. The pictures go as separate uploads,
        // checked on the next line.
        assertFalse(r.fields.containsKey("front"));
        // Seven uploads, one per photo taken in this test. Their types are compared in exactly
        // this order.
        assertPhotos("uploadVehiclePhoto2.aspx", "1", "750", "701", "702", "703", "704", "738", "739");
        // Once the notice is dismissed, the app is back on the inspection choice screen.
        assertTrue(screen() instanceof CASSPreVehicleInspection);
    }

    @Test
    public void inspectTrailer() throws Exception {
        openFleet();
        chooseVehicle("EF56", "EF56 GHJ");
        startInspection("60400");
        click(R.id.btnTrailer);
        click(R.id.btnMonthly);
        type(R.id.etCassID, "CASS-T-0102");
        click(R.id.tvTrailerType);
        pickOption("Cable drum trailer");
        click(R.id.btnNext);
        // Leaving the trailer form needs the insertTrailer.aspx reply, so this waits rather than
        // asserting at once. The option picked is sent as type id "2".
        waitFor(() -> screen() instanceof CASSTrailerCondictionCheck);
        assertEquals("2", server.lastPost("insertTrailer.aspx").param("trailerTypeid"));
        assertEquals("CASS-T-0102", server.lastPost("insertTrailer.aspx").param("CASSID"));
        checkSwitch("Lights");
        checkSwitch("Tow Assembly");
        ((EditText) footer().findViewById(R.id.etComments)).setText("Jockey wheel stiff");
        click(R.id.btnNext);
        assertTrue(screen() instanceof CASSTrailerPics);
        // Each side button opens the camera. One photo per side gives the four uploads checked
        // below.
        for (int id : new int[]{R.id.btnFront, R.id.btnLeft, R.id.btnRight, R.id.btnRear}) {
            click(id);
            takePhoto();
        }
        click(R.id.btnSubmit);
        submitDisclaimer();

        Request r = server.lastPost("uploadVehicleTrailerInspectionSurvey.aspx");
        assertEquals("3", r.param("vehicleID"));
        assertEquals("502", r.param("TrailerID"));
        assertEquals("3", r.param("vehicleInspectionTypeID"));
        assertEquals("3", r.param("inspectionOccurrenceTypeID"));
        assertEquals(Arrays.asList("1", "1", "0"), Arrays.asList(r.param("checkQ2Answer"), r.param("checkQ10Answer"), r.param("checkQ11Answer")));
        assertEquals("Jockey wheel stiff", r.param("checkComments"));
        // Trailer photos go to the first photo page, not the second one used by vehicle
        // inspections, with the vehicle id as jobId.
        assertPhotos("uploadVehiclePhoto.aspx", "3", "746", "747", "748", "749");

        // The next inspection of that vehicle carries none of the trailer's answers.
        assertTrue(screen() instanceof CASSPreVehicleInspection);
        click(R.id.btnVehicle);
        click(R.id.btnDaily);
        checkSwitch("Lights");
        click(R.id.btnNext);
        submitDisclaimer();
        r = server.lastPost("uploadVehicleInspectionSurvey.aspx");
        assertEquals("3", r.param("vehicleID"));
        assertFalse(r.fields.containsKey("checkQ11Answer"));
        assertFalse(r.fields.containsKey("checkQ11Comments"));
    }

    @Test
    public void registerNewVehicle() {
        openFleet();
        click(R.id.btnFleet);
        click(R.id.btnRegNewVehicle);
        assertTrue(screen() instanceof CASSRegisterNewVehicle);
        type(R.id.etRegNumber, "GH78 JKL");
        type(R.id.etVehicleDetails, "Ford Ranger Wildtrak");
        click(R.id.llVehicleType);
        pickOption("Pickup");
        click(R.id.llVehicleSupply);
        pickOption("Northway Leasing");
        click(R.id.llMotDueDate);
        // The month is counted from zero, as the date sent in the post below shows.
        pickDate(2026, 2, 2);
        ((SwitchCompat) view(R.id.is70Mph)).setChecked(true);
        type(R.id.edCurrentMileage, "1250");
        type(R.id.etNotes, "Tow bar fitted");
        click(R.id.btnRegNewVehicle);
        // After a successful insert the app returns to vehicle search and lists the new vehicle.
        // Both conditions are waited for together because the list arrives from a later request.
        waitFor(() -> screen() instanceof CASSPreFleetVehicleSearch && row(R.id.lvItems, "GH78 JKL") != null);

        Request r = server.lastPost("insertVehicle.aspx");
        // Vehicle inserts go to a different host from the exemption upload in recordNotInspecting,
        // so the host is checked as well as the fields.
        assertEquals("live.fleetserver.example", r.host);
        assertEquals(Arrays.asList("GH78 JKL", "Ford Ranger Wildtrak", "4", "2", "March 02, 2026", "1", "1250", "Tow bar fitted"),
                Arrays.asList(r.param("VehicleReg"), r.param("VehicleDetails"), r.param("VehicleTypeID"), r.param("VehicleSupplier"),
                        r.param("VehicleMOTDueDate"), r.param("VehicleLimitedTo70mphYN"), r.param("CurentMileage"), r.param("VehicleNotes")));
        // The search made after registering uses the registration as typed, read back from the
        // getVehicles.aspx post.
        assertEquals("GH78 JKL", server.lastPost("getVehicles.aspx").param("reg"));
    }

    @Test
    public void recordNotInspecting() throws Exception {
        openFleet();
        click(R.id.btnNotInspectign);
        assertTrue(screen() instanceof CASSNotInspecting);
        menu(R.id.action_camera);
        takePhoto();
        // The photo goes out through the upload queue. Waiting for the queue to empty, not just
        // for the post, means the upload has finished its run before its fields are read.
        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null && queueSize() == 0);
        // With no job on this screen, the photo is sent with jobId "0".
        assertEquals("0", server.lastPost("uploadPhoto.aspx").param("jobId"));
        assertTrue(server.lastPost("uploadPhoto.aspx").files.get("file").length > 0);

        click(R.id.tvReasonNotInspect);
        pickOption("Annual leave");
        click(R.id.tvFrom);
        // The month is again counted from zero. The post below shows both dates at midnight.
        pickDate(2025, 7, 4);
        click(R.id.tvTo);
        pickDate(2025, 7, 15);
        type(R.id.etComments, "Away two weeks");
        click(R.id.btnSubmit);
        // A successful submit returns to the fleet and plant choice screen.
        waitFor(() -> screen() instanceof CASSPreFleetPlantSelect);

        Request r = server.lastPost("uploadExemptionReason.aspx");
        assertEquals("live.server.example", r.host);
        // The picked reason is sent by its id "2", not by its text.
        assertEquals(Arrays.asList("2", "August 04, 2025 00:00:00", "August 15, 2025 00:00:00", "Away two weeks"),
                Arrays.asList(r.param("VehicleExemptionReasonID"), r.param("dateFrom"), r.param("dateTo"), r.param("comments")));
        assertEquals("Your exemption reason has been submited", ShadowToast.getTextOfLatestToast());
    }

    /** A search with no match lists the recent vehicles; mileage and confirmation are required; daily skips the pictures. */
    @Test
    public void dailyInspectionOfARecentVehicle() {
        openFleet();
        chooseVehicle("cd34", "CD34 EFG");
        // Back from the vehicle menu to the search screen, where the vehicle just chosen now
        // counts as recent.
        activity.onBackPressed();
        idle();
        type(R.id.etSearch, "ZZ99");
        click(R.id.btnSearch);
        waitFor(() -> view(R.id.lvItems).isShown());
        assertNotNull(row(R.id.lvItems, "Recently selected vehicles -"));
        // Two rows: the heading row for recent vehicles and the one vehicle chosen above.
        assertEquals(2, ((AdapterView<?>) view(R.id.lvItems)).getCount());
        row(R.id.lvItems, "CD34 EFG").findViewById(R.id.btnJobMore).performClick();
        idle();
        clickRow(R.id.gvItems, activity.getString(R.string.jobmenu_inspections));
        click(R.id.btnNext);
        // Pressing Next with no mileage shows a prompt and stays on the mileage screen.
        assertNotNull(dialogWith("Please provide an Opening Mileage"));
        assertTrue(screen() instanceof CASSPreVehicleConditionCheck);
        type(R.id.etOpeningMileage, "27110");
        click(R.id.btnNext);
        click(R.id.btnVehicle);
        click(R.id.btnDaily);
        checkSwitch("Lights");
        click(R.id.btnNext);
        assertTrue(screen() instanceof CASSVehicleDisclaimer);
        rotate(); // the checks answered are kept for the submission
        // Pressing Next before the confirmation switch is on shows a prompt, and nothing is
        // posted.
        click(R.id.btnNext);
        assertNotNull(dialogWith("Please confirm below terms and conditions before submitting the audit"));
        assertTrue(server.posts("uploadVehicleInspectionSurvey.aspx").isEmpty());
        submitDisclaimer();

        Request r = server.lastPost("uploadVehicleInspectionSurvey.aspx");
        // Across this file's posts, daily is occurrence type "1", weekly is "2" and monthly is
        // "3".
        assertEquals(Arrays.asList("2", "27110", "1", "1"), Arrays.asList(r.param("vehicleID"), r.param("openingMileage"),
                r.param("inspectionOccurrenceTypeID"), r.param("checkQ2Answer")));
    }

    @Test
    public void registrationIsRequiredAndServerErrorsAreShown() {
        openFleet();
        click(R.id.btnFleet);
        click(R.id.btnRegNewVehicle);
        click(R.id.btnRegNewVehicle);
        waitFor(() -> dialogWith("Missing required field: Registration number.") != null);
        assertTrue(server.posts("insertVehicle.aspx").isEmpty());
        type(R.id.etRegNumber, "ab12 cde");
        click(R.id.btnRegNewVehicle);
        // Although it was typed in lower case, the registration comes back in capitals in the
        // server's error.
        waitFor(() -> dialogWith("Error: a vehicle with registration AB12 CDE already exists") != null);
        assertTrue(screen() instanceof CASSRegisterNewVehicle);

        // Without a network the vehicle can't be registered: the form stays, saying so.
        network(false);
        type(R.id.etRegNumber, "XY70 ZZZ");
        click(R.id.btnRegNewVehicle);
        waitFor(() -> dialogWith("Could not reach the server. Please check your connection and try again.") != null);
        assertTrue(screen() instanceof CASSRegisterNewVehicle);
    }

    @Test
    public void notInspectingNeedsReasonAndDatesAndShowsServerErrors() {
        openFleet();
        click(R.id.btnNotInspectign);
        click(R.id.btnSubmit);
        assertNotNull(dialogWith("Please select a reason before tapping Submit"));
        click(R.id.tvReasonNotInspect);
        pickOption("Sick leave");
        click(R.id.btnSubmit);
        assertNotNull(dialogWith("Please select a From date before tapping Submit"));
        assertTrue(server.posts("uploadExemptionReason.aspx").isEmpty());
        click(R.id.tvFrom);
        pickDate(2025, 7, 15);
        click(R.id.tvTo);
        pickDate(2025, 7, 4);
        click(R.id.btnSubmit);
        waitFor(() -> dialogWith("Error: dateTo is before dateFrom") != null);
        assertTrue(screen() instanceof CASSNotInspecting);
    }

    /**
     * Logs in, waits for the home grid to show the fleet and plant tile, and opens it. Every test
     * in this file starts here.
     */
    private void openFleet() {
        login("ben.presite", "presite1");
        String tile = activity.getString(R.string.home_cass_fleet_plant);
        // The grid fills after login, so both the screen and the tile's row are waited for before
        // clicking.
        waitFor(() -> screen() instanceof HomeGrid && row(R.id.gvItems, tile) != null);
        clickRow(R.id.gvItems, tile);
        assertTrue(screen() instanceof CASSPreFleetPlantSelect);
    }

    /** 49 Fleet, 50 search, the vehicle's action button: 51. */
    private void chooseVehicle(String search, String registration) {
        click(R.id.btnFleet);
        type(R.id.etSearch, search);
        click(R.id.btnSearch);
        waitFor(() -> row(R.id.lvItems, registration) != null);
        // The row's action button, not a tap on the row, opens the vehicle menu.
        row(R.id.lvItems, registration).findViewById(R.id.btnJobMore).performClick();
        idle();
        assertTrue(screen() instanceof CASSPreVehicleMenu);
    }

    /** 51 Inspections, 52 opening mileage: 54. */
    private void startInspection(String mileage) {
        clickRow(R.id.gvItems, activity.getString(R.string.jobmenu_inspections));
        type(R.id.etOpeningMileage, mileage);
        click(R.id.btnNext);
        assertTrue(screen() instanceof CASSPreVehicleInspection);
    }

    /** 57: confirms, submits, waits for the notice and taps OK. */
    private void submitDisclaimer() {
        assertTrue(screen() instanceof CASSVehicleDisclaimer);
        ((SwitchCompat) view(R.id.swSwitch)).setChecked(true);
        click(R.id.btnNext);
        // The upload runs in the background, so the notice is polled for. dialogWith is called
        // again to get the same dialog for its OK button.
        waitFor(() -> dialogWith(SUCCESS) != null);
        dialogWith(SUCCESS).findViewById(R.id.btnPositive).performClick();
        idle();
    }

    /**
     * Waits until the page has exactly one post per expected type, so more or fewer uploads never
     * meet the count. Then checks that every post belongs to the vehicle and carries a non-empty
     * file, and that the types arrive in the listed order.
     */
    private static void assertPhotos(String page, String vehicleId, String... types) {
        waitFor(() -> server.posts(page).size() == types.length);
        List<String> sent = new ArrayList<>();
        for (Request p : server.posts(page)) {
            assertEquals(vehicleId, p.param("jobId"));
            assertTrue(p.files.get("file").length > 0);
            sent.add(p.param("photoType"));
        }
        assertEquals(Arrays.asList(types), sent);
    }

    /** Taps a row of the ServerOptionDialog the screen shows. */
    private void pickOption(String text) {
        waitFor(() -> row(R.id.lvItems, text) != null);
        clickRow(R.id.lvItems, text);
    }

    /** A dialog on screen showing that text, or null. */
    private static Dialog dialogWith(String text) {
        // getShownDialogs can hold dialogs already dismissed, so isShowing is checked as well.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && hasText(d.getWindow().getDecorView(), text))
                return d;
        return null;
    }

    /** The comments and photo footer below the check items. */
    private View footer() {
        ViewGroup items = view(R.id.llItems);
        // Assumes the footer is the last child. With no children the index is -1, and getChildAt
        // returns null.
        return items.getChildAt(items.getChildCount() - 1);
    }

    /**
     * Turns on the switch in the check row whose text equals the title, then idles so the screen's
     * listener runs. A missing title fails with a NullPointerException.
     */
    private void checkSwitch(String title) {
        ((SwitchCompat) row(R.id.llItems, title).findViewById(R.id.swSwitch)).setChecked(true);
        idle();
    }

    /**
     * Asserts the row exists, with its text in the failure message, before clicking it.
     */
    private void clickRow(int listId, String text) {
        View r = row(listId, text);
        assertNotNull("no row " + text, r);
        clickRow(list(listId), r);
    }

    /**
     * Clicks through performItemClick with the row's adapter position and id, so the list's item
     * click listener runs as it would for a tap.
     */
    private static void clickRow(AdapterView<?> list, View r) {
        int pos = list.getPositionForView(r);
        list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** The child of the list (or layout) showing that text, or null. */
    private View row(int listId, String text) {
        View list = view(listId);
        // A missing view gives null instead of throwing, so waitFor conditions can poll before the
        // screen is built.
        return list == null ? null : row((ViewGroup) list, text);
    }

    /**
     * Searches only the direct children and returns the first one holding the text anywhere inside
     * it. For a ListView, only the rows currently laid out are seen.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the string; partial matches don't
     * count. Edit fields are TextViews, so their typed text is found too.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
