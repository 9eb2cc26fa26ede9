package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import uk.co.ixravio.civeng.R;

/** The screens as the user touches them (tiles, list rows, swipe buttons, menus, dialogs), the network switch and the PDF viewer app. */
public abstract class ScreenTestBase extends AppTestBase {

    protected void tile(int position) {
        GridView grid = view(R.id.gvItems);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Whether the server's file was saved whole in the app's files folder (PDFHelper's name for it). */
    protected boolean downloaded(String path) {
        File f = new File(activity.getExternalFilesDir(null), "-" + path.replace("/", "-"));
        return f.isFile() && f.length() == new File("stubs/server/files", path).length();
    }

    /** Moves the main looper's clock on 100 ms (for work the app posts with a delay); always true. */
    protected static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    protected void backTo(Class<?> screenClass) {
        while (!screenClass.isInstance(screen())) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Presses a menu item the screen shows. */
    protected void menu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    protected ListView list() {
        return (ListView) find(R.id.lvItems);
    }

    protected View row(int position) {
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    protected void tapRow(int position) {
        list().performItemClick(row(position), position, position);
        idle();
    }

    /** Swipes a row open and presses one of the buttons under it. */
    protected void swipe(int position, int button) {
        ((SwipeLayout) row(position).findViewById(R.id.slSwipeTarget)).open(false);
        row(position).findViewById(button).performClick();
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** A view in the screen or in a dialog shown by any fragment (child fragments included). */
    protected View find(int id) {
        View v = find(activity.getSupportFragmentManager(), id);
        return v != null ? v : activity.findViewById(id);
    }

    private static View find(FragmentManager fm, int id) {
        for (Fragment f : fm.getFragments()) {
            View v = find(f.getChildFragmentManager(), id);
            if (v == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing())
                v = ((DialogFragment) f).getDialog().findViewById(id);
            if (v != null)
                return v;
        }
        return null;
    }

    protected static byte[] serverFile(String path) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/files", path));
    }

    /** Waits for the PDF viewer intent and returns the bytes of the file its file:// or FileProvider uri names. */
    protected byte[] viewerPdf() throws Exception {
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        Uri uri = viewer[0].getData();
        File file;
        if ("content".equals(uri.getScheme())) {
            // The file the app's FileProvider serves for this uri, found by the provider's own rules
            Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
            strategy.setAccessible(true);
            Object paths = strategy.invoke(null, activity, uri.getAuthority());
            Method forUri = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
            forUri.setAccessible(true);
            file = (File) forUri.invoke(paths, uri);
        } else {
            file = new File(uri.getPath());
        }
        assertTrue(file.isFile());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
        return bytes;
    }

    /**
     * As on a phone, the public Download folder lies in the external storage root (Robolectric puts
     * them in two folders); and FileProvider forgets the folders of an earlier test's app.
     */
    @Before
    public void deviceStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
