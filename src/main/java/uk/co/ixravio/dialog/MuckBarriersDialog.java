/*
 * Shows a form for recording muck barriers against a job and hands the result to a listener as an
 * upload queue item; the dialog does not send anything itself. It loads the barrier types from the
 * server into a spinner and reads a comment and two counts. onCreateView binds the views, reads
 * the job number from the arguments, and starts a background fetch that keeps the form hidden
 * behind a progress bar until the types arrive. Submitting checks the counts and shows an error
 * alert on bad input. Otherwise it builds the item, passes it to the listener and closes the
 * dialog.
 */
package uk.co.ixravio.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.adapter.ServerOptionAdapter;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.data.network.Uploadable;

public class MuckBarriersDialog extends DialogFragment {
    
    private LinearLayout llContent;
    private ProgressBar pbLoading;
    private Spinner spnType;
    private EditText etComments, etNumGrabs, etNumBarriers;
    private Button btnSubmit;
    
    private View v;
    
    /**
     * Set through setListener before the dialog is shown. When it is null, a valid submission is
     * still built and then dropped as the dialog closes.
     */
    private OnMuckBarriersSubmittedListener listener;
    
    public static final String ARG_JOB_NUMBER = "_jobId";
    /**
     * Stays null when no arguments were given, and is then set and posted as the job id unchanged.
     */
    private String jobNumber = null;
    
    private ConnectionHelper connectionHelper;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Must run before the view is added to the window, because a window feature can't be
        // requested after that; it removes the default title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        v = inflater.inflate(R.layout.dialog_muck_barriers, container, false);
        
        connectionHelper = new ConnectionHelper(getActivity());
    
    
        if (getArguments() != null) {
            jobNumber = getArguments().getString(ARG_JOB_NUMBER);
        }
        
        llContent = (LinearLayout) v.findViewById(R.id.llContent);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        
        spnType = (Spinner) v.findViewById(R.id.spnMuckBarrier);
        etComments = (EditText) v.findViewById(R.id.etComments);
        etNumGrabs = (EditText) v.findViewById(R.id.etNumGrabs);
        etNumBarriers = (EditText) v.findViewById(R.id.etNumBarriers);
        
        
        btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        
        
        
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });
        
        // Started on every view creation, so a recreated dialog fetches the types again.
        new GetBarrierTypes().execute();
        
        return v;
    }
    
    /**
     * Checks both counts, then packs the form into an UploadQueueItem for the listener.
     */
    private void onSubmit() {
        // Get values
        int gotbarriers = -1;
        // The message starts set for the grabs field and is cleared only when grabs parses, while
        // a failed barriers parse overwrites it. So grabs "abc" with barriers "3" reports grabs,
        // grabs "4" with barriers "x" reports barriers, and when both fail the barriers message is
        // shown.
        String msgError = "Please enter a valid number for Number of Grabs";

        int gotgrabs;
        try {
            gotgrabs = Integer.parseInt(etNumGrabs.getText().toString());
            msgError = null;
        } catch (Exception e) {
            gotgrabs = -1;
        }
    
        try {
            gotbarriers = Integer.parseInt(etNumBarriers.getText().toString());
        } catch (Exception e) {
            msgError = "Please enter a valid number for Number of Barriers";
        }
    
        // Any error returns early and leaves the form open so the user can correct the fields.
        if (msgError != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
                builder.setTitle("Error");
                builder.setMessage(msgError);

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
  
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            
                return;
        }
        
        // The cast holds because the spinner's adapter is the ServerOptionAdapter filled by
        // GetBarrierTypes. The option's value, not its displayed text, is what gets posted.
        ServerOption barrierType = (ServerOption) spnType.getSelectedItem();
    
    
        // Set up upload queue item and listener
        UploadQueueItem item = new UploadQueueItem("uploadMuckBarriers.aspx");
        // The job number is set on the item and also posted as the jobId field.
        item.setJobNumber(jobNumber);
        
        ArrayList<Uploadable> items = new ArrayList<>();
    
        items.add(new Postdata("jobId", jobNumber));
        items.add(new Postdata("mbType", barrierType.getValue()));
        items.add(new Postdata("comment", etComments.getText().toString()));
        // Counts are posted as decimal strings, so 4 becomes "4".
        items.add(new Postdata("noGrabs", "" + gotgrabs));
        items.add(new Postdata("noBarriers",  "" + gotbarriers));
        
        
        
        
    
        item.setItems(items);
    
        if (listener != null) {
            listener.onSubmit(item);
        }
        
        // Closes only after the listener has received the item.
        dismiss();
    }
    
    /**
     * Loads the barrier types off the main thread. The adapter is built in doInBackground and
     * attached to the spinner in onPostExecute, which runs on the main thread.
     */
    private class GetBarrierTypes extends AsyncTask<Void, Void, Void> {

        ServerOptionAdapter adapter = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Passes the procedure name, a default string and no postdata to getOptions, and wraps
            // the returned options for the spinner.
            adapter = new ServerOptionAdapter(
                    getActivity(),
                    connectionHelper.getOptions("i2_proc_MuckBarrierTypes", "-1|Unable to retrieve", null)
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        
            spnType.setAdapter(adapter);
        
            llContent.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
    
    public void setListener(OnMuckBarriersSubmittedListener listener) {
        this.listener = listener;
    }
    
    /**
     * Callback that receives the finished UploadQueueItem; the dialog does nothing further with
     * it.
     */
    public static abstract class OnMuckBarriersSubmittedListener {
        public abstract void onSubmit(UploadQueueItem item);
    }

}
