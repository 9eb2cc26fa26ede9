/*
 * Home screen for QR lookups: it restyles the host's action bar and status bar, and its scan
 * button starts a QR scanner through the host activity. The scan result reaches a listener
 * registered with the host, which runs the lookup on a new thread and posts the toast or
 * navigation back to the UI thread. The listener and the ConnectionHelper are both set up in
 * onCreateView. The helper is assigned after the listener is registered, but results only come
 * from a scan started by a click, so the helper exists by then.
 */
package uk.co.ixravio.fragment.lwr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.LWQRCodeScan;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;

public class LWHomeScreen extends Fragment implements View.OnClickListener {
    /**
     * The listener currently registered with the host, kept so the next onCreateView can remove it
     * before adding a new one.
     */
    private FragmentHolder.OnActivityResultListener listener;
    /**
     * Built anew with each view and used from the worker thread that runs the lookup.
     */
    private ConnectionHelper connectionHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The host must be a FragmentHolder; every cast in this class depends on that.
        ActionBar actionBar = ((FragmentHolder) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // With a null parent, the custom view's root layout params are not taken from the action
        // bar.
        actionBar.setCustomView(inflater.inflate(R.layout.lowery_custom_action_bar, null));
        actionBar.setDisplayShowCustomEnabled(true);

        // The action bar gets an opaque white background, and the black SRC_IN filter below
        // recolours the overflow and up icons so they stay visible on it.
        actionBar.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
            setActionMenuButtonColor(getActivity(), filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // setStatusBarColor only takes effect once translucent status is cleared and the
            // window draws system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.lowery_color));
        }
        ((FragmentHolder) getActivity()).hideKeyboard();
        View rootView = inflater.inflate(R.layout.fragment_lw_homescreen, container, false);
        Button btnScan = (Button) rootView.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(this);
        // The listener is registered with the host because the scanner is started from the
        // activity, so its result reaches the activity and not this fragment. The view is rebuilt on
        // coming back to this screen, so the listener of the previous view is removed first.
        ((FragmentHolder) getActivity()).removeOnActivityResultListener(listener);
        listener = new FragmentHolder.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
                String contents = null;
                // Result code 200 carries the code directly as a string extra; any other code is
                // parsed as a zxing scan result.
                if (resultCode == 200) {
                    contents = intent.getStringExtra("ENTER_QR_CODE");
                } else {
                    com.google.zxing.integration.android.IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    // A cancelled scan gives null contents.
                    contents = scanResult.getContents();
                }
                // Null or empty contents end here without a lookup or any message.
                if(contents != null) {
                    if (contents.length() > 0) {
                        final String content = contents;
                        // The lookup is kept off the UI thread, and the final variable lets the
                        // Runnable capture the code.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                getEmployeeCompetenceList(content);
                            }
                        });
                        thread.start();
                    }
                }
            }
        };
        ((FragmentHolder) getActivity()).addOnActivityResultListener(listener);
        connectionHelper = new ConnectionHelper(getActivity());
        return rootView;

    }

    @Override
    public void onClick(View v) {
        // The scan is started from the activity, so the result lands in the activity's
        // onActivityResult, which forwards it to the listener above. It accepts QR formats only,
        // does not lock orientation, beeps on a read and uses LWQRCodeScan as its capture screen.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setCaptureActivity(LWQRCodeScan.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }


    /**
     * Runs on the worker thread; the toast and the navigation are posted back through
     * runOnUiThread. A null or empty result shows the toast. Otherwise the rows are passed on under
     * LWQRCodeOptionView.OPTIONS_LIST_KEY, the key that screen reads.
     */
    private void getEmployeeCompetenceList(String qrCode) {
        // The call receives a procedure name, an empty string and a name/value array pairing
        // "qrCode" with the scanned text.
        ArrayList<HashMap<String, String>> data = connectionHelper.getEmployeeCompetenceListOptions(
                "proc_EmployeeCompetenceList", "", new String[]{"qrCode", qrCode});
        if (data == null || data.size() ==0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.no_data_return_from_query), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            final Bundle bundle = new Bundle();
            bundle.putSerializable(LWQRCodeOptionView.OPTIONS_LIST_KEY, data);
            // Navigation is UI work, so it is posted back like the toast.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_LW_QRCODE_OPTION_VIEW, bundle);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private static void setActionMenuButtonColor(final Activity activity, final PorterDuffColorFilter filter) {

        // These are the content descriptions the appcompat action bar gives its overflow and up
        // buttons, which is how the search finds them.
        final String overflowDescription = activity.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description);
        final String homeButtonDescription = activity.getString(R.string.abc_action_bar_up_description);

        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final ArrayList<View> outViews = new ArrayList<View>();

                // Searching by content description needs API 14; the only caller runs at KITKAT or
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                }

                if (outViews.isEmpty()) {
                    return;
                }

                // Only the first match is tinted, and it must be an ImageView.
                final ImageView overflow = (ImageView) outViews.get(0);
                overflow.setColorFilter(filter);

                outViews.clear();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    decorView.findViewsWithText(outViews, homeButtonDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                }

                if (outViews.isEmpty()) {
                    return;
                }

                final ImageView home = (ImageView) outViews.get(0);
                home.setColorFilter(filter);
                // Removed only after both tints so a layout pass without the buttons does not end
                // the search early.
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static void removeOnGlobalLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listenerToRemove) {
        // Before JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listenerToRemove);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listenerToRemove);
        }
    }
}
