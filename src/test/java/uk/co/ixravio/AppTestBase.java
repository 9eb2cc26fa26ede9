package uk.co.ixravio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.ixravio.activity.FragmentHolder;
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

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
        // Robolectric then creates and binds the real service the application binds (UploadService).
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Before
    public void clearServerRecord() {
        server.clearPosts();
    }

    /** FileProvider caches the app's folders in a static map, but each test has new folders. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the app as the launcher does. */
    protected FragmentHolder launch() {
        activity = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and logs in on the Login screen; waits for the role's start screen. */
    protected FragmentHolder login(String user, String password) {
        launch();
        type(R.id.etUsername, user);
        type(R.id.etPassword, password);
        click(R.id.btnSubmit);
        waitFor(() -> !(screen() instanceof uk.co.ixravio.fragment.Login));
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

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) view(activity, id);
    }

    /** Finds a view in the activity or in any dialog it shows (a screen's own dialogs too). */
    protected static View view(androidx.fragment.app.FragmentActivity a, int id) {
        View v = dialogView(a.getSupportFragmentManager(), id);
        return v != null ? v : a.findViewById(id);
    }

    private static View dialogView(androidx.fragment.app.FragmentManager fm, int id) {
        for (Fragment f : fm.getFragments()) {
            View v = f.isAdded() ? dialogView(f.getChildFragmentManager(), id) : null;
            if (v == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                v = ((DialogFragment) f).getDialog().findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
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
        ShadowActivity sa = shadowOf(a);
        Intent camera = sa.getNextStartedActivity();
        while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()))
            camera = sa.getNextStartedActivity();
        if (camera == null)
            fail("no camera intent");
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(a, out, "stubs/server/files/Photos/ORD-10001/front.jpg");
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Taps an item of the activity's options menu (its own or a screen's), as the user would. */
    protected void menu(int id) {
        idle();
        if (!shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0))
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
        OutputStream os = a.getContentResolver().openOutputStream(uri);
        os.write(Files.readAllBytes(Paths.get(file)));
        try {
            os.close();
        } catch (RuntimeException e) {
            // written; Robolectric's release of the descriptor needs --add-opens java.base/java.io=ALL-UNNAMED
        }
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
}
