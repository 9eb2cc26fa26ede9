package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ServerOption;

/** Runs the real app under Robolectric against the stub server, with the helpers the job tests share. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static StubServer server;
    protected FragmentHolder activity;
    protected ActivityController<FragmentHolder> controller;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
        // Robolectric then creates and binds the real service the application binds (UploadService).
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Each test starts with an empty server record and the camera permissions PhotoActivity asks for.
     * FileProvider caches the app's folders in a static map, but each test has new folders; and, as on
     * a phone, the public Download folder lies in the external storage root (Robolectric puts them in two folders).
     */
    @Before
    public void setUpDevice() throws Exception {
        server.clearPosts();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // As on a phone, the media player plays the app's sounds (the NFC writer's, the scanner's beep).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Waits until the app's background work (uploads, downloads, the precache after login) has ended and
     * handed its results to the screen; after each test too, so none of it lands in the next one.
     */
    @After
    public void settle() {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("uk.co.ixravio."))));
        idle();
    }

    /** Starts the app as the launcher does. */
    protected FragmentHolder launch() {
        controller = Robolectric.buildActivity(FragmentHolder.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Turns the phone: Android recreates the activity and its screens from their saved state. */
    protected void rotate() {
        activity = controller.recreate().get();
        idle();
    }

    /** Taps Back at once, before the screen's background work has answered. */
    protected void leave() {
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Leaves the app for a moment (another app comes in front) and comes back to it. */
    protected void leaveAppAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Starts the app and logs in on the Login screen; waits for the role's start screen and the precache. */
    protected FragmentHolder login(String user, String password) {
        launch();
        type(R.id.etUsername, user);
        type(R.id.etPassword, password);
        click(R.id.btnSubmit);
        waitFor(() -> !(screen() instanceof uk.co.ixravio.fragment.Login));
        settle();
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void navigate(int screenId, android.os.Bundle args) {
        activity.navigate(screenId, args);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds (15 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Finds a view in the activity or in any dialog it shows (a screen's own dialogs too). */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View v = dialogView(activity.getSupportFragmentManager(), id);
        return (T) (v != null ? v : activity.findViewById(id));
    }

    private static View dialogView(FragmentManager fm, int id) {
        for (Fragment f : fm.getFragments()) {
            View v = f.isAdded() ? dialogView(f.getChildFragmentManager(), id) : null;
            if (v == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                v = ((DialogFragment) f).getDialog().findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The message of the dialog on screen (SimpleAlertDialog), or null. */
    protected String notice() {
        View message = dialogView(activity.getSupportFragmentManager(), R.id.tvMessage);
        return message == null ? null : ((TextView) message).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        View v = view(id);
        if (v == null)
            fail("no view " + id);
        v.performClick();
        idle();
    }

    /** Answers the camera intent the activity started last with a real JPEG, as the camera app would. */
    protected static void answerCamera(Activity a) throws Exception {
        answerCamera(a, "stubs/server/files/Photos/ORD-10001/front.jpg");
    }

    /** Answers the camera intent with that JPEG file. */
    protected static void answerCamera(Activity a, String file) throws Exception {
        ShadowActivity sa = shadowOf(a);
        Intent camera = sa.getNextStartedActivity();
        while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()))
            camera = sa.getNextStartedActivity();
        if (camera == null)
            fail("no camera intent");
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(a, out, file);
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Taps an item of the activity's options menu (its own or a screen's) that the menu shows, as the user would. */
    protected void menu(int id) {
        idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        if (item == null || !item.isVisible() || !shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0))
            fail("no menu item " + id);
        idle();
    }

    /** Creates the activity the app started last, from the intent it started it with. */
    protected <T extends Activity> T startedActivity(Class<T> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            fail("no " + type.getSimpleName() + " started");
        T a = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return a;
    }

    /** Hands the result a finished activity set back to the app, as Android does. */
    protected void returnResult(Activity finished) {
        ShadowActivity sa = shadowOf(finished);
        shadowOf(activity).receiveResult(finished.getIntent(), sa.getResultCode(), sa.getResultIntent());
        idle();
    }

    /** Answers the gallery chooser the activity started last with a JPEG from the media store, as the gallery app would. */
    protected static void answerGallery(Activity a) throws Exception {
        ShadowActivity sa = shadowOf(a);
        Intent chooser = sa.getNextStartedActivity();
        Intent pick = chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (pick == null || !Intent.ACTION_PICK.equals(pick.getAction()) || !MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(pick.getData()))
            fail("no gallery intent");
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = a.getContentResolver().insert(pick.getData(), image);
        write(a, uri, "stubs/server/files/Photos/ORD-10001/trench.jpg");
        sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static void write(Activity a, Uri uri, String file) throws Exception {
        try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
            os.write(Files.readAllBytes(Paths.get(file)));
        }
    }

    /** Runs the PhotoActivity the screen started: takes a photo with the camera and submits it; returns the intent it got. */
    protected Intent takePhoto() throws Exception {
        idle();
        PhotoActivity photo = startedActivity(PhotoActivity.class);
        waitFor(() -> photo.findViewById(R.id.llContent).isShown());
        photo.findViewById(R.id.btnTake).performClick();
        answerCamera(photo);
        photo.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(photo.isFinishing());
        return photo.getIntent();
    }

    /** Sets the date picker the screen opened to that day (month 0-11) and confirms it. */
    protected static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Turns the device's network on or off, as ConnectionHelper.isNetworkAvailable sees it. */
    protected static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Selects the spinner item shown with that text (a ServerOption's text or a plain string). */
    protected static void choose(Spinner s, String text) {
        for (int i = 0; i < s.getCount(); i++) {
            Object item = s.getItemAtPosition(i);
            if ((item instanceof ServerOption ? ((ServerOption) item).getText() : String.valueOf(item)).equals(text)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        fail("no item " + text);
    }

    /** Items in the app's upload queue. */
    protected static int queueSize() {
        return new DbContext(RuntimeEnvironment.getApplication()).getUploadQueue().size();
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static void toggle(View row) {
        row.findViewById(R.id.swSwitch).performClick();
        idle();
    }

    protected AdapterView<?> list(int id) {
        return view(id);
    }

    protected AdapterView<?> list() {
        return list(R.id.lvItems);
    }

    protected View row(int position) {
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    protected void tapRow(int position) {
        list().performItemClick(row(position), position, position);
        idle();
    }

    /** Whether the server's file was saved whole in the app's files folder (PDFHelper's name for it). */
    protected boolean downloaded(String path) {
        File f = new File(activity.getExternalFilesDir(null), "-" + path.replace("/", "-"));
        return f.isFile() && f.length() == new File("stubs/server/files", path).length();
    }

    protected static byte[] serverFile(String path) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/files", path));
    }

    /**
     * Waits for the PDF viewer intent and returns the bytes of the file its uri names. As on a phone,
     * another app can only be handed a FileProvider uri with a read grant (a file:// uri is refused).
     */
    protected byte[] viewerPdf() throws Exception {
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        Uri uri = viewer[0].getData();
        assertEquals("content", uri.getScheme());
        assertTrue((viewer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file the app's FileProvider serves for this uri, found by the provider's own rules
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, activity, uri.getAuthority());
        Method forUri = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        forUri.setAccessible(true);
        File file = (File) forUri.invoke(paths, uri);
        assertTrue(file.isFile());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
        return bytes;
    }
}
