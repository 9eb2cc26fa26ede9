/*
 * Drives the cabinet survey through its screens using the AppTestBase helpers, then checks the
 * fields posted to BML_SubmitSurvey.aspx and the photo uploads. Each test starts at login and
 * moves between screens with next, which clicks Next and waits for the expected fragment class,
 * while pick, radio, address and type fill in answers. pick and address both wait for the very
 * same screen object to return, so a screen that gets recreated in between makes them fail.
 * refused expects the validation dialog and dismisses it with the positive button before the test
 * goes on.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import stubserver.Request;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.fragment.cass.*;
import uk.co.ixravio.service.UploadService;

/** The In Life Capacity (cabinet) survey of role 961: job menu, survey screens 22..37, BML_SubmitSurvey.aspx. */
public class CabinetSurveyTest extends AppTestBase {

    @Test
    public void surveyCarriedThroughEveryScreenIsPostedUnderTheScreensKeys() throws Exception {
        // Starting the survey posts i38_StartWork through callProcedureGeneric.aspx, and its
        // values carry the logged-in user name.
        startSurvey("ORD-10001");
        Request started = server.lastPost("callProcedureGeneric.aspx");
        assertEquals("i38_StartWork", started.param("proc"));
        assertTrue(started.param("values").contains("ann.cass"));

        // Taking the screen 22 photo yields the camera intent, whose extras carry the job number
        // and photo type 133.
        Intent camera = photo(R.id.action_camera); // 22 PCP details
        assertEquals("ORD-10001", camera.getStringExtra("_jobNumber"));
        assertEquals("133", camera.getStringExtra("_photoType"));
        // Rows alternate 0,1,0,1,0,1, so the submission expects PCPTypeID 1, TiePairID 2,
        // PCPConservationAreaID 1 and so on. On this screen the posted value is the row plus one.
        int[] details = {R.id.btnPCPType, R.id.btnTiePairs, R.id.btnConservationArea, R.id.btnInternal, R.id.btnExternal, R.id.btnLockType};
        for (int i = 0; i < details.length; i++)
            pick(details[i], i % 2);
        next(CASSPCPTerminations.class);
        // Here the posted value equals the row: row 2 gives ESidePCP100 "2", and row 3 on the D
        // side gives DSidePCPKrone "3".
        pick(R.id.btnPCP100, 2); // 23 E side
        next(CASSPCPTerminations.class);
        pick(R.id.btnKrone, 3); // 23 D side
        next(CASSSpareVerts.class);
        radio(R.id.rgESide, true); // 24
        pick(R.id.btnESideType, 1);
        type(R.id.etESideRange, "1-50");
        next(CASSPCPExisting.class);
        radio(R.id.rgPCPHDCConversion, true); // 25
        pick(R.id.btnPCPShellType, 1);
        next(CASSDuctsCables.class);
        // The child index chooses the numbered item and the row chooses the status. Child 0 with
        // row 2 posts PCPDuct1Status "3", and child 3 with row 1 posts PCPCable4Status "2".
        pickIn(R.id.llDuctItems, 0, R.id.btnDuctStatus, 2); // 26
        pickIn(R.id.llDuctItems, 3, R.id.btnCableStatus, 1);
        next(CASSExistingPlant.class);
        pick(R.id.btnExistingTrackBoxType, 0); // 27
        pick(R.id.btnDSLAMKeyType, 2);
        address(R.id.btnDSLAMAddress, "1 Exchange Road");
        address(R.id.btnTrackBoxAddress, "2 Mill Lane");
        radio(R.id.rgDSLAMSpare, true);
        type(R.id.etSpareDuctCarriageway, "3");
        type(R.id.etSpareDuctFootway, "0");
        type(R.id.etSpareDuctSoft, "2");
        type(R.id.etSpareDuctTotal, "5");
        type(R.id.etPCPToSLAM, "40");
        radio(R.id.rgNewTrackRequired, true);
        type(R.id.etNewTrackCarriageway, "0");
        type(R.id.etNewTrackFootway, "12");
        type(R.id.etNewTrackSoft, "0");
        type(R.id.etNewTrackTotal, "12");
        pick(R.id.btnNewTrackBoxTypeA, 1);
        address(R.id.btnFindAddressBoxTypeA, "3 Mill Lane");
        pick(R.id.btnNewTrackBoxTypeB, 3);
        address(R.id.btnFindAddressBoxTypeB, "4 Mill Lane");
        next(CASSRestrictions.class);
        // The fifth restriction row (child 4) is answered Yes and posts RestrictionsBusStop "1".
        // The unanswered school area is still posted, as "0".
        radio(((ViewGroup) view(R.id.llRestrictionItems)).getChildAt(4).findViewById(R.id.rgRadioGroup), true); // 29 bus stop
        next(CASSTrafficManagement.class);
        click(R.id.swTMRequired); // 30
        pick(R.id.btnTMType, 2);
        type(R.id.etTMComments, "lights at junction");
        next(CASSObstructions.class);
        // Only the first obstruction side is switched on, and it posts as ObstructionFront with
        // its description and number.
        View front = ((ViewGroup) view(R.id.llObstructionItems)).getChildAt(0); // 31
        front.findViewById(R.id.swSwitch).performClick();
        ((EditText) front.findViewById(R.id.etDescription)).setText("Lamp post");
        ((EditText) front.findViewById(R.id.etNumber)).setText("2");
        next(CASSComments.class);
        type(R.id.etComments, "Cabinet in good order"); // 32
        next(CASSDSLAMPhotos.class);
        // Each DSLAM photo intent must carry the job number as well.
        for (int b : new int[]{R.id.btnInstalledCable, R.id.btnPCPAreaView, R.id.btnDuctSeals, R.id.btnInnerView})
            assertEquals("ORD-10001", photo(b).getStringExtra("_jobNumber")); // 33
        next(CASSPCPPhotos.class);
        for (int b : new int[]{R.id.btnOuterView, R.id.btnShowingDucts, R.id.btnShowingCables, R.id.btnShowingAssemblies})
            photo(b); // 34
        next(CASSPartialUpgrade.class);
        click(R.id.swUpgrade); // 35
        pick(R.id.btnUpgradeAmount, 1);
        type(R.id.etUpgradeNotes, "half now");
        next(CASSCompleteSurvey.class);
        click(R.id.swFluidJob); // 36
        pick(R.id.btnSurveyStatus, 0);
        type(R.id.etFinalNotes, "done");
        click(R.id.btnSubmit);
        // With the server reachable, the end screen reports immediate submission.
        waitFor(() -> screen() instanceof CASSSurveyEnd);
        assertEquals(activity.getString(R.string.survey_submission_immediate), ((android.widget.TextView) view(R.id.tvMessage)).getText().toString());

        Map<String, String> f = server.lastPost("BML_SubmitSurvey.aspx").fields;
        // The array holds key and expected-value pairs. Keys not listed, such as the footway spare
        // duct count, are not checked. The unanswered D side is expected as "0" with an empty
        // range.
        String[] expected = {"OrderNumber", "ORD-10001", "PCPTypeID", "1", "TiePairID", "2", "PCPConservationAreaID", "1",
                "PCPInternalCondition", "2", "PCPExternalCondition", "1", "PCPLockType", "2", "ESidePCP100", "2", "DSidePCPKrone", "3",
                "ESIDECHECK", "1", "ESIDEVENTTYPE", "2", "ESIDERANGE", "1-50", "DSIDECHECK", "0", "DSIDERANGE", "",
                "PCPHDCConversion", "1", "PCPShellType", "2", "PCPDuct1Status", "3", "PCPCable4Status", "2",
                "ExistingPlantBoxType", "1", "ExistingPlantDSLAMKeyType", "3", "ExistingPlantDSLAMAddress", "1 Exchange Road",
                "ExistingPlantTrackBoxAddress", "2 Mill Lane", "ExistingPlantDSLAMSpareDuct", "1", "ExistingPlantSpareDuctCarriageWay", "3",
                "ExistingPlantSpareDuctSoft", "2", "ExistingPlantSpareDuctTotal", "5", "ExistingPlantPCPtoSLAM", "40", "ExistingPlantNewTrack", "1",
                "ExistingPlantNewTrackFootway", "12", "ExistingPlantNewTrackTotal", "12",
                "ExistingPlantTrackBoxTypeA", "2", "ExistingPlantTrackBoxAAddress", "3 Mill Lane", "ExistingPlantTrackBoxTypeB", "4",
                "ExistingPlantTrackBoxBAddress", "4 Mill Lane", "RestrictionsBusStop", "1", "RestrictionsSchoolArea", "0",
                "TMRequired", "1", "TMType", "3", "TMComments", "lights at junction", "ObstructionFront", "1",
                "ObstructionFrontDescription", "Lamp post", "ObstructionFrontNumber", "2", "Comments", "Cabinet in good order",
                "DSLAM_PHOTO_INSTALLED_CABLE", "1", "DSLAM_PHOTO_INNER_VIEW", "1", "PCP_PHOTOS_OUTER_VIEW", "1", "PCP_PHOTOS_SHOWING_ASSEMBLIES", "1",
                "PartialUpgrade", "1", "PartialUpgradeAmount", "2", "PartialUpgradeNotes", "half now",
                "CompleteJobFluid", "1", "CompleteFinalStatus", "1", "CompleteFinalNotes", "done"};
        // Each pair's key is also the assertion message, so a failure names the field.
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(expected[i], expected[i + 1], f.get(expected[i]));

        // The queued photos go out on UploadService's passes (one more here for any queued while a pass ran).
        Robolectric.setupService(UploadService.class).beginUpload();
        // Nine photos were taken: one on screen 22, four DSLAM photos and four PCP photos. The
        // test therefore waits for at least nine uploads, each tagged with the job number.
        waitFor(() -> server.posts("uploadPhoto.aspx").size() >= 9);
        for (Request p : server.posts("uploadPhoto.aspx"))
            assertEquals("ORD-10001", p.param("jobId"));
    }

    @Test
    public void continuedSurveyRefusesEachScreensNextWhileItsRequiredAnswerIsMissing() throws Exception {
        // An unfinished survey of ORD-10002 on the device, answered but for one required answer per screen.
        login("ann.cass", "survey961");
        // The report row and its answers are written straight into the local database, so the
        // survey list offers Continue for ORD-10002.
        DbContext db = new DbContext(activity);
        int id = db.insertReport(new Report(1, "BML_SubmitSurvey.aspx", "ORD-10002"));
        // Each screen lacks exactly one required answer that is exercised below: no PCPLockType,
        // an E side Yes without type or range, box B without an address, TM required without a
        // type, a front obstruction without details, no inner view photo, a partial upgrade
        // without an amount, and no final status.
        String[] answers = {"PCPTypeID", "1", "TiePairID", "1", "PCPConservationAreaID", "0", "PCPInternalCondition", "1",
                "PCPExternalCondition", "1", "ESIDECHECK", "1", "ExistingPlantBoxType", "1", "ExistingPlantDSLAMAddress", "a",
                "ExistingPlantTrackBoxAddress", "b", "ExistingPlantDSLAMKeyType", "1", "ExistingPlantTrackBoxTypeA", "1",
                "ExistingPlantTrackBoxAAddress", "c", "ExistingPlantTrackBoxTypeB", "1", "ExistingPlantPCPtoSLAM", "9",
                "ExistingPlantNewTrack", "0", "TMRequired", "1", "ObstructionFront", "1", "DSLAM_PHOTO_INSTALLED_CABLE", "1",
                "DSLAM_PHOTO_PCP_AREA", "1", "DSLAM_PHOTO_DUCT_SEALS", "1", "PCP_PHOTOS_OUTER_VIEW", "1", "PCP_PHOTOS_SHOWING_DUCTS", "1",
                "PCP_PHOTOS_SHOWING_CABLES", "1", "PCP_PHOTOS_SHOWING_ASSEMBLIES", "1", "PartialUpgrade", "1"};
        for (int i = 0; i < answers.length; i += 2)
            db.insertReportData(new ReportData(id, answers[i], answers[i + 1]));
        openSurveys("ORD-10002");
        clickRow(list(), 0);
        click(R.id.btnPositive); // Continue: no second Start work
        waitFor(() -> screen() instanceof CASSPCPDetails);

        // Lock type row 0 is later posted as PCPLockType "1", so the picked answer fills the
        // missing one.
        refused(); // 22: lock type missing
        pick(R.id.btnLockType, 0);
        next(CASSPCPTerminations.class);
        next(CASSPCPTerminations.class); // 23: nothing required
        next(CASSSpareVerts.class);
        refused(); // 24: E side Yes without its vent type, then without its range
        pick(R.id.btnESideType, 0);
        refused();
        type(R.id.etESideRange, "1-20");
        next(CASSPCPExisting.class);
        next(CASSDuctsCables.class);
        // Screen 26 with nothing set asks for confirmation first. Negative keeps the user on the
        // screen and Positive moves on.
        click(R.id.btnNext); // 26: nothing set asks first; Cancel stays
        click(R.id.btnNegative);
        assertTrue(screen() instanceof CASSDuctsCables);
        click(R.id.btnNext);
        click(R.id.btnPositive);
        waitFor(() -> screen() instanceof CASSExistingPlant);
        // No new track is stored, yet box B still needs its address. Once Yes is chosen for a
        // spare duct, all four measurements are needed, so entering one of them alone is still
        // refused.
        refused(); // 27: box B address missing, with no new track; then a spare duct without its measurements
        address(R.id.btnFindAddressBoxTypeB, "5 Quay Street");
        radio(R.id.rgDSLAMSpare, true);
        type(R.id.etSpareDuctCarriageway, "1");
        refused();
        for (int field : new int[]{R.id.etSpareDuctFootway, R.id.etSpareDuctSoft, R.id.etSpareDuctTotal})
            type(field, "1");
        next(CASSRestrictions.class);
        next(CASSTrafficManagement.class);
        // After rotation the same validation message must still be showing. Turning the switch off
        // drops the requirement, so TMRequired posts "0" and TMType is absent.
        click(R.id.btnNext); // 30: TM required without its type (the message stays when the phone is turned); not required passes
        rotate();
        assertTrue(screen() instanceof CASSTrafficManagement && errorShown());
        click(R.id.btnPositive);
        click(R.id.swTMRequired);
        next(CASSObstructions.class);
        refused(); // 31: front obstruction without description and number
        View front = ((ViewGroup) view(R.id.llObstructionItems)).getChildAt(0);
        ((EditText) front.findViewById(R.id.etDescription)).setText("Bollard");
        refused();
        ((EditText) front.findViewById(R.id.etNumber)).setText("1");
        // Child 3 is the right side, and its answers post under the ObstructionRight keys. The
        // untouched rear side posts nothing.
        View right = ((ViewGroup) view(R.id.llObstructionItems)).getChildAt(3);
        toggle(right);
        ((EditText) right.findViewById(R.id.etDescription)).setText("Hedge");
        ((EditText) right.findViewById(R.id.etNumber)).setText("1");
        next(CASSComments.class);
        // Going back to screen 31 must restore each side's switch: the front stays on and the
        // second side stays off.
        activity.onBackPressed(); // back on 31, each side keeps its own answer
        idle();
        ViewGroup sides = view(R.id.llObstructionItems);
        assertTrue(((Checkable) sides.getChildAt(0).findViewById(R.id.swSwitch)).isChecked());
        assertFalse(((Checkable) sides.getChildAt(1).findViewById(R.id.swSwitch)).isChecked());
        next(CASSComments.class);
        next(CASSDSLAMPhotos.class);
        // The stored answers hold three DSLAM photos but not the inner view, which is the one
        // refused.
        refused(); // 33: inner view photo missing
        photo(R.id.btnInnerView);
        next(CASSPCPPhotos.class);
        next(CASSPartialUpgrade.class);
        refused(); // 35: partial upgrade without its amount
        pick(R.id.btnUpgradeAmount, 0);
        next(CASSCompleteSurvey.class);
        refused(R.id.btnSubmit); // 36: final status missing
        // Row 2 posts CompleteFinalStatus "3".
        pick(R.id.btnSurveyStatus, 2);
        // The queue is drained first, so the single entry counted after the offline submit is this
        // survey.
        waitFor(() -> queueSize() == 0);
        // With the network off, the end screen reports a deferred submission. The upload queue
        // holds one entry until an online pass of the service sends it.
        network(false); // submitted offline: kept in the upload queue and sent once online
        click(R.id.btnSubmit);
        waitFor(() -> screen() instanceof CASSSurveyEnd);
        assertEquals(activity.getString(R.string.survey_submission_deferred), ((android.widget.TextView) view(R.id.tvMessage)).getText().toString());
        assertEquals(1, queueSize());
        network(true);
        Robolectric.setupService(UploadService.class).beginUpload();
        waitFor(() -> queueSize() == 0 && server.lastPost("BML_SubmitSurvey.aspx") != null);

        Map<String, String> f = server.lastPost("BML_SubmitSurvey.aspx").fields;
        assertEquals("ORD-10002", f.get("OrderNumber"));
        assertEquals("1", f.get("ObstructionFront"));
        assertNull(f.get("ObstructionRear"));
        assertEquals("Hedge", f.get("ObstructionRightDescription"));
        assertEquals("1-20", f.get("ESIDERANGE"));
        assertEquals("1", f.get("PCPLockType"));
        assertEquals("0", f.get("TMRequired"));
        assertNull(f.get("TMType"));
        assertEquals("3", f.get("CompleteFinalStatus"));
        // After a successful upload, the local report no longer exists.
        assertNull(db.getReport(id));
    }

    @Test
    public void startingAnewDropsTheUnfinishedSurvey() {
        // Answering one question creates the local report. Its id is kept to compare with the
        // report made when starting anew.
        startSurvey("ORD-10003");
        pick(R.id.btnPCPType, 1);
        DbContext db = new DbContext(activity);
        int first = db.getExistingReportForSurvey("ORD-10003", 1).getId();
        activity.onBackPressed(); // back to the survey list
        idle();
        clickRow(list(), 0);
        // Choosing New instead of Continue and starting work again gives a new report id. It also
        // removes the old report with its answers and sends i38_StartWork a second time.
        click(R.id.btnNegative); // New
        click(R.id.btnDone); // Start work again
        waitFor(() -> screen() instanceof CASSPCPDetails);
        int second = db.getExistingReportForSurvey("ORD-10003", 1).getId();
        assertTrue(second != first);
        assertNull(db.getReport(first));
        assertNull(db.getReportData(second, "PCPTypeID"));
        assertEquals(2, server.posts("callProcedureGeneric.aspx").stream().filter(r -> "i38_StartWork".equals(r.param("proc"))).count());

        // The phone turned while Start work is being sent: the turned screen shows Start work again.
        activity.onBackPressed();
        idle();
        clickRow(list(), 0);
        click(R.id.btnNegative);
        // The button is clicked directly and the screen is rotated before Start work completes.
        // After settling, the Start work button must still be visible.
        view(R.id.btnDone).performClick();
        rotate();
        settle();
        assertTrue(view(R.id.btnDone).isShown());
    }

    // ---- the user's actions

    /** Logs in as the 961 surveyor, finds the job on Search, and opens Surveys > In Life Capacity > Start work. */
    private void startSurvey(String order) {
        login("ann.cass", "survey961");
        openSurveys(order);
        clickRow(list(), 0); // In Life Capacity
        click(R.id.btnDone); // Start work
        waitFor(() -> screen() instanceof CASSPCPDetails);
    }

    /** From Home: Search the job, open its job menu, then Surveys. */
    private void openSurveys(String order) {
        clickRow(list(R.id.gvItems), 1); // Search
        type(R.id.etSearch, order);
        click(R.id.ibSearch);
        // The test waits until the job details panel is visible before opening the job menu.
        waitFor(() -> view(R.id.llJobDetails).getVisibility() == View.VISIBLE);
        click(R.id.btnJobMore);
        clickRow(list(R.id.gvItems), 0); // Surveys
    }

    /** Opens a select list with the button and picks the row. */
    private void pick(int buttonId, int row) {
        pick(view(buttonId), row);
    }

    /**
     * Picks within one item of a repeated list, such as a duct row, by finding the button inside
     * that child.
     */
    private void pickIn(int containerId, int child, int buttonId, int row) {
        pick(((ViewGroup) view(containerId)).getChildAt(child).findViewById(buttonId), row);
    }

    /**
     * Asserts that the button is shown, waits for the single-select list with its rows visible,
     * and clicks the row. It then waits until the screen is the identical fragment again, not
     * merely one of the same class.
     */
    private void pick(View button, int row) {
        assertTrue(button.isShown());
        Object from = screen();
        button.performClick();
        idle();
        waitFor(() -> screen() instanceof CASSGenericSingleSelectList && view(R.id.lvItems).getVisibility() == View.VISIBLE);
        clickRow(list(), row);
        waitFor(() -> screen() == from);
    }

    private void radio(int groupId, boolean yes) {
        radio(view(groupId), yes);
    }

    /**
     * Yes and No are looked up inside the given group, so the same ids work for every row of a
     * repeated list.
     */
    private void radio(View group, boolean yes) {
        group.findViewById(yes ? R.id.rbYes : R.id.rbNo).performClick();
        idle();
    }

    /**
     * The address screen must open with Locate disabled. The typed text is accepted with Done, and
     * the test waits until the original screen object is back.
     */
    private void address(int buttonId, String text) {
        Object from = screen();
        assertTrue(view(buttonId).isShown());
        click(buttonId);
        assertTrue(screen() instanceof CASSAddressFragment);
        assertFalse(view(R.id.btnLocate).isEnabled());
        type(R.id.etAddress, text);
        click(R.id.btnDone);
        waitFor(() -> screen() == from);
    }

    /** Next leaves the user on the screen with the validation message. */
    private void refused() {
        refused(R.id.btnNext);
    }

    /**
     * The screen must be the same object and must show the validation message. The positive button
     * dismisses the dialog so the next step can go ahead.
     */
    private void refused(int buttonId) {
        Object from = screen();
        click(buttonId);
        assertTrue(screen() == from && errorShown());
        click(R.id.btnPositive);
    }

    /**
     * Compares the current notice text with the validation string resource.
     */
    private boolean errorShown() {
        return activity.getString(R.string.survey_error_validation).equals(notice());
    }

    private void next(Class<?> screen) {
        click(R.id.btnNext);
        waitFor(() -> screen.isInstance(screen()));
    }

    /**
     * Clicks the photo button and returns the intent from takePhoto, which callers read for the
     * job number.
     */
    private Intent photo(int buttonId) throws Exception {
        click(buttonId);
        return takePhoto();
    }
}
