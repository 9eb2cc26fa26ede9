/*
 * Drives the pre-site survey screen through the app's own UI and checks what reaches the server.
 * Each test first goes from login to one job's survey with openSurvey. It then finds question rows
 * by their number with question, answers them by toggling, typing and choosing rows on the list
 * screen through pick, and submits. One test reads back the recorded survey and photo posts, one
 * reopens an unfinished survey to continue it or start again, and one submits with the network
 * off.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Request;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.cass.CASSGenericSingleSelectList;
import uk.co.ixravio.fragment.presite.PresiteSurvey;

/** Issue 10: the pre-site survey, from My work through PresiteSurvey to uploadPreSiteSurvey_test.aspx. */
public class PresiteSurveyTest extends AppTestBase {

    @Test
    public void surveyIsFilledAndSubmitted() throws Exception {
        openSurvey("ORD-20001");

        // Traffic management: two picks from the Ixravio_Survey* lists, a comment and a photo.
        toggle(question(3));
        question(3).findViewById(R.id.btnSpeedLimit).performClick();
        // Picks are sent by ID, not by title: the checks below expect "2" for this speed limit and
        // "3" for the traffic management type.
        pick("30 mph");
        question(3).findViewById(R.id.btnTMType).performClick();
        pick("Two-way lights");
        ((EditText) question(3).findViewById(R.id.etComments)).setText("Lights on the bend");
        question(3).findViewById(R.id.btnTakePhoto).performClick();
        // The photo is posted on its own to uploadPhoto.aspx and is checked at the end, with the
        // job number and photo type "8".
        takePhoto();

        // Pedestrian management: its button opens the list, and the pick is sent as DSPMID.
        toggle(question(14));
        // The pedestrian button is the first child of question 14's additional area; checking its
        // text first makes sure the right button is clicked.
        Button pedestrian = (Button) ((LinearLayout) question(14).findViewById(R.id.llAdditional)).getChildAt(0);
        assertEquals("Select Pedestrian Management", pedestrian.getText().toString());
        pedestrian.performClick();
        pick("Walkway in carriageway");

        // HA meeting with its date and time.
        View meeting = question(2);
        toggle(meeting);
        ((EditText) meeting.findViewById(R.id.etComments)).setText("Meet highways officer");
        ((LinearLayout) meeting.findViewById(R.id.llAdditional)).getChildAt(0).performClick();
        // The month argument is zero-based: 2025, 4, 14 comes back as "2025-05-14" in
        // questionNo2Date. Choosing the date brings up the time picker, which is fetched next.
        pickDate(2025, 4, 14);
        // Setting 9:30 and pressing the positive button gives the "09:30" part of the date and
        // time that is sent.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so the chosen date and time are stored before the next question is
        // touched.
        idle();

        // Reinstatement sizes.
        View reinstatement = question(16);
        toggle(reinstatement);
        ((EditText) reinstatement.findViewById(R.id.etReinstatementLength)).setText("3.5");
        ((EditText) reinstatement.findViewById(R.id.etReinstatementWidth)).setText("0.6");

        // Submit completes asynchronously, so the test waits for a notice and only then checks
        // that it is the success message.
        click(R.id.btnSubmit);
        waitFor(() -> notice() != null);
        assertEquals(activity.getString(R.string.generic_submission_success), notice());

        // A toggled question is sent with selectedOption "1". The reinstatement sizes go exactly
        // as typed, and the pedestrian pick goes as DSPMID rather than under a question number.
        Request sent = server.lastPost("uploadPreSiteSurvey_test.aspx");
        assertEquals("ORD-20001", sent.param("OrderNumber"));
        assertEquals("1", sent.param("questionNo3selectedOption"));
        assertEquals("2", sent.param("questionNo3SpeedLimitID"));
        assertEquals("3", sent.param("questionNo3TMTypeID"));
        assertEquals("Lights on the bend", sent.param("questionNo3Comments"));
        assertEquals("Meet highways officer", sent.param("questionNo2Comments"));
        assertEquals("2025-05-14 09:30", sent.param("questionNo2Date"));
        assertEquals("3.5", sent.param("reinstatementLength"));
        assertEquals("0.6", sent.param("reinstatementWidth"));
        assertEquals("3", sent.param("DSPMID"));

        // The photo upload is separate from the survey post and can finish later, so it gets its
        // own wait.
        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null);
        Request photo = server.lastPost("uploadPhoto.aspx");
        assertEquals("ORD-20001", photo.param("jobId"));
        assertEquals("8", photo.param("photoType"));
        assertTrue(photo.files.get("file").length > 0);
    }

    @Test
    public void unfinishedSurveyIsContinuedOrStartedAnew() {
        // Question 1's switch starts on; toggling it off expands its panel, and the comment is
        // typed in that panel.
        openSurvey("ORD-20002");
        // "Are location details correct?" opens its panel when answered no.
        View location = question(1);
        assertTrue(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        toggle(location);
        assertEquals(View.VISIBLE, location.findViewById(R.id.flExpandedArea).getVisibility());
        ((EditText) location.findViewById(R.id.etComments)).setText("Gate at the rear");
        // Going back leaves the survey unfinished. The next open of the first row asks how to
        // carry on: btnPositive keeps the saved answers, and btnNegative starts again, as the
        // checks after each one show.
        activity.onBackPressed();
        idle();

        clickRow(list(), 0);
        click(R.id.btnPositive);
        location = question(1);
        assertFalse(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        assertEquals("Gate at the rear", ((EditText) location.findViewById(R.id.etComments)).getText().toString());
        activity.onBackPressed();
        idle();

        clickRow(list(), 0);
        // Starting again puts question 1 back to its first state: switch on and an empty comment.
        click(R.id.btnNegative);
        location = question(1);
        assertTrue(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        assertEquals("", ((EditText) location.findViewById(R.id.etComments)).getText().toString());
    }

    @Test
    public void offlineSubmitSaysDelayedAndSendsNothing() {
        openSurvey("ORD-20001");
        toggle(question(4));
        ((EditText) question(4).findViewById(R.id.etComments)).setText("Landowner consent needed");
        // The network is turned off only after answering, so submit has to take the delayed path.
        network(false);

        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.generic_submission_delayed), notice());
        // The delayed notice alone is not enough; no survey post may have been recorded either.
        assertTrue(server.posts("uploadPreSiteSurvey_test.aspx").isEmpty());
    }

    /** My work → the job's menu → Surveys → Pre-Site Survey. */
    private void openSurvey(String job) {
        login("ben.presite", "presite1");
        clickRow(list(R.id.gvItems), 0);
        waitFor(() -> list().getCount() > 0);
        AdapterView<?> jobs = list();
        // A row is built from the adapter for each job to read its job number, and each matching
        // row's more button is clicked to open that job's menu. The loop does not stop at a match.
        for (int i = 0; i < jobs.getCount(); i++) {
            View row = jobs.getAdapter().getView(i, null, jobs);
            if (job.equals(((TextView) row.findViewById(R.id.tvJobNumber)).getText().toString()))
                row.findViewById(R.id.btnJobMore).performClick();
        }
        idle();
        // Both clicks take the first row, so the order of the menu and of the survey list decides
        // which screen opens; the instanceof check fails if that order changes.
        clickRow(list(R.id.gvItems), 0);
        clickRow(list(), 0);
        assertTrue(screen() instanceof PresiteSurvey);
    }

    /**
     * Question rows carry their number as an Integer tag. Integer.valueOf(id).equals compares by
     * value and returns false for an untagged row, so rows with a null tag are skipped.
     */
    private View question(int id) {
        LinearLayout items = activity.findViewById(R.id.llItems);
        for (int i = 0; i < items.getChildCount(); i++)
            if (Integer.valueOf(id).equals(items.getChildAt(i).getTag()))
                return items.getChildAt(i);
        // A missing question fails the test with its number.
        throw new AssertionError("no question " + id);
    }

    /** Picks the row with that title on the generic list screen (21), which stores it and goes back. */
    private void pick(String title) {
        idle();
        // Checks that the click really reached the list screen before reading its rows, which load
        // asynchronously; hence the wait.
        assertTrue(screen() instanceof CASSGenericSingleSelectList);
        waitFor(() -> list().getCount() > 0);
        AdapterView<?> rows = list();
        for (int i = 0; i < rows.getCount(); i++)
            if (title.equals(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString())) {
                clickRow(rows, i);
                return;
            }
        throw new AssertionError("no row " + title);
    }
}
