/*
 * Shows the login form and, when a network is available, sends the username and password through
 * AsyncLogin. A successful login saves the returned credentials, sets "HasLoggedIn" in the default
 * shared preferences, navigates to the starting screen for the saved user role and then starts
 * precaching. A failed login restores the form with an error message. An offline button skips
 * login for the offline welcome screen, and the sign-up text opens a web page.
 */
package uk.co.ixravio.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.helper.PrecacheHelper;
import uk.co.ixravio.widget.TextView;

public class Login extends Fragment {

    // Declare UI Components
    private EditText etUsername, etPassword;
    private TextView tvError, tvVersion;
    private Button btnLogin;
    private Button btnOffline;
    private View v;
    private LinearLayout llLogin;
    private TextView tvSignUp;
    private ProgressBar pbLoading;
    /**
     * Created with each view and used from AsyncLogin's background thread to send the login.
     */
    private ConnectionHelper connectionHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_login, container, false);
        connectionHelper = new ConnectionHelper(getActivity());

        // Grab UI components
        etUsername = (EditText) v.findViewById(R.id.etUsername);
        etPassword = (EditText) v.findViewById(R.id.etPassword);
        btnLogin = (Button) v.findViewById(R.id.btnSubmit);
        btnOffline = (Button) v.findViewById(R.id.btnOffline);
        tvSignUp = (TextView) v.findViewById(R.id.tvSignUp);
        tvError = (TextView) v.findViewById(R.id.tvError);
        tvVersion = (TextView) v.findViewById(R.id.tvVersion);
        llLogin = (LinearLayout) v.findViewById(R.id.llLogin);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

        // If the package lookup fails, the version label keeps its layout text and the error is
        // only logged.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            tvVersion.setText(getString(R.string.version, version));
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the task starts, so with no connection the form stays visible and
                // no spinner appears.
                boolean isNetworkAvailable = ConnectionHelper.isNetworkAvailable(getActivity());

                if (isNetworkAvailable) {
                    // Argument order is username then password, matching params[0] and params[1]
                    // in doInBackground.
                    new AsyncLogin().execute(etUsername.getText().toString(), etPassword.getText().toString());
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("You require an internet connection to login");
                }
            }
        });

        btnOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_OFFLINE_WELCOME, null);
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on an https URI lets the system pick an app, usually a browser, to
                // open the page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"));
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Asynchronously attempts to login based on given parameters
     */
    private class AsyncLogin extends AsyncTask<String, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes fields written in the
         * background step visible to onPostExecute. It starts false in each run.
         */
        boolean success;
        /**
         * The application's context, taken while the screen is attached; the credentials are saved
         * with it even if the screen is gone (rotated away) when the reply comes.
         */
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            success = false;
            context = getActivity().getApplicationContext();

            // Hides the form while the request is in flight so it cannot be submitted twice from
            // this screen.
            llLogin.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            // PARAMS: username and password
            AuthenticationHelper.LoginInfo info = connectionHelper.sendLogin(params[0], params[1]);

            // A null result means the login failed; credentials are saved only for a non-null
            // result.
            if(info != null) {
                info.saveUserCredentials(context);
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // A screen that was left (or rotated away) meanwhile has no activity to move on with;
            // the screen now shown keeps its own form.
            if (!isAdded()) {
                return;
            }

            // The form comes back with an error so the user can correct the details and retry.
            if(!success) {
                llLogin.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);

                tvError.setVisibility(View.VISIBLE);
                tvError.setText("Error occured. Please check Username and Password and try again.");
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // commit writes synchronously, so the flag is stored before the next screen is
                // shown.
                pref.edit().putBoolean("HasLoggedIn", true).commit();

                // The role is read from the same default preferences; if it is missing, null is
                // passed to pick the screen.
                int nextScreen = AuthenticationHelper.getStartingScreenForUserRole(pref.getString("_UserRole", null));
                ((FragmentHolder) getActivity()).navigate(nextScreen, null);

                // Precaching starts after navigation has been requested.
                PrecacheHelper.performPreCache(getActivity());
            }
        }
    }
}
