package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import stubserver.Request;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.application.IxraVioApplication;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.cass.CASSGenericSingleSelectList;
import uk.co.ixravio.fragment.presite.PresiteSurvey;
import uk.co.ixravio.service.UploadService;

/** Issue 10: the pre-site survey, from My work through PresiteSurvey to uploadPreSiteSurvey_test.aspx. */
public class PresiteSurveyTest extends AppTestBase {

    @Before
    public void setUpDevice() throws Exception {
        bindUploadService();
    }

    @Test
    public void surveyIsFilledAndSubmitted() throws Exception {
        openSurvey("ORD-20001");

        // Traffic management: two picks from the Ixravio_Survey* lists, a comment and a photo.
        toggle(question(3));
        question(3).findViewById(R.id.btnSpeedLimit).performClick();
        pick("30 mph");
        question(3).findViewById(R.id.btnTMType).performClick();
        pick("Two-way lights");
        ((EditText) question(3).findViewById(R.id.etComments)).setText("Lights on the bend");
        question(3).findViewById(R.id.btnTakePhoto).performClick();
        takePhoto(activity);

        // HA meeting with its date and time.
        View meeting = question(2);
        toggle(meeting);
        ((EditText) meeting.findViewById(R.id.etComments)).setText("Meet highways officer");
        ((LinearLayout) meeting.findViewById(R.id.llAdditional)).getChildAt(0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, 4, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Reinstatement sizes.
        View reinstatement = question(16);
        toggle(reinstatement);
        ((EditText) reinstatement.findViewById(R.id.etReinstatementLength)).setText("3.5");
        ((EditText) reinstatement.findViewById(R.id.etReinstatementWidth)).setText("0.6");

        click(R.id.btnSubmit);
        waitFor(() -> notice(screen()) != null);
        assertEquals(activity.getString(R.string.generic_submission_success), notice(screen()));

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

        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null);
        Request photo = server.lastPost("uploadPhoto.aspx");
        assertEquals("ORD-20001", photo.param("jobId"));
        assertEquals("8", photo.param("photoType"));
        assertTrue(photo.files.get("file").length > 0);
    }

    @Test
    public void unfinishedSurveyIsContinuedOrStartedAnew() {
        openSurvey("ORD-20002");
        // "Are location details correct?" opens its panel when answered no.
        View location = question(1);
        assertTrue(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        toggle(location);
        assertEquals(View.VISIBLE, location.findViewById(R.id.flExpandedArea).getVisibility());
        ((EditText) location.findViewById(R.id.etComments)).setText("Gate at the rear");
        activity.onBackPressed();
        idle();

        clickRow(list(R.id.lvItems), 0);
        dialogButton(screen(), R.id.btnPositive);
        location = question(1);
        assertFalse(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        assertEquals("Gate at the rear", ((EditText) location.findViewById(R.id.etComments)).getText().toString());
        activity.onBackPressed();
        idle();

        clickRow(list(R.id.lvItems), 0);
        dialogButton(screen(), R.id.btnNegative);
        location = question(1);
        assertTrue(((SwitchCompat) location.findViewById(R.id.swSwitch)).isChecked());
        assertEquals("", ((EditText) location.findViewById(R.id.etComments)).getText().toString());
    }

    @Test
    public void offlineSubmitSaysDelayedAndSendsNothing() {
        openSurvey("ORD-20001");
        toggle(question(4));
        ((EditText) question(4).findViewById(R.id.etComments)).setText("Landowner consent needed");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.generic_submission_delayed), notice(screen()));
        assertTrue(server.posts("uploadPreSiteSurvey_test.aspx").isEmpty());
    }

    /** My work → the job's menu → Surveys → Pre-Site Survey. */
    private void openSurvey(String job) {
        login("ben.presite", "presite1");
        clickRow(list(R.id.gvItems), 0);
        waitFor(() -> list(R.id.lvItems).getCount() > 0);
        AdapterView<?> jobs = list(R.id.lvItems);
        for (int i = 0; i < jobs.getCount(); i++) {
            View row = jobs.getAdapter().getView(i, null, jobs);
            if (job.equals(((TextView) row.findViewById(R.id.tvJobNumber)).getText().toString()))
                row.findViewById(R.id.btnJobMore).performClick();
        }
        idle();
        clickRow(list(R.id.gvItems), 0);
        clickRow(list(R.id.lvItems), 0);
        assertTrue(screen() instanceof PresiteSurvey);
    }

    private View question(int id) {
        LinearLayout items = activity.findViewById(R.id.llItems);
        for (int i = 0; i < items.getChildCount(); i++)
            if (Integer.valueOf(id).equals(items.getChildAt(i).getTag()))
                return items.getChildAt(i);
        throw new AssertionError("no question " + id);
    }

    /** Picks the row with that title on the generic list screen (21), which stores it and goes back. */
    private void pick(String title) {
        idle();
        assertTrue(screen() instanceof CASSGenericSingleSelectList);
        waitFor(() -> list(R.id.lvItems).getCount() > 0);
        AdapterView<?> rows = list(R.id.lvItems);
        for (int i = 0; i < rows.getCount(); i++)
            if (title.equals(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString())) {
                clickRow(rows, i);
                return;
            }
        throw new AssertionError("no row " + title);
    }

    private AdapterView<?> list(int id) {
        return (AdapterView<?>) view(id);
    }

    // ---- shared with VehiclePlantInspectionTest

    /**
     * The app binds UploadService when it starts (IxraVioApplication.onCreate); Robolectric answers a binding
     * with no service unless told one, so the real service is set up for the app's intent and the app binds
     * again. Also grants the camera permissions PhotoActivity asks for, and empties FileProvider's static
     * cache of file roots, which would keep an earlier test's files directory.
     */
    static void bindUploadService() throws Exception {
        IxraVioApplication app = (IxraVioApplication) RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, UploadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(UploadService.class).create().get().onBind(bind));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        app.onCreate();
        idle();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the PhotoActivity the screen started: takes a picture with the camera and submits it. */
    static void takePhoto(Activity from) throws Exception {
        idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        waitFor(() -> photo.findViewById(R.id.llContent).getVisibility() == View.VISIBLE);
        photo.findViewById(R.id.btnTake).performClick();
        camera(photo);
        photo.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(photo.isFinishing());
    }

    /**
     * As AppTestBase.answerCamera, but writes the JPEG straight to the file behind the camera's EXTRA_OUTPUT
     * (the app's FileProvider "photos" path, file_paths.xml): closing a content resolver stream fails under
     * JDK 17 unless java.io is opened to Robolectric.
     */
    static void camera(Activity a) throws Exception {
        ShadowActivity sa = shadowOf(a);
        Intent camera = sa.getNextStartedActivity();
        while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()))
            camera = sa.getNextStartedActivity();
        assertNotNull("no camera intent", camera);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("photos", out.getPathSegments().get(0));
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cassvi/Photos/" + out.getLastPathSegment());
        Files.copy(Paths.get("stubs/server/files/Photos/ORD-10001/front.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** The message of the dialog the screen shows (SimpleAlertDialog), or null. */
    static String notice(Fragment screen) {
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.tvMessage) != null)
                return ((TextView) f.getView().findViewById(R.id.tvMessage)).getText().toString();
        return null;
    }

    static void dialogButton(Fragment screen, int id) {
        View button = null;
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(id) != null)
                button = f.getView().findViewById(id);
        assertNotNull("no dialog button", button);
        button.performClick();
        idle();
    }

    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void toggle(View row) {
        row.findViewById(R.id.swSwitch).performClick();
        idle();
    }
}
