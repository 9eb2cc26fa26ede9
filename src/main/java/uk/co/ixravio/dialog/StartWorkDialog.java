/*
 * Asks the user to confirm starting work on an order and reports the outcome. The Done button runs
 * startWork, which hides the buttons, shows a progress bar and calls the i38_StartWork procedure
 * on a new thread with the order number and the stored login username. The result is posted back
 * through a Handler, whose runnable tells the OnStartedWorkListener whether the call returned a
 * result and then dismisses. Cancel just dismisses, and newInstance stores the order number in the
 * arguments that onCreateView reads.
 */
package uk.co.ixravio.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.widget.TextView;

public class StartWorkDialog extends DialogFragment {

    public static final String ARG_ORDER_NUMBER = "_orderNumber";
    private ConnectionHelper connectionHelper;
    /**
     * Created on the thread that builds the dialog, so the worker's posts run on that thread's
     * looper, which is the main thread when the dialog is built there.
     */
    private Handler handler = new Handler();
    /**
     * Blocks a second start from repeated taps; nothing sets it back to false, since the dialog is
     * dismissed once the call ends.
     */
    private boolean isRunning = false;
    private LinearLayout llButtons;
    private OnStartedWorkListener onStartedWorkListener;
    private String orderNumber;
    private ProgressBar pbLoading;
    private TextView tvMessage;

    public StartWorkDialog() {
    }

    private void startWork() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Back presses and outside taps are blocked, so the dialog stays open until the worker
        // posts its result.
        setCancelable(false);
        llButtons.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        new Thread(new Runnable() {

            public void run() {
                ArrayList params = new ArrayList();
                params.add(new Pair("OrderNumber", orderNumber));
                // The username is read from default shared preferences under "_LoginUsername";
                // null is sent if none is stored.
                params.add(new Pair("appuser", sp.getString("_LoginUsername", null)));
                // A non-null return counts as success; a null return takes the error branch, which
                // still reports to the listener and dismisses.
                if (connectionHelper.getProcedureCall("i38_StartWork", params) != null) {
                    handler.post(new Runnable() {

                        public void run() {
                            // A dialog the system replaced (rotation) is no longer added; the new
                            // one shows its buttons again.
                            if (!isAdded()) {
                                return;
                            }
                            if (onStartedWorkListener != null) {
                                onStartedWorkListener.onStartedWork(true);
                            }
                            // The app may be in the background, with its state already saved.
                            dismissAllowingStateLoss();
                        }
                    });
                } else {
                    // The failure is only logged; the listener gets false and the dialog closes as
                    // on success.
                    Log.e("CONNECTION_ERROR", "Could not notify of Start Work, continuing...");
                    handler.post(new Runnable() {

                        public void run() {
                            // A dialog the system replaced (rotation) is no longer added; the new
                            // one shows its buttons again.
                            if (!isAdded()) {
                                return;
                            }
                            if (onStartedWorkListener != null) {
                                onStartedWorkListener.onStartedWork(false);
                            }
                            // The app may be in the background, with its state already saved.
                            dismissAllowingStateLoss();
                        }
                    });
                }
            }
        }).start();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = layoutInflater.inflate(R.layout.dialog_start_work, viewGroup, false);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        llButtons = (LinearLayout) view.findViewById(R.id.llButtons);
        if (getArguments() != null) {
            orderNumber = getArguments().getString("_orderNumber");
        }
        connectionHelper = new ConnectionHelper(getActivity());
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startWork();
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Safe to dismiss this way only before startWork, because startWork hides these
                // buttons.
                dismiss();
            }
        });
        return view;
    }

    public void setOnStartedWorkListener(OnStartedWorkListener onStartedWorkListener) {
        this.onStartedWorkListener = onStartedWorkListener;
    }

    /**
     * The bundle key must match ARG_ORDER_NUMBER, which is read in onCreateView.
     */
    public static StartWorkDialog newInstance(String orderNumber) {
        StartWorkDialog dialog = new StartWorkDialog();
        // Style and arguments are set before the dialog is shown, so onCreateView finds the order
        // number.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MaterialDialogTheme);
        Bundle bundle = new Bundle();
        bundle.putString("_orderNumber", orderNumber);
        dialog.setArguments(bundle);
        return dialog;
    }


    public static abstract class OnStartedWorkListener
    {

        /**
         * started is true only when the start-work call returned a result.
         */
        public abstract void onStartedWork(boolean started);
    }

}
