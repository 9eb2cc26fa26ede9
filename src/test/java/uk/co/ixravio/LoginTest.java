/*
 * Checks logging in and out against the stub server and what the login leaves in default shared
 * preferences: the role, the session cookies and the logged-in flag. Start-up reads those
 * preferences, so tests write or clear them and relaunch to see which screen opens. Role 961 opens
 * HomeGrid, role 8 opens LWHomeScreen, and the login form opens when no cookie key is stored.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.SharedPreferenceKeys;
import uk.co.ixravio.fragment.HomeGrid;
import uk.co.ixravio.fragment.Login;
import uk.co.ixravio.fragment.lwr.LWHomeScreen;
import uk.co.ixravio.widget.TextView;

/** Logging in and out against the stub server, and starting with a stored login. */
public class LoginTest extends AppTestBase {

    /**
     * Reads through the current activity, so it follows activity when a test replaces it.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void loginOpensTheRolesScreenAndALaterStartSkipsLogin() {
        login("ann.cass", "survey961");
        assertTrue(screen() instanceof HomeGrid);
        assertEquals("961", prefs().getString("_UserRole", null));
        assertTrue(prefs().getString("AuthCookies", "").contains("ASP.NET_SessionId"));
        // the session cookie keeps the login; the password is not kept on the phone
        assertFalse(prefs().contains(SharedPreferenceKeys.PREF_PASSWORD));
        // later requests (the document precache after login) carry the user's session cookie
        waitFor(() -> server.lastPost("callProcedureGeneric.aspx") != null);
        // The precache post carries the session cookie, so the stub server attributes it to the
        // logged-in user.
        assertEquals("ann.cass", server.lastPost("callProcedureGeneric.aspx").user());

        // the stored login and cookie take a later start straight to the role's screen
        launch();
        assertTrue(screen() instanceof HomeGrid);

        // Clearing all stored data lets a second user log in, and role 8 lands on LWHomeScreen.
        SharedPreferenceKeys.removeAllSharedPreferenceData(activity);
        login("lee.lwr", "lwr8pass");
        assertTrue(screen() instanceof LWHomeScreen);
    }

    @Test
    public void phoneTurnedWhileLoggingInShowsTheLoginFormAgain() {
        launch();
        type(R.id.etUsername, "ann.cass");
        type(R.id.etPassword, "survey961");
        // Pressed without waiting for the reply and then rotated, so the login is still in
        // progress when the activity is recreated.
        view(R.id.btnSubmit).performClick();
        rotate();
        settle();
        assertTrue(screen() instanceof Login);
        assertTrue(view(R.id.llLogin).isShown());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        launch();
        type(R.id.etUsername, "ann.cass");
        type(R.id.etPassword, "wrong");
        click(R.id.btnSubmit);
        TextView error = view(R.id.tvError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("Username and Password"));
        assertTrue(screen() instanceof Login);
        // A refused login leaves the logged-in flag unset.
        assertFalse(prefs().getBoolean("HasLoggedIn", false));
    }

    @Test
    public void signOutClearsTheLoginAndRestartsOnLogin() {
        login("ben.presite", "presite1");
        assertTrue(screen() instanceof HomeGrid);
        // Sign-out removes both login keys and starts a fresh activity, which the test builds
        // itself from the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.action_signout);

        assertFalse(prefs().contains("HasLoggedIn"));
        assertFalse(prefs().contains("AuthCookies"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);
        activity = (FragmentHolder) Robolectric.buildActivity(FragmentHolder.class, restart).setup().get();
        idle();
        assertTrue(screen() instanceof Login);
    }

    @Test
    public void storedLoginOpensTheRolesStartScreen() {
        // Written to the application's preferences before any activity exists; commit() writes
        // synchronously, so launch() sees the values.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HasLoggedIn", true).putString("AuthCookies", "[]").putString("_UserRole", "961").commit();
        launch();
        assertTrue(screen() instanceof HomeGrid);

        prefs().edit().putString("_UserRole", "8").commit();
        launch();
        assertTrue(screen() instanceof LWHomeScreen);

        // Without the cookie key, the flag and role alone do not skip the login form.
        prefs().edit().remove("AuthCookies").commit();
        launch();
        assertTrue(screen() instanceof Login);
    }
}
