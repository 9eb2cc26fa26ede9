/*
 * Resolves the launcher activity from the package manager instead of naming it, checks which class
 * it is and that the application class is the app's own, then builds it through the full
 * lifecycle. It checks that the first screen is Login and writes a screenshot. Only when the login
 * property holds a colon does it type the credentials, submit, wait and write a second screenshot.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.application.IxraVioApplication;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.Login;

/**
 * The app's start: the launcher activity from the manifest opens on its first screen, and a
 * screenshot is saved to target/screenshots/start.png. With -Dlogin=user:password it then logs in
 * on that screen and saves target/screenshots/after-login.png (README: the start command).
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void freshStartShowsLogin() throws Exception {
        // setPackage limits resolution to this app's own manifest entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(FragmentHolder.class.getName(), launcher.activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof IxraVioApplication);

        // The class is loaded from the resolved name, so the test starts whatever the manifest
        // declares as launcher.
        activity = (FragmentHolder) Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(FragmentActivity.class), main).setup().get();
        idle();
        assertTrue(screen() instanceof Login);
        screenshot("start");

        String login = System.getProperty("login");
        // Splits at the first colon only, so "ann:pa:ss" gives user "ann" and password "pa:ss".
        if (login != null && login.contains(":")) {
            type(R.id.etUsername, login.substring(0, login.indexOf(':')));
            type(R.id.etPassword, login.substring(login.indexOf(':') + 1));
            click(R.id.btnSubmit);
            // Either a new screen or a visible error ends the wait, so a failed login is captured
            // instead of timing out.
            waitFor(() -> !(screen() instanceof Login) || view(R.id.tvError).getVisibility() == View.VISIBLE);
            screenshot("after-login");
        }
    }

    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; drawing into it relies on the native graphics
        // mode set in the base class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        // The path is relative to the working directory; mkdirs creates target/screenshots when
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot of the " + screen().getClass().getSimpleName() + " screen: " + out.getAbsolutePath());
    }
}
