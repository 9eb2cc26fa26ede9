/*
 * Drives the job screens under Robolectric for three users and checks them against a stub server's
 * posts and files. Tests open a home tile with tile, move through lists and job details, then read
 * back request fields, hosts and paths, the PDF handed to a viewer, and what the local job
 * database holds. Several tests switch the network off part way to show that cached lists, saved
 * kitbag jobs and stored PDFs still open while fresh downloads are refused. tick advances the main
 * looper's clock inside waitFor conditions, and backTo unwinds to a chosen screen.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.fragment.HomeGrid;
import uk.co.ixravio.fragment.JobDetails;
import uk.co.ixravio.fragment.JobSheet;
import uk.co.ixravio.fragment.cass.CASSJobMenu;

/** Issue 5: my job lists, job look-up, job details with documents and photos, and jobs saved to the kitbag. */
public class JobsTest extends AppTestBase {

    @Test
    public void myWorkListsTheUsersJobsAndOpensThem() throws Exception {
        login("ann.cass", "survey961");
        tile(0);
        waitFor(() -> list().getCount() == 3);
        assertEquals("0", server.lastPost("getAgentData.aspx").param("type"));
        assertEquals("ORD-10001", text(row(0), R.id.tvJobNumber));
        assertEquals("2 Quay Street, Harbourside, HB1 4QT", text(row(1), R.id.tvJobAddress));

        tapRow(1);
        waitFor(() -> screen() instanceof JobDetails);
        assertEquals("ORD-10002", text(R.id.tvJobNumber));
        assertEquals("Harbourside", text(R.id.tvExchArea));
        activity.onBackPressed();
        idle();

        swipe(0, R.id.btnJobPack);
        // The viewer must receive exactly the bytes the server holds for that job pack.
        assertArrayEquals(serverFile("Documents/JobPacks/ORD-10001.pdf"), viewerPdf());
        swipe(2, R.id.btnJobMore);
        assertTrue(screen() instanceof CASSJobMenu);
        // The job menu receives the job as its _jobNumber argument.
        assertEquals("ORD-10003", screen().getArguments().getString("_jobNumber"));
    }

    @Test
    public void presiteAndLegacyListsOpenTheUsersJobs() throws Exception {
        login("ben.presite", "presite1");
        tile(0);
        waitFor(() -> list().getCount() == 2);
        assertEquals("ORD-20001", text(row(0), R.id.tvJobNumber));
        assertEquals("Exchange Area: Lowfield", text(row(1), R.id.tvJobAddress));

        swipe(1, R.id.btnJobPack);
        assertArrayEquals(serverFile("Documents/JobPacks/ORD-20002.pdf"), viewerPdf());
        swipe(0, R.id.btnTakePhoto);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo activity is handed the job number as an extra.
        assertEquals("ORD-20001", photo.getStringExtra("_jobNumber"));

        tapRow(0);
        waitFor(() -> screen() instanceof JobDetails);
        assertEquals("5 Valley Road, Lowfield, LF2 8RP", text(R.id.tvLocation));
        click(R.id.btnSelect);
        assertTrue(screen() instanceof CASSJobMenu);

        backTo(HomeGrid.class);
        menu(R.id.action_legacy_home);
        // The user moves on to the upload queue before the jobs come, then comes back to the list.
        view(R.id.btnMyJobs).performClick();
        // Pending fragment transactions are run at once, so the upload queue opens on top of the
        // job list without waiting on the looper.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.navigate(FragmentHolder.SCREEN_UPLOAD_QUEUE, null);
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        activity.onBackPressed();
        idle();
        // After coming back, the list shows both jobs in the legacy layout, with its area field.
        waitFor(() -> list().getCount() == 2);
        assertEquals("Exchange Area: Valley Road", text(row(0), R.id.tvArea));
        tapRow(1);
        assertEquals("ORD-20002", text(R.id.tvJobNumber));
        assertEquals("Access via rear gate.", text(R.id.tvNotes));
    }

    @Test
    public void lookUpAJobByItsNumber() throws Exception {
        login("ann.cass", "survey961");
        tile(1);
        search("ORD-10001");
        assertEquals("9", server.lastPost("getAgentData.aspx").fields.get("type"));
        assertEquals("ORD-10001", server.lastPost("getAgentData.aspx").fields.get("OrderNumber"));
        assertEquals("Exchange Area: Northfield", text(R.id.tvJobAddress));
        // The card's labels open the found job's lists and photos.
        click(R.id.tvDates);
        assertEquals("Date Received", text(row(0), R.id.tvTitle));
        assertEquals("02/05/2025", text(row(0), R.id.tvData));
        click(R.id.btnDone);
        click(R.id.tvPhoto);
        // The photo dialog loads several images. tick in the condition moves the clock on at each
        // poll until the last image is requested.
        waitFor(() -> tick() && server.lastPost("trench.jpg") != null);
        // The photo path is built from the job number and the file name. The host here differs
        // from the one seen when the same photo opens from job details.
        assertEquals("portal.example", server.lastPost("front.jpg").host);
        assertEquals("/Photos/ORD-10001/front.jpg", server.lastPost("front.jpg").path);
        // Closes the photo dialog with back before tapping the card itself.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        click(R.id.llTapTarget);
        assertEquals("14 Mill Lane, Northfield, NF3 2AB", text(R.id.tvLocation));

        activity.onBackPressed();
        idle();
        search("ORD-99999");
        // An unknown number shows the empty notice and hides the job card.
        assertEquals(View.VISIBLE, view(R.id.tvEmptyNotice).getVisibility());
        assertEquals(View.GONE, view(R.id.llJobDetails).getVisibility());

        // Leaving while a search is running shows nothing on the screen left.
        ((EditText) view(R.id.etSearch)).setText("ORD-10002");
        view(R.id.ibSearch).performClick();
        leave();
        settle();
        assertTrue(screen() instanceof HomeGrid);

        backTo(HomeGrid.class);
        menu(R.id.action_legacy_home);
        click(R.id.btnOptionTwo);
        ((EditText) view(R.id.etJobNumber)).setText("ORD-10002");
        view(R.id.btnSubmit).performClick();
        // The legacy form opens job details at once and loads the job there, so the wait also
        // covers the progress bar going away.
        waitFor(() -> screen() instanceof JobDetails && view(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("ORD-10002", server.lastPost("getAgentData.aspx").fields.get("OrderNumber"));
        assertEquals("2 Quay Street, Harbourside, HB1 4QT", text(R.id.tvLocation));

        // A number the server has no job for shows an empty card, which stays when the phone is turned.
        activity.onBackPressed();
        idle();
        click(R.id.btnOptionTwo);
        ((EditText) view(R.id.etJobNumber)).setText("ORD-99999");
        view(R.id.btnSubmit).performClick();
        waitFor(() -> screen() instanceof JobDetails && view(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("n/a", text(R.id.tvLocation));
        rotate();
        assertTrue(screen() instanceof JobDetails);
        assertEquals("n/a", text(R.id.tvLocation));
    }

    @Test
    public void jobDetailsShowListsDocumentsAndPhotos() throws Exception {
        login("ann.cass", "survey961");
        tile(0);
        waitFor(() -> list().getCount() == 3);
        tapRow(0);
        click(R.id.tvContacts);
        assertEquals("Highways Authority", text(row(0), R.id.tvTitle));
        assertEquals("Gang 4 (J. Reed)", text(row(2), R.id.tvData));
        view(R.id.btnDone).performClick();

        click(R.id.tvDetails);
        assertEquals("Job Pack", text(row(2), R.id.tvTitle));
        assertEquals("Touch to view", text(row(2), R.id.tvData));
        tapRow(2);
        assertArrayEquals(serverFile("Documents/JobPacks/ORD-10001.pdf"), viewerPdf());
        // On the second tap the PDF is already stored, so the app asks first. The negative button
        // opens the stored copy, whose bytes still match the server's.
        tapRow(2);
        assertEquals("Use saved copy", text(R.id.btnNegative));
        view(R.id.btnNegative).performClick();
        assertArrayEquals(serverFile("Documents/JobPacks/ORD-10001.pdf"), viewerPdf());
        click(R.id.btnDone);

        click(R.id.tvPhoto);
        // Volley's ImageLoader hands its replies over 100 ms after they arrive
        waitFor(() -> tick()
                && ((ImageView) view(R.id.nivImage)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view(R.id.nivImage)).getDrawable()).getBitmap() != null);
        assertEquals("app-host.example", server.lastPost("front.jpg").host);
        assertEquals("/Photos/ORD-10001/front.jpg", server.lastPost("front.jpg").path);
        assertNotNull(server.lastPost("trench.jpg"));
    }

    @Test
    public void savedJobsOpenFromTheKitbagOffline() throws Exception {
        login("ann.cass", "survey961");
        tile(0);
        waitFor(() -> list().getCount() == 3);
        tapRow(0);
        menu(R.id.action_kitbag_add);
        view(R.id.btnPositive).performClick();
        // Saving fetches three documents for this job. All must be stored before the remove option
        // is checked.
        waitFor(() -> downloaded("Documents/JobPacks/ORD-10001.pdf") && downloaded("Documents/Permits/ORD-10001-permit.pdf")
                && downloaded("Documents/Surveys/ORD-10001-survey.pdf"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_kitbag_remove).isVisible());

        backTo(HomeGrid.class);
        tile(1);
        search("ORD-10002");
        menu(R.id.action_kitbag_add);
        waitFor(() -> downloaded("Documents/JobPacks/ORD-10002.pdf"));

        backTo(HomeGrid.class);
        // The phone's zone puts ORD-10002's saving in the afternoon (14:xx); the kitbag shows that hour.
        long saved = Long.parseLong(new DbContext(activity).getJobDetails("ORD-10002").get(DbContext.LAST_UPDATED));
        TimeZone zone = TimeZone.getDefault();
        // saved / 3600000 % 24 is the UTC hour of the save, and an offset of 14 minus that hour
        // puts local time at 14:xx. A save at 09:30 UTC gives +5 hours; a save at 20:10 UTC gives
        // -6 hours; both show 14:. Offsets stay within -9 to +14 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (14 - saved / 3600000 % 24) * 3600000, "Afternoon"));
        click(R.id.ibKitbag);
        waitFor(() -> list().getCount() == 2);
        assertEquals("ORD-10002", text(row(1), R.id.tvTitle));
        String shown = text(row(1), R.id.tvDate);
        // The default zone is restored before asserting, so a failure can't leave the changed zone
        // in place for later tests.
        TimeZone.setDefault(zone);
        assertTrue(shown, shown.contains(" 14:"));
        network(false);
        // Cleared so the check after opening sees only requests made while offline.
        server.clearPosts();
        tapRow(0);
        assertEquals("14 Mill Lane, Northfield, NF3 2AB", text(R.id.tvLocation));
        // Opened from the kitbag, the saved job offers to be removed from it.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_kitbag_remove).isVisible());
        click(R.id.tvDetails);
        tapRow(2);
        assertArrayEquals(serverFile("Documents/JobPacks/ORD-10001.pdf"), viewerPdf());
        assertTrue(server.posts("getAgentData.aspx").isEmpty() && server.posts("ORD-10001.pdf").isEmpty());

        view(R.id.btnDone).performClick();
        activity.onBackPressed();
        idle();
        waitFor(() -> list().getCount() == 2 && row(1) != null);
        // Presses the delete button on the second row, then confirms. The row count drops to one
        // and the job's data is gone from the database.
        row(1).findViewById(R.id.ivDelete).performClick();
        idle();
        view(R.id.btnPositive).performClick();
        waitFor(() -> list().getCount() == 1);
        assertFalse(new DbContext(activity).haveDataForJobNumber("ORD-10002"));
    }

    @Test
    public void offlineListsUseTheCacheAndMissingPdfsCannotOpen() throws Exception {
        login("ann.cass", "survey961");
        tile(0);
        waitFor(() -> list().getCount() == 3);
        activity.onBackPressed();
        idle();
        network(false);
        tile(0);
        waitFor(() -> list().getCount() == 3);
        swipe(1, R.id.btnJobPack);
        assertEquals("Cannot download", text(R.id.tvTitle));
        // Nothing is handed to a viewer when the PDF is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        backTo(HomeGrid.class);
        tile(1);
        search("ORD-10001");
        assertEquals(View.VISIBLE, view(R.id.tvEmptyNotice).getVisibility());

        backTo(HomeGrid.class);
        menu(R.id.action_legacy_home);
        click(R.id.btnMyJobs);
        waitFor(() -> view(R.id.tvMessage).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.joblist_offline), text(R.id.tvMessage));
    }

    @Test
    public void gangRoleRemovesFromTheJobAndSelectsTheJobSheet() throws Exception {
        login("gary.gang", "gang12");
        menu(R.id.action_legacy_home);
        click(R.id.btnOptionTwo);
        ((EditText) view(R.id.etJobNumber)).setText("ORD-30001");
        view(R.id.btnSubmit).performClick();
        waitFor(() -> screen() instanceof JobDetails && view(R.id.pbLoading).getVisibility() == View.GONE);
        menu(R.id.action_kitbag_add);
        view(R.id.btnPositive).performClick();
        waitFor(() -> downloaded("Documents/JobPacks/ORD-30001.pdf"));
        menu(R.id.action_kitbag_remove);
        click(R.id.btnPositive);
        assertFalse(new DbContext(activity).haveDataForJobNumber("ORD-30001"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_kitbag_add).isVisible());

        click(R.id.btnSelect);
        assertTrue(screen() instanceof JobSheet);
        assertEquals("ORD-30001", screen().getArguments().getString("_jobNumber"));
    }

    /**
     * Types the order number, taps search, then waits for the progress bar to go.
     */
    private void search(String orderNumber) {
        ((EditText) view(R.id.etSearch)).setText(orderNumber);
        click(R.id.ibSearch);
        waitFor(() -> view(R.id.pbLoading).getVisibility() == View.GONE);
    }

    /**
     * Clicks the home grid child at that position, passing the position as both index and id.
     */
    private void tile(int position) {
        GridView grid = view(R.id.gvItems);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** Moves the main looper's clock on 100 ms (for work the app posts with a delay); always true. */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /**
     * Presses back one step at a time, idling after each, until a screen of that class is on top.
     */
    private void backTo(Class<?> screenClass) {
        while (!screenClass.isInstance(screen())) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Swipes a row open and presses one of the buttons under it. */
    private void swipe(int position, int button) {
        ((SwipeLayout) row(position).findViewById(R.id.slSwipeTarget)).open(false);
        row(position).findViewById(button).performClick();
        idle();
    }

    /**
     * Text of a TextView under the given parent. The cast fails if the id names another kind of
     * view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
