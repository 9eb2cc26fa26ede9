/*
 * Shows one job's photo buttons and uploads the photo each capture returns. Each button starts
 * PhotoActivity with the job number and a filter code. onActivityResult wraps the returned photo
 * in an UploadQueueItem and passes it to sendQueueItem. sendQueueItem either reports a debug
 * success, queues the item in the database when offline, or sends it on a background thread,
 * queuing it on failure and posting the result back through the UI-thread handler. After each
 * photo upload, runAfterSubmission may open a follow-up dialog, whose own submission goes through
 * the same path, or navigate to the measure-up screen.
 */
package uk.co.ixravio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.dialog.MuckBarriersDialog;
import uk.co.ixravio.dialog.SiteClearDialog;
import uk.co.ixravio.dialog.SubmissionDialog;
import uk.co.ixravio.widget.TextView;

public class JobSheet extends Fragment {

    private DbContext dbc;
    private ConnectionHelper connectionHelper;

    /**
     * Created on the UI thread in onCreateView, so runnables posted from the upload thread run on
     * the UI thread.
     */
    private Handler handler;
    private View v;
    private Button btnRiskAssessment, btnBefore, btnDuring, btnAfter, btnMeasureUp;
    private TextView tvJobNumber;

    public static final String ARG_JOB_NUMBER = "_jobNumber";
    /**
     * Taken from the fragment arguments. If that argument is missing, the default is kept.
     */
    private String jobNumber = "";
    /**
     * The SubmissionDialog currently shown. showSubmissionDialog replaces it, and it is dismissed
     * once an upload finishes.
     */
    private SubmissionDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        handler = new Handler();

        v = inflater.inflate(R.layout.fragment_job_sheet, container, false);

        connectionHelper = new ConnectionHelper(getActivity());
        dbc = new DbContext(getActivity());

        // Check we have the necessary arguments (a job number)
        if (getArguments() != null && getArguments().containsKey(ARG_JOB_NUMBER)) {
            jobNumber = getArguments().getString(ARG_JOB_NUMBER);
        }

        tvJobNumber = (TextView) v.findViewById(R.id.tvJobNumber);
        tvJobNumber.setText(getString(R.string.jobdetails_jobnumber, jobNumber));

        // Shared by four buttons, this listener maps the tapped button's id to a filter string "1"
        // to "4", which is sent as the _filter extra.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the photo activity with relevant filter
                Intent i = new Intent(getActivity(), PhotoActivity.class);
                // PhotoActivity's result is read back in onActivityResult using these same extra
                // keys.
                i.putExtra("_jobNumber", jobNumber);
                i.putExtra("_jobClient", "");

                // Add the specific filter
                String filter = null;
                switch (view.getId()) {
                    case R.id.btnRiskAssessment:
                        filter = "1";
                        break;
                    case R.id.btnBefore:
                        filter = "2";
                        break;
                    case R.id.btnDuring:
                        filter = "3";
                        break;
                    case R.id.btnAfter:
                        filter = "4";
                        break;
                    case R.id.btnMeasureUp:
                        filter = "5";
                        break;
                }

                // A button id that matches no case sends no _filter extra at all.
                if (filter != null) {
                    i.putExtra("_filter", filter);
                }

                // onActivityResult checks this request code to pick out the photo result.
                startActivityForResult(i, FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY);
            }
        };

        btnRiskAssessment = (Button) v.findViewById(R.id.btnRiskAssessment);
        btnRiskAssessment.setOnClickListener(listener);

        btnBefore = (Button) v.findViewById(R.id.btnBefore);
        btnBefore.setOnClickListener(listener);
        btnDuring = (Button) v.findViewById(R.id.btnDuring);
        btnDuring.setOnClickListener(listener);
        btnAfter = (Button) v.findViewById(R.id.btnAfter);
        btnAfter.setOnClickListener(listener);

        btnMeasureUp = (Button) v.findViewById(R.id.btnMeasureUp);
        // The measure-up button has its own listener: the same extras plus _returnId 1. When that
        // value comes back in the result, runAfterSubmission opens the measure-up screen after the
        // upload.
        btnMeasureUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PhotoActivity.class);
                i.putExtra("_jobNumber", jobNumber);
                i.putExtra("_jobClient", "");
                i.putExtra("_filter", "5");
                i.putExtra("_returnId", 1);
                startActivityForResult(i, FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY);
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On returning from the PhotoActivity, the activity puts the
        // photo details into the intent extras to be uploaded.
        if (requestCode == FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            final UploadQueueItem item = new UploadQueueItem("");

            String imageUri = data.getStringExtra("_imageUri");
            final String photoType = data.getStringExtra("_photoType");
            String client = data.getStringExtra("_jobClient");
            String jobNumber = data.getStringExtra("_jobNumber");
            String comment = data.getStringExtra("_comment");
            // The default -1 applies when no _returnId comes back, and it causes no navigation.
            final int returnId = data.getIntExtra("_returnId", -1);

            // The current time in epoch milliseconds.
            item.setDateAdded(System.currentTimeMillis());

            // If no jobNumber was returned, use the current job number instead
            if (jobNumber == null) {
                jobNumber = this.jobNumber;
            }
            // Set after the fallback, so the queue item and its photo carry the same job number.
            item.setJobNumber(jobNumber);

            // Each queue item holds one Postphoto built from the returned extras.
            Postphoto photo = new Postphoto(imageUri, client, jobNumber, photoType, comment);
            item.addItem(photo);

            sendQueueItem(item, new SubmissionDialog.OnUploadListener() {
                @Override
                public void onUploadComplete(boolean success) {
                    // The "delayed" message is the default and is replaced only on success. The
                    // toast and the follow-up steps run whether the photo was sent or queued.
                    String message = getString(R.string.generic_submission_delayed);
                    if (success) {
                        message = getString(R.string.generic_submission_success);
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    runAfterSubmission(photoType, returnId);
                }
            });
        }
    }

    /**
     * Photo type "402" opens the muck-barriers dialog and "2" opens the site-clear dialog. A
     * returnId of 1 navigates to measure-up using this fragment's job number, not the one returned
     * by PhotoActivity.
     */
    private void runAfterSubmission(String photoType, int returnId) {
        if (photoType.equals("402")) {
            showMuckBarriersDialog();
        }

        if (photoType.equals("2")) {
            showSiteClearDialog();
        }

        if (returnId == 1) {
            Bundle args = new Bundle();
            args.putString("_jobNumber", jobNumber);
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_MEASURE_UP, args);
        }
    }

    private void showSiteClearDialog() {
        Bundle args = new Bundle();
        // The dialog receives the job number under the "_jobId" key.
        args.putString("_jobId", jobNumber);
        SiteClearDialog dialog = new SiteClearDialog();
        dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        dialog.setArguments(args);
        // Not cancelable, so the dialog can only be closed through its own controls.
        dialog.setCancelable(false);
        dialog.setOnSubmitListener(new SiteClearDialog.OnSubmitListener() {
            @Override
            public void onSubmit(UploadQueueItem queueItem) {
                // The dialog's item goes through the same send-or-queue path, but with no further
                // follow-up steps.
                sendQueueItem(queueItem, new SubmissionDialog.OnUploadListener() {
                    @Override
                    public void onUploadComplete(boolean success) {
                        String message = (success ? "Successfully uploaded submission." : "Could not reach the network, your submission will be uploaded at the next available opportunity.");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // Shown through the child fragment manager, which ties the dialog to this fragment.
        dialog.show(getChildFragmentManager(), "_SITECLEARDIALOG");
    }

    private void showMuckBarriersDialog() {
        Bundle args = new Bundle();
        args.putString("_jobId", jobNumber);
        MuckBarriersDialog dialog = new MuckBarriersDialog();
        dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setListener(new MuckBarriersDialog.OnMuckBarriersSubmittedListener() {
            @Override
            public void onSubmit(UploadQueueItem queueItem) {
                sendQueueItem(queueItem, new SubmissionDialog.OnUploadListener() {
                    @Override
                    public void onUploadComplete(boolean success) {
                        String message = (success ? "Successfully uploaded submission." : "Could not reach the network, your submission will be uploaded at the next available opportunity.");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        dialog.show(getChildFragmentManager(), "_MUCKBARRIERDIALOG");
    }

    /**
     * Handle the sending of a queueItem to the ConnectionHelper.
     * If the upload fails, we add it to the upload queue to be
     * attempted on next sync.
     * @param queueItem The item to add to the syncQueue
     */
    private void sendQueueItem(final UploadQueueItem queueItem, final SubmissionDialog.OnUploadListener listener) {

        // The debug page only reports success; nothing is sent or queued.
        if (queueItem.getServerPage().equals("_DEBUG")) {
            // The listener is still told true, so the caller's toast and follow-up steps run as
            // normal.
            if (listener != null) {
                listener.onUploadComplete(true);
            }
            return;
        }

        // If no network is available, add the photo to the syncQueue instead
        if (!ConnectionHelper.isNetworkAvailable(getActivity())) {
            // The item is queued right away and the listener is told false; no progress dialog is
            // shown.
            dbc.addUploadQueue(queueItem);
            if (listener != null) {
                listener.onUploadComplete(false);
            }
        } else {
            // The show is posted to the handler before the thread starts. The message queue runs
            // in order, so dialog is set before the result runnable calls dismissSubmissionDialog.
            showSubmissionDialog();

            // The network send runs on its own thread, off the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        result = connectionHelper.sendQueueItem(queueItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the attempt failed, add the  photo to the syncQueue
                    // to be attempted later
                    if (!result) {
                        dbc.addUploadQueue(queueItem);
                    }

                    // A final copy is needed because result is reassigned, and the posted runnable
                    // can only capture final locals.
                    final boolean successClone = result;

                    // Handler to post results check to the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the user has left this screen, the result (sent or queued) has
                            // nothing left to show it on.
                            if (!isAdded()) {
                                return;
                            }
                            // If there is a listener, return the upload result
                            if (listener != null) {
                                listener.onUploadComplete(successClone);
                            }

                            dismissSubmissionDialog();
                        }
                    });
                }
            });

            thread.start();
        }
    }

    //SubmissionDialog
    private void showSubmissionDialog() {
        // Post a runnable to the handler to ensure any current dialogs
        // are dismissed
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is dismissed first. Any exception from that is
                // printed instead of thrown, so the new dialog is still shown.
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Stored in the field so dismissSubmissionDialog closes this instance.
                dialog = SubmissionDialog.newInstance(null);
                dialog.show(getChildFragmentManager(), "_SUBMISSIONDIALOG");
            }
        });
    }

    private void dismissSubmissionDialog() {
        // This relies on showSubmissionDialog's posted runnable having run earlier in the same
        // queue.
        dialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; jobNumber is read from the arguments again when the
        // fragment is recreated.
        super.onSaveInstanceState(outState);
    }
}
