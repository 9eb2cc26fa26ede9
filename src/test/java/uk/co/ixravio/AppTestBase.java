package uk.co.ixravio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;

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
    }

    @Before
    public void clearServerRecord() {
        server.clearPosts();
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

    /** Finds a view in the activity or in any dialog it shows. */
    protected static View view(androidx.fragment.app.FragmentActivity a, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                Dialog d = ((DialogFragment) f).getDialog();
                View v = d.findViewById(id);
                if (v != null && v.isShown())
                    return v;
            }
        }
        return a.findViewById(id);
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
        try (OutputStream os = a.getContentResolver().openOutputStream(out)) {
            os.write(Files.readAllBytes(Paths.get("stubs/server/files/Photos/ORD-10001/front.jpg")));
        }
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }
}
