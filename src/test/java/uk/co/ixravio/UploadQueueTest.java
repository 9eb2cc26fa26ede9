/*
 * Tests photo capture and the upload queue end to end. PhotoActivity takes or picks an image, and
 * its submit queues an item that is sent to the server either at once or later from the queue
 * screen. The tests reach PhotoActivity from the home menu, the offline welcome screen, a job
 * sheet and screen 46. They answer the camera or gallery with helper calls, then check the
 * recorded posts and queueSize. Queued form data, the queue screen's delete and Upload now
 * actions, and the photo screen's refusals are covered as well.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import stubserver.Request;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.application.IxraVioApplication;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.Home;
import uk.co.ixravio.fragment.JobSheet;
import uk.co.ixravio.fragment.OfflineWelcome;
import uk.co.ixravio.fragment.UploadQueueViewer;

/** Issue 4: take or choose a photo, queue it, upload it, see and manage the queue. */
public class UploadQueueTest extends AppTestBase {

    @Test
    public void photoTakenWithClientAndTypeIsUploadedAndLeavesQueue() throws Exception {
        login("ann.cass", "survey961");
        menu(R.id.action_legacy_home);
        assertTrue(screen() instanceof Home);
        menu(R.id.action_camera);
        // startedActivity gives back the PhotoActivity that the camera menu item started. Its
        // content only shows once loaded, so the test waits before pressing Take.
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        waitFor(() -> photo.findViewById(R.id.llContent).isShown());
        photo.findViewById(R.id.btnTake).performClick();
        // The camera is answered with a file whose EXIF holds a GPS position; the latitude and
        // longitude checked below come from it.
        answerCamera(photo, photoTakenWestOfGreenwich());
        choose(photo.findViewById(R.id.spnClient), "Harbour Networks");
        choose(photo.findViewById(R.id.spnPhotoType), "Damage");
        ((EditText) photo.findViewById(R.id.etReferenceNumber)).setText("ORD-10001");
        ((EditText) photo.findViewById(R.id.etComments)).setText("Kerb cracked");
        photo.findViewById(R.id.btnSubmit).performClick();
        // RESULT_OK only means the photo was accepted. The upload happens afterwards, so the test
        // waits for the post and for an empty queue.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());

        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null && queueSize() == 0);
        Request post = server.lastPost("uploadPhoto.aspx");
        assertEquals("ORD-10001", post.param("jobId"));
        // The "Damage" type is sent as its ID "3", not its title.
        assertEquals("3", post.param("photoType"));
        assertEquals("Kerb cracked", post.param("comment"));
        // The EXIF latitude 51° 30' 5.04" is 51 + 30/60 + 5.04/3600 = 51.5014. The W reference
        // makes the longitude 0° 8' 30.84" negative: -0.1419. Both are compared to within 0.0001.
        assertEquals(51.5014, Double.parseDouble(post.param("latitude")), 0.0001);
        assertEquals(-0.1419, Double.parseDouble(post.param("longitude")), 0.0001);
        assertTrue(post.files.get("file").length > 0);
        // the service's pass ran in the foreground, its notification on the channel the application made
        IxraVioApplication app = (IxraVioApplication) RuntimeEnvironment.getApplication();
        // Notification ID 1 shows that the upload service's pass ran in the foreground.
        assertEquals(1, shadowOf(app.getUploadService()).getLastForegroundNotificationId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("ixravio_channel_caas_id"));
    }

    @Test
    public void offlinePhotosWaitInQueueScreenOneDeletedOtherUploaded() throws Exception {
        // With the network off before launch, the offline button leads to OfflineWelcome, where
        // photos can be queued without logging in.
        network(false);
        launch();
        click(R.id.btnOffline);
        assertTrue(screen() instanceof OfflineWelcome);
        // One photo comes from the camera and one from the gallery, so both sources are shown to
        // queue.
        offlinePhoto(false, "ORD-10002", "Survey");
        offlinePhoto(true, "ORD-10003", "Site Clear");
        // Neither photo can be sent offline, so both stay queued.
        assertEquals(2, queueSize());

        menu(R.id.action_queue);
        assertTrue(screen() instanceof UploadQueueViewer);
        ListView rows = view(R.id.lvItems);
        assertEquals(2, rows.getCount());
        // The first row is ORD-10002, and its note counts the images the item holds.
        assertTrue(rowText(rows, 0, R.id.tvJobNumber).contains("ORD-10002"));
        assertTrue(rowText(rows, 0, R.id.tvNote).contains("1 image"));
        // The delete icon asks for confirmation. Only the positive button removes the item, from
        // both the list and the queue.
        rows.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows.getCount());
        assertEquals(1, queueSize());

        // online again later: log in, open the queue from the home grid and upload
        network(true);
        login("ann.cass", "survey961");
        // After logging in, the home grid's upload queue button opens the same queue screen.
        click(R.id.ibUploadQueue);
        ListView queue = view(R.id.lvItems);
        assertTrue(rowText(queue, 0, R.id.tvJobNumber).contains("ORD-10003"));
        // Upload now sends the remaining item. The list empties and its empty notice shows.
        click(R.id.btnUploadNow);
        waitFor(() -> queue.getCount() == 0);
        assertTrue(view(R.id.tvEmptyNotice).isShown());
        // A single post shows that the deleted item was never sent.
        assertEquals(1, server.posts("uploadPhoto.aspx").size());
        assertEquals("ORD-10003", server.lastPost("uploadPhoto.aspx").param("jobId"));
        // The "Site Clear" type is sent as "2".
        assertEquals("2", server.lastPost("uploadPhoto.aspx").param("photoType"));
    }

    @Test
    public void queuedFormDataIsSentWithItsFields() throws Exception {
        login("gary.gang", "gang12");
        menu(R.id.action_legacy_home);
        // The second legacy home option searches by job number. The result's select button appears
        // only after the server answers, hence the wait.
        click(R.id.btnOptionTwo);
        type(R.id.etJobNumber, "ORD-10001");
        click(R.id.btnSubmit);
        waitFor(() -> view(R.id.btnSelect) != null && view(R.id.btnSelect).isShown());
        click(R.id.btnSelect);
        assertTrue(screen() instanceof JobSheet);
        // btnDuring opens the photo screen from the job sheet. returnResult hands its result back,
        // and the muck and barriers form then appears.
        click(R.id.btnDuring);
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        waitFor(() -> photo.findViewById(R.id.llContent).isShown());
        photo.findViewById(R.id.btnTake).performClick();
        answerCamera(photo);
        choose(photo.findViewById(R.id.spnPhotoType), "Muck Away and Barriers");
        photo.findViewById(R.id.btnSubmit).performClick();
        returnResult(photo);
        waitFor(() -> view(R.id.etNumGrabs) != null && view(R.id.etNumGrabs).isShown());

        network(false); // the signal drops before the muck and barriers form is sent
        type(R.id.etNumGrabs, "2");
        type(R.id.etNumBarriers, "6");
        type(R.id.etComments, "Skip full");
        // Sent with no network, the form is queued instead of posted, as a single queue item.
        click(R.id.btnSubmit);
        assertEquals(1, queueSize());

        network(true);
        menu(R.id.action_queue);
        click(R.id.btnUploadNow);
        // The queued form goes to its own endpoint, uploadMuckBarriers.aspx. The job number comes
        // from the earlier search, and the fields are sent as typed.
        waitFor(() -> queueSize() == 0 && server.lastPost("uploadMuckBarriers.aspx") != null);
        Request post = server.lastPost("uploadMuckBarriers.aspx");
        assertEquals("ORD-10001", post.param("jobId"));
        assertEquals("1", post.param("mbType"));
        assertEquals("2", post.param("noGrabs"));
        assertEquals("6", post.param("noBarriers"));
        assertEquals("Skip full", post.param("comment"));
    }

    @Test
    public void photoWithoutJobNumberIsUploaded() throws Exception {
        login("ben.presite", "presite1");
        Bundle report = new Bundle();
        // The report ID is passed to screen 46 in a Bundle; navigate opens that screen directly
        // instead of going through the menus.
        report.putInt("_reportId", 7);
        navigate(46, report); // PreVehiclePictures: its photos have no job number ("N/A")
        click(R.id.btnPhotoFront);
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        waitFor(() -> photo.findViewById(R.id.llContent).isShown());
        // No reference field is shown for these photos, and the upload then sends "N/A" as the job
        // number.
        assertFalse(photo.findViewById(R.id.llReferenceNo).isShown());
        photo.findViewById(R.id.btnTake).performClick();
        answerCamera(photo);
        photo.findViewById(R.id.btnSubmit).performClick();

        waitFor(() -> server.lastPost("uploadPhoto.aspx") != null && queueSize() == 0);
        assertEquals("N/A", server.lastPost("uploadPhoto.aspx").param("jobId"));
        // The front picture of this screen is sent with photo type "701".
        assertEquals("701", server.lastPost("uploadPhoto.aspx").param("photoType"));
    }

    @Test
    public void photoScreenRefusesMissingReferenceOrPhotoAndCancelQueuesNothing() throws Exception {
        // Offline and not logged in, Continue opens the photo screen directly.
        launch();
        click(R.id.btnOffline);
        click(R.id.btnContinue);
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        // The reference is checked before the photo. The first refusal is about the reference, and
        // only once a reference is typed does the photo message appear.
        photo.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter a Reference Number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) photo.findViewById(R.id.etReferenceNumber)).setText("ORD-10002");
        photo.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please take or select a photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refused submit keeps the activity open.
        assertFalse(photo.isFinishing());

        // A camera closed without a photo, and a picked image its gallery finds no record of, give no photo.
        photo.findViewById(R.id.btnTake).performClick();
        // getNextStartedActivity gives the camera intent just started. Answering it with
        // RESULT_CANCELED and no data leaves no photo.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        photo.findViewById(R.id.btnChoose).performClick();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999999)));
        idle();
        photo.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please take or select a photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(photo.isFinishing());

        // Cancel finishes with RESULT_CANCELED. After returning that result to the caller, the
        // queue is still empty.
        photo.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
        returnResult(photo);
        assertEquals(0, queueSize());
    }

    /** OfflineWelcome's Continue: a photo from the camera or the gallery, typed from the built-in lists. */
    private void offlinePhoto(boolean gallery, String reference, String type) throws Exception {
        // Each call opens a new PhotoActivity. returnResult closes it and gives control back to
        // OfflineWelcome, so the helper can be called again for the next photo.
        click(R.id.btnContinue);
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        photo.findViewById(gallery ? R.id.btnChoose : R.id.btnTake).performClick();
        if (gallery)
            answerGallery(photo);
        else
            answerCamera(photo);
        // The spinner entry is chosen by its title.
        choose(photo.findViewById(R.id.spnPhotoType), type);
        ((EditText) photo.findViewById(R.id.etReferenceNumber)).setText(reference);
        photo.findViewById(R.id.btnSubmit).performClick();
        returnResult(photo);
    }

    /** A photo the camera took in London, west of Greenwich: its EXIF location is 51.5014 N, 0.1419 W. */
    private static String photoTakenWestOfGreenwich() throws Exception {
        // A temporary copy is made so the EXIF changes leave the sample image untouched.
        // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
        File photo = File.createTempFile("camera", ".jpg");
        Files.copy(Paths.get("stubs/server/files/Photos/ORD-10001/front.jpg"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF stores GPS as rational triples of degrees, minutes and seconds: 51/1,30/1,504/100
        // is 51° 30' 5.04".
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,504/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,8/1,3084/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        // saveAttributes writes the tags into the file; without it the camera answer would carry
        // no location.
        exif.saveAttributes();
        return photo.getPath();
    }

    private static String rowText(ListView list, int row, int id) {
        // A ListView creates its row views only during layout, so the list is measured and laid
        // out at 720 by 1280 before getChildAt. The row asked for must be one that fits in that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
