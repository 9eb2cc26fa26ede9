/*
 * Drives the legacy home screen and the job sheet through the stub server, checking the fields
 * each form posts and whether anything is left in the upload queue. Every test logs in and opens
 * the legacy home through openHome. Job tests then find a job by its number and select it. Photo
 * screens are driven by hand and their results handed back to the screen that opened them.
 * Assertions read the stub server's recorded posts by page name, so tests first wait until the
 * expected count of posts exists. Several tests leave a screen straight after Submit to show that
 * the send still completes.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Request;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.activity.RepeatableFormItemActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.FinalGateCheck;
import uk.co.ixravio.fragment.Home;
import uk.co.ixravio.fragment.JobSheet;
import uk.co.ixravio.fragment.MeasureUp;

/** Issue 7: the legacy home (news, gate check) and the job sheet's photos and forms. */
public class LegacyHomeTest extends AppTestBase {

    @Test
    public void newsIsShownRefreshedAndOfflineTextOffline() {
        openHome("ann.cass", "survey961");
        // News loads after the home opens, so the body is waited for before its date and text are
        // read.
        waitFor(() -> view(R.id.tvHomeNewsBody).isShown());
        assertEquals("12 May 2025 08:30", text(R.id.tvHomeNewsDate));
        assertTrue(text(R.id.tvHomeNewsBody).startsWith("Reminder: weekly gate checks"));
        click(R.id.ibRefresh);
        // The home posts for news once on opening and once more on refresh, so two posts mean the
        // refresh reached the server.
        waitFor(() -> server.posts("getAppNews.aspx").size() == 2 && view(R.id.tvHomeNewsBody).isShown());

        network(false);
        // With the network off, a refresh shows the offline text instead of posting, so the count
        // stays at the two earlier posts.
        click(R.id.ibRefresh);
        waitFor(() -> text(R.id.tvHomeNewsDate).equals("Offline"));
        assertEquals("Connect to the internet to see the latest news.", text(R.id.tvHomeNewsBody));
        assertEquals(2, server.posts("getAppNews.aspx").size());
    }

    @Test
    public void dailyGateCheckAnswersAndBothPhotosAreRecorded() throws Exception {
        openHome("ann.cass", "survey961");
        RepeatableFormItemActivity form = gateCheckForm("Daily Gate Check");
        ViewGroup questions = form.findViewById(R.id.llContainer);
        assertEquals(10, questions.getChildCount());
        // Question index 4 is answered No, index 8 is answered N/A and the rest Yes, so the posted
        // values below reveal each answer's code.
        for (int i = 0; i < questions.getChildCount(); i++)
            answer(questions.getChildAt(i), i == 4 ? R.id.rbNo : i == 8 ? R.id.rbNA : R.id.rbYes);
        ((TextView) questions.getChildAt(4).findViewById(R.id.etComments)).setText("GDU due for calibration");
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> form.isFinishing());
        Request answers = server.lastPost("uploadGateCheck.aspx");
        // Yes is posted as 1, No as 0 and N/A as 2. Index 4 arrives as q5 and index 8 as q9, yet
        // q18 is present and q10 absent, so the keys are not simply the position counted from one.
        assertEquals("1", answers.param("q1"));
        assertEquals("0", answers.param("q5"));
        assertEquals("GDU due for calibration", answers.param("q5Comment"));
        assertEquals("2", answers.param("q9"));
        assertEquals("1", answers.param("q18"));
        assertEquals(null, answers.param("q10"));

        // Handing the form's result back moves the home on to the final gate check, where each of
        // the two option buttons takes its own photo.
        returnResult(form);
        assertTrue(screen() instanceof FinalGateCheck);
        for (int button : new int[]{R.id.btnOption1, R.id.btnOption2}) {
            click(button);
            PhotoActivity photo = startedActivity(PhotoActivity.class);
            photo.findViewById(R.id.btnTake).performClick();
            answerCamera(photo);
            photo.findViewById(R.id.btnSubmit).performClick();
            returnResult(photo);
        }
        click(R.id.btnSubmit);
        // The wait needs both the two photo posts and the final check having closed, so neither
        // later assertion races the upload.
        waitFor(() -> server.posts("uploadPhoto.aspx").size() == 2 && !(screen() instanceof FinalGateCheck));
        for (Request photo : server.posts("uploadPhoto.aspx")) {
            assertEquals("999", photo.param("photoType"));
            // Gate check photos belong to no job, so both are posted with an empty jobId and photo
            // type 999.
            assertEquals("", photo.param("jobId"));
            assertTrue(photo.files.get("file").length > 0);
        }
        assertEquals(0, queueSize());
    }

    @Test
    public void jobSheetPhotoIsUploadedForTheJob() throws Exception {
        openJobSheet("ORD-10002");
        jobSheetPhoto(R.id.btnRiskAssessment, "Risk Assessment [CTM]");
        // The photo upload runs in the background, so the test waits for both the post and an
        // empty queue before reading fields.
        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null && queueSize() == 0);
        // The photo type list is fetched with this exact query, and Risk Assessment [CTM] chosen
        // from it is posted as type 403.
        assertEquals("type=i2_proc_PhotoTypes_Filtered:intfilter:1", server.lastPost("getOptions.aspx").query);
        Request photo = server.lastPost("uploadPhoto.aspx");
        assertEquals("ORD-10002", photo.param("jobId"));
        assertEquals("403", photo.param("photoType"));

        // Another photo: the user leaves the job sheet once it shows it is sending; the photo still goes.
        PhotoActivity second = photoTaken(R.id.btnRiskAssessment, "Risk Assessment [CTM]");
        // The result is delivered by hand and only one main-looper task is run. This lets the job
        // sheet start its send without draining the rest of the queue, so leave() happens while
        // the upload is still under way.
        shadowOf(activity).receiveResult(second.getIntent(), shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        shadowOf(Looper.getMainLooper()).runOneTask();
        leave();
        settle();
        // A second uploadPhoto post and an empty queue show the send outlived the screen.
        waitFor(() -> server.posts("uploadPhoto.aspx").size() == 2 && queueSize() == 0);
    }

    @Test
    public void siteClearIsPostedWithItsChosenPhoto() throws Exception {
        openJobSheet("ORD-10001");
        jobSheetPhoto(R.id.btnAfter, "Site Clear");
        // The site clear form appears only after the photo is handed back, and the spinner can be
        // null until then.
        waitFor(() -> view(R.id.spnReinstatementType) != null && view(R.id.spnReinstatementType).isShown());
        choose(view(R.id.spnSiteClear), "Yes");
        choose(view(R.id.spnReinstatementType), "Permanent");
        type(R.id.etComments, "Footway swept");
        click(R.id.btnChoose);
        // The gallery answer supplies the chosen photo that goes with the site clear.
        answerGallery(activity);
        click(R.id.btnSubmit);
        // Site clear makes two posts to the same page: the form first, then its photo.
        waitFor(() -> server.posts("uploadSiteClear.aspx").size() == 2 && queueSize() == 0);
        List<Request> posts = server.posts("uploadSiteClear.aspx");
        assertEquals("ORD-10001", posts.get(0).param("jobId"));
        // Yes is posted as 1 and Permanent as reinstatement type 2.
        assertEquals("1", posts.get(0).param("siteClearYesNo"));
        assertEquals("2", posts.get(0).param("reinsType"));
        assertEquals("Footway swept", posts.get(0).param("comment"));
        // The second post carries photo type 2 and a non-empty file.
        assertEquals("2", posts.get(1).param("photoType"));
        assertTrue(posts.get(1).files.get("file").length > 0);
    }

    @Test
    public void muckAndBarriersArePosted() throws Exception {
        openJobSheet("ORD-10001");
        jobSheetPhoto(R.id.btnDuring, "Muck Away and Barriers");
        waitFor(() -> view(R.id.spnMuckBarrier) != null && view(R.id.spnMuckBarrier).isShown());
        choose(view(R.id.spnMuckBarrier), "Barriers only");
        type(R.id.etNumGrabs, "0");
        type(R.id.etNumBarriers, "4");
        type(R.id.etComments, "Barriers left for reinstatement");
        click(R.id.btnSubmit);
        waitFor(() -> server.lastPost("uploadMuckBarriers.aspx") != null && queueSize() == 0);
        Request post = server.lastPost("uploadMuckBarriers.aspx");
        assertEquals("ORD-10001", post.param("jobId"));
        // Barriers only is posted as mbType 2, and the typed zero grabs arrives as "0" rather than
        // being dropped.
        assertEquals("2", post.param("mbType"));
        assertEquals("0", post.param("noGrabs"));
        assertEquals("4", post.param("noBarriers"));
        assertEquals("Barriers left for reinstatement", post.param("comment"));
    }

    @Test
    public void measureUpAndQualityCheckArePosted() throws Exception {
        openMeasureUp("ORD-10001");
        fillMeasureUp();
        click(R.id.btnSubmit);
        // The quality check posts after the measure, so waiting for it together with the return to
        // the job sheet covers both sends.
        waitFor(() -> server.lastPost("upload202Checks_v2.aspx") != null && screen() instanceof JobSheet);
        Request measure = server.lastPost("uploadMultiFinalMeasure.aspx");
        assertEquals("live.ixravio.co.uk", measure.host);
        assertEquals("ORD-10001", measure.param("jobId"));
        // The crew picks are posted as ids and the item as its code. Material and length values
        // carry a leading bar, so a single Concrete entry of length 2.5 becomes |2 and |2.5.
        assertEquals("101", measure.param("civilsCrew"));
        assertEquals("202", measure.param("reinsCrew"));
        assertEquals("C2010", measure.param("itemCode"));
        assertEquals("|2", measure.param("materialType"));
        assertEquals("|2.5", measure.param("length"));
        Request check = server.lastPost("upload202Checks_v2.aspx");
        // Track Only is posted as check type 5, together with the typed check comment.
        assertEquals("5", check.param("checkType"));
        assertEquals("Duct proved", check.param("comment"));
        assertEquals(0, queueSize());

        // Measured again, the user leaves at once after Submit: both forms are still sent.
        server.clearPosts();
        jobSheetPhoto(R.id.btnMeasureUp, "Final Measure");
        waitFor(() -> screen() instanceof MeasureUp && view(R.id.svContent).isShown());
        fillMeasureUp();
        // Pressed and then left with no wait in between, so both sends start from a screen that is
        // going away.
        view(R.id.btnSubmit).performClick();
        leave();
        settle();
        waitFor(() -> server.lastPost("upload202Checks_v2.aspx") != null && server.lastPost("uploadMultiFinalMeasure.aspx") != null);
        assertTrue(screen() instanceof JobSheet);
    }

    @Test
    public void siteClearWithoutPhotoIsPostedOnceAndNotQueued() throws Exception {
        openJobSheet("ORD-10003");
        jobSheetPhoto(R.id.btnAfter, "Site Clear");
        waitFor(() -> view(R.id.spnReinstatementType) != null && view(R.id.spnReinstatementType).isShown());
        // Submitting with nothing chosen still posts once, with the defaults 0 for site clear and
        // 1 for reinstatement type, and no photo post follows.
        click(R.id.btnSubmit);
        waitFor(() -> ShadowToast.shownToastCount() == 2); // the photo's, then the site clear's
        assertEquals("Successfully uploaded submission.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.posts("uploadSiteClear.aspx").size());
        assertEquals("0", server.lastPost("uploadSiteClear.aspx").param("siteClearYesNo"));
        assertEquals("1", server.lastPost("uploadSiteClear.aspx").param("reinsType"));
        assertEquals(0, queueSize());
    }

    @Test
    public void unansweredGateCheckQuestionIsRefused() {
        openHome("ann.cass", "survey961");
        RepeatableFormItemActivity form = gateCheckForm("Weekly Gate Check");
        ViewGroup questions = form.findViewById(R.id.llContainer);
        assertEquals(19, questions.getChildCount());
        // Starting at index 1 leaves the first of the 19 questions unanswered.
        for (int i = 1; i < questions.getChildCount(); i++)
            answer(questions.getChildAt(i), R.id.rbYes);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Not all fields have been completed. Please check and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refusal keeps the form open and nothing is posted.
        assertFalse(form.isFinishing());
        assertTrue(server.posts("uploadGateCheck.aspx").isEmpty());
    }

    @Test
    public void emptyMeasureUpFieldIsRefusedAndOfflineFormsAreQueuedAndSentLater() throws Exception {
        openMeasureUp("ORD-10003");
        fillMeasureUp();
        // Clearing only the length makes the refusal name that one field.
        type(R.id.etMeasureLength, "");
        click(R.id.btnSubmit);
        assertEquals("Please enter a Length", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(screen() instanceof MeasureUp);

        type(R.id.etMeasureLength, "2.5");
        // Offline, Submit still returns to the job sheet, but the measure and the check are held
        // as two queued items instead of being posted.
        network(false);
        click(R.id.btnSubmit);
        waitFor(() -> screen() instanceof JobSheet);
        assertEquals(2, queueSize());
        assertTrue(server.posts("uploadMultiFinalMeasure.aspx").isEmpty());

        network(true);
        // The queue screen's Upload Now sends the held items once the network is back.
        menu(R.id.action_queue);
        click(R.id.btnUploadNow);
        waitFor(() -> queueSize() == 0 && server.lastPost("upload202Checks_v2.aspx") != null);
        Request measure = server.lastPost("uploadMultiFinalMeasure.aspx");
        // Queued items are posted to the same page paths, with the values typed before going
        // offline.
        assertEquals("/iPhones/uploadMultiFinalMeasure.aspx", measure.path);
        assertEquals("ORD-10003", measure.param("jobId"));
        assertEquals("|2.5", measure.param("length"));
        Request check = server.lastPost("upload202Checks_v2.aspx");
        assertEquals("/iPhones/upload202Checks_v2.aspx", check.path);
        assertEquals("Duct proved", check.param("comment"));
    }

    /**
     * Logs in, switches to the legacy home from the menu and asserts that it is the showing
     * screen.
     */
    private void openHome(String user, String password) {
        login(user, password);
        menu(R.id.action_legacy_home);
        assertTrue(screen() instanceof Home);
    }

    /**
     * Opens the gate check chooser, picks the named check, and returns the form activity that the
     * pick starts.
     */
    private RepeatableFormItemActivity gateCheckForm(String option) {
        click(R.id.btnOptionOne);
        pick(option);
        return startedActivity(RepeatableFormItemActivity.class);
    }

    /** A gang user (role 12) opens a job by its number from the legacy home and selects it. */
    private void openJobSheet(String job) {
        openHome("gary.gang", "gang12");
        click(R.id.btnOptionTwo);
        type(R.id.etJobNumber, job);
        click(R.id.btnSubmit);
        waitFor(() -> view(R.id.btnSelect) != null && view(R.id.btnSelect).isShown());
        click(R.id.btnSelect);
        assertTrue(screen() instanceof JobSheet);
    }

    /** A job sheet button's photo of that type, taken and handed back to the job sheet. */
    private void jobSheetPhoto(int button, String type) throws Exception {
        returnResult(photoTaken(button, type));
    }

    /** A job sheet button's photo of that type, taken and submitted; its screen has finished. */
    private PhotoActivity photoTaken(int button, String type) throws Exception {
        click(button);
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        // The photo screen shows its content only after loading, so its buttons are pressed after
        // that.
        waitFor(() -> photo.findViewById(R.id.llContent).isShown());
        photo.findViewById(R.id.btnTake).performClick();
        answerCamera(photo);
        choose(photo.findViewById(R.id.spnPhotoType), type);
        photo.findViewById(R.id.btnSubmit).performClick();
        // idle() lets the submit run so the activity has its result set before the caller hands it
        // back.
        idle();
        return photo;
    }

    private void openMeasureUp(String job) throws Exception {
        openJobSheet(job);
        jobSheetPhoto(R.id.btnMeasureUp, "Final Measure");
        // Measure-up content appears after loading, so fields are filled only once it is shown.
        waitFor(() -> screen() instanceof MeasureUp && view(R.id.svContent).isShown());
    }

    /**
     * Fills every measure-up field with the values that the tests look for in the two posts.
     */
    private void fillMeasureUp() {
        click(R.id.llCrewCivils);
        pick("Civils crew A (J. Reed, P. Shaw)");
        click(R.id.llCrewReins);
        pick("Reinstatement crew 2 (T. Hart, S. Noor)");
        click(R.id.llCrewCode);
        pick("C2010 Lay duct 54mm per m");
        choose(view(R.id.spnMaterialType), "Concrete");
        type(R.id.etMeasureQuantity, "3");
        type(R.id.etMeasureLength, "2.5");
        type(R.id.etMeasureWidth, "0.6");
        type(R.id.etMeasureDepth, "0.4");
        for (int group : new int[]{R.id.rgSynthetic, R.id.rgPOI, R.id.rgJointing})
            ((RadioGroup) view(group)).getChildAt(0).performClick();
        choose(view(R.id.spnProductCheck), "Track Only");
        type(R.id.etCheckComments, "Duct proved");
    }

    /**
     * Presses the chosen answer button inside one question row.
     */
    private static void answer(View question, int button) {
        question.findViewById(button).performClick();
    }

    /** Taps the row with that text in the list the open option dialog shows. */
    private void pick(String text) {
        // The list fills after the dialog opens, so the wait lasts until it has rows.
        waitFor(() -> view(R.id.lvItems) != null && ((ListView) view(R.id.lvItems)).getCount() > 0);
        ListView list = view(R.id.lvItems);
        for (int i = 0; i < list.getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(text)) {
                // The position also serves as the row id, and idle() lets the pick take effect
                // before returning.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no option " + text);
    }
}
