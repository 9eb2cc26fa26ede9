/*
 * Runs a vehicle and plant inspection through the fleet screens. search finds a vehicle by
 * registration, and openInspection picks an inspection type from that vehicle's menu. The test
 * then steps through the mileage, vehicle check, plant check and pictures screens with Next, and
 * submits. The inspection post and the photo posts are compared with what was entered. A second
 * test covers a search that finds nothing and the mileage checks.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import stubserver.Request;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.presite.PrePlantCondition;
import uk.co.ixravio.fragment.presite.PreVehicleCondition;
import uk.co.ixravio.fragment.presite.PreVehicleMileage;
import uk.co.ixravio.fragment.presite.PreVehiclePictures;

/** Issue 11: vehicle and plant inspection, fleet screens 40-46, to uploadVehicleInspectionSurvey.aspx. */
public class VehiclePlantInspectionTest extends AppTestBase {

    @Test
    public void vehicleIsInspectedAndSubmitted() throws Exception {
        login("ann.cass", "survey961");
        // The lowercase partial registration "ab12" finds exactly one vehicle, whose title shows
        // the full registration and make.
        search("ab12");
        AdapterView<?> found = list();
        assertEquals(1, found.getCount());
        assertEquals("AB12 CDE - Ford", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tvTitle)).getText().toString());
        openInspection(0, "Daily inspection");

        type(R.id.etOpeningMileage, "41250");
        // Closing mileage may have a decimal part; it is sent as typed, "41302.5".
        type(R.id.etClosingMileage, "41302.5");
        click(R.id.btnNext);

        // Vehicle checks: the lights have a fault, with its comment and a photo; the tyres' fault is taken back.
        assertTrue(screen() instanceof PreVehicleCondition);
        // Toggling check row 1 marks a fault, which is sent as checkQ2 "0" with its comment: row
        // index 1 is question 2 in the post.
        toggle(check(1));
        ((EditText) check(1).findViewById(R.id.etComments)).setText("Nearside indicator out");
        check(1).findViewById(R.id.btnTakePhoto).performClick();
        takePhoto();
        // The fault photo uploads at once, so there is one photo post at this point.
        waitFor(() -> server.posts("uploadPhoto.aspx").size() == 1);
        toggle(check(2));
        ((EditText) check(2).findViewById(R.id.etComments)).setText("Worn");
        // Toggling row 2 back clears the fault. checkQ3 is sent as "1", and its comment is left
        // out even though "Worn" was typed.
        toggle(check(2));
        click(R.id.btnNext);

        // Plant checks part 1: the GDU charger is carried, with its reference, calibration date and comment.
        assertTrue(screen() instanceof PrePlantCondition);
        toggle(check(0));
        ((EditText) check(0).findViewById(R.id.etItemRef)).setText("GDU-7");
        check(0).findViewById(R.id.btnCalibrationServiceDate).performClick();
        // The month is zero-based: 2025, 2, 1 is sent as "2025-03-01".
        pickDate(2025, 2, 1);
        ((EditText) check(0).findViewById(R.id.etComments)).setText("Charged");
        leaveAppAndReturn(); // what was typed is kept
        click(R.id.btnNext);
        // The plant checks cover two PrePlantCondition pages, so Next is pressed twice.
        assertTrue(screen() instanceof PrePlantCondition);
        click(R.id.btnNext);

        // The four pictures.
        assertTrue(screen() instanceof PreVehiclePictures);
        int[] buttons = {R.id.btnPhotoFront, R.id.btnPhotoLeft, R.id.btnPhotoRight, R.id.btnPhotoRear};
        for (int i = 0; i < buttons.length; i++) {
            // The fault photo was the first post, so after picture i there are i + 2 photo posts.
            // The value is held in a final local so the lambda can use it.
            final int uploaded = i + 2;
            click(buttons[i]);
            takePhoto();
            waitFor(() -> server.posts("uploadPhoto.aspx").size() == uploaded);
        }

        click(R.id.btnSubmit);
        waitFor(() -> notice() != null);
        assertEquals(activity.getString(R.string.generic_submission_success), notice());

        Request sent = server.lastPost("uploadVehicleInspectionSurvey.aspx");
        // No order number is typed anywhere; for this vehicle and the daily inspection the test
        // expects "Inspection1-Vehicle1".
        assertEquals("Inspection1-Vehicle1", sent.param("OrderNumber"));
        assertEquals("1", sent.param("vehicleID"));
        assertEquals("1", sent.param("inspectionTypeID"));
        assertEquals("41250", sent.param("openingMileage"));
        assertEquals("41302.5", sent.param("closingMileage"));
        assertEquals("0", sent.param("checkQ2"));
        assertEquals("Nearside indicator out", sent.param("checkQ2Comments"));
        assertEquals("1", sent.param("checkQ3"));
        assertNull(sent.param("checkQ3Comments"));
        assertEquals("1", sent.param("plantCheck1Q1"));
        assertEquals("GDU-7", sent.param("plantCheck1Q1ItemRef"));
        assertEquals("2025-03-01", sent.param("plantCheck1Q1CalibServiceDate"));
        assertEquals("Charged", sent.param("plantCheck1Q1Comment"));
        // Each side whose picture was taken is flagged "1".
        for (String side : new String[]{"FRONT", "LEFT", "RIGHT", "REAR"})
            assertEquals("1", sent.param("VEHICLE_PIC_" + side));

        Set<String> types = new HashSet<>();
        for (Request photo : server.posts("uploadPhoto.aspx")) {
            assertTrue(photo.files.get("file").length > 0);
            types.add(photo.param("photoType"));
        }
        // Five distinct photo types are expected: one for the fault photo and one for each side.
        // Because sets are compared, two photos sharing a type would fail this check.
        assertEquals(new HashSet<>(java.util.Arrays.asList("706", "701", "702", "703", "704")), types);
    }

    @Test
    public void unknownRegistrationFindsNothingAndMileageMustBeNumbers() {
        login("ann.cass", "survey961");
        search("ZZ99 ZZZ");
        // A registration with no match leaves the results list empty.
        assertEquals(0, list().getCount());

        type(R.id.etSearch, "cd34");
        click(R.id.btnSearch);
        waitFor(() -> list().getCount() == 1);
        openInspection(0, "Weekly inspection");

        // The space makes "27 105" invalid. The notice is dismissed with btnPositive before the
        // next try.
        type(R.id.etOpeningMileage, "27 105");
        type(R.id.etClosingMileage, "27200");
        click(R.id.btnNext);
        assertEquals("The provided Opening Mileage is not in the correct format", notice());
        click(R.id.btnPositive);

        type(R.id.etOpeningMileage, "27105");
        type(R.id.etClosingMileage, "");
        click(R.id.btnNext);
        // An empty closing mileage gets its own notice, and the screen stays on PreVehicleMileage.
        assertEquals("Please provide a Closing Mileage", notice());
        assertTrue(screen() instanceof PreVehicleMileage);
    }

    /** Fleet & Plant → Fleet → search by registration. */
    private void search(String reg) {
        // Index 2 of the home grid is the Fleet & Plant entry.
        clickRow(list(R.id.gvItems), 2);
        click(R.id.btnFleet);
        type(R.id.etSearch, reg);
        click(R.id.btnSearch);
        // The results list turns visible once a search finishes, so this wait also works for
        // searches that find nothing.
        waitFor(() -> view(R.id.lvItems).getVisibility() == View.VISIBLE);
    }

    /** The found vehicle's menu → Inspections → the inspection type. */
    private void openInspection(int vehicle, String type) {
        AdapterView<?> vehicles = list();
        View row = vehicles.getAdapter().getView(vehicle, null, vehicles);
        row.findViewById(R.id.btnJobMore).performClick();
        idle();
        // Index 2 of the vehicle's menu opens Inspections, whose list of types loads
        // asynchronously; hence the wait.
        clickRow(list(R.id.gvItems), 2);
        waitFor(() -> list().getCount() > 0);
        AdapterView<?> types = list();
        // Types are matched by their exact text, and each match is clicked.
        for (int i = 0; i < types.getCount(); i++)
            if (type.equals(((TextView) types.getAdapter().getView(i, null, types)).getText().toString()))
                clickRow(types, i);
        assertTrue(screen() instanceof PreVehicleMileage);
    }

    private View check(int i) {
        // Positions count from 0 over llItems' children, one lower than the question numbers in
        // the post.
        return ((LinearLayout) view(R.id.llItems)).getChildAt(i);
    }
}
