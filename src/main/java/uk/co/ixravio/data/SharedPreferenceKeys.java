/*
 * Names the keys kept in the app's default shared preferences and clears the sign-in entries on
 * request.
 */
package uk.co.ixravio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceKeys {
    public static final String PREF_HAS_SIGNED_IN = "HasLoggedIn";
    public static final String PREF_AUTH_COOKIES = "AuthCookies";

    public static final String PREF_USERNAME = "_LoginUsername";
    public static final String PREF_PASSWORD = "_LoginPassword";
    public static final String PREF_USER_ROLE = "_UserRole";
    public static final String PREF_PRE_SEARCH_VEHICLE_REPORTID = "_PRE_SEARCH_REPORT_ID";

    /**
     * All five removals go into one editor and are written together by commit, which blocks until
     * the write is done; keys that were never set are simply skipped.
     */
    public static void removeAllSharedPreferenceData(Context c) {
        SharedPreferences askPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = askPrefs.edit();
        editor.remove(PREF_HAS_SIGNED_IN);
        editor.remove(PREF_AUTH_COOKIES);
        editor.remove(PREF_USERNAME);
        editor.remove(PREF_PASSWORD);
        editor.remove(PREF_USER_ROLE);

        editor.commit();
    }
}
