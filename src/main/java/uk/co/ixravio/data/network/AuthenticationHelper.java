/*
 * Reads and writes the signed-in user's details in the default shared preferences and maps a
 * stored role id to the first screen to show. LoginInfo is filled either from arguments or from
 * the stored entries. saveUserCredentials writes username and role back under the same keys the
 * Context constructor and getUserRole read, and drops any stored password. A LoginInfo later built
 * from the Context therefore has a null password.
 */
package uk.co.ixravio.data.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.data.SharedPreferenceKeys;

public class AuthenticationHelper {

    /**
     * Role ids are kept and compared as strings, the form getUserRole returns.
     */
    public static final String ROLE_BML = "961";
    public static final String ROLE_PRE = "1";
    public static final String ROLE_LWR = "8";

    public static final String getUserRole(Context c) {
        SharedPreferences askPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return askPrefs.getString(SharedPreferenceKeys.PREF_USER_ROLE, null);
    }

    /**
     * Only LWR changes the result; BML, PRE and any other role get the CASS home screen. roleId
     * must not be null because equals is called on it, and getUserRole returns null when no role
     * is stored.
     */
    public static int getStartingScreenForUserRole(String roleId) {
        int id = FragmentHolder.SCREEN_CASS_HOME;
        if (roleId.equals(ROLE_BML)) id = FragmentHolder.SCREEN_CASS_HOME;
        else if (roleId.equals(ROLE_LWR)) id = FragmentHolder.SCREEN_LW_HOME_SCREEN;
        return id;
    }

    public static class LoginInfo {
        private String username = null;
        private String password = null;
        private String userRole = null;

        public LoginInfo(String username, String password, String role) {
            this.username = username;
            this.password = password;
            this.userRole = role;
        }

        /**
         * Each entry that is not stored becomes null.
         */
        public LoginInfo(Context c) {
            SharedPreferences askPrefs = PreferenceManager.getDefaultSharedPreferences(c);
            this.username = askPrefs.getString(SharedPreferenceKeys.PREF_USERNAME, null);
            this.password = askPrefs.getString(SharedPreferenceKeys.PREF_PASSWORD, null);
            this.userRole = askPrefs.getString(SharedPreferenceKeys.PREF_USER_ROLE, null);
        }

        public String getUsername() {
            return this.username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return this.password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUserRole() { return this.userRole; }

        public void setUserRole(String role) {
            this.userRole = role;
        }

        /**
         * On Android, putString with a null username or role removes that key; commit writes
         * synchronously.
         */
        public void saveUserCredentials(Context c) {
            final SharedPreferences askPrefs = PreferenceManager.getDefaultSharedPreferences(c);
            final SharedPreferences.Editor editor = askPrefs.edit();
            editor.putString(SharedPreferenceKeys.PREF_USERNAME, this.username);
            // The password is not kept on the device (the session cookie keeps the login); any
            // copy stored earlier is removed.
            editor.remove(SharedPreferenceKeys.PREF_PASSWORD);
            editor.putString(SharedPreferenceKeys.PREF_USER_ROLE, this.userRole);
            editor.commit();
        }
    }
}
