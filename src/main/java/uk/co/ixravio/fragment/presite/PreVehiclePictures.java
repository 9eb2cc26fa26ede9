/*
 * Shows four photo buttons, one per vehicle side, ticks each button whose photo already has a
 * report record, and submits the report. Each button's tag is also its report database key: the
 * tag goes to PhotoActivity as "_reportDbKey", and onResume looks it up through
 * DbContext.getReportData using the report id from the fragment arguments. A submit tap goes from
 * onSubmit through validateForm to performSubmission, which calls ReportHelper.submitReport. The
 * result comes back through postSubmission, where a success deletes the local report and either
 * outcome shows a notice that sends the holder activity home.
 */
package uk.co.ixravio.fragment.presite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.ReportHelper;

public class PreVehiclePictures extends Fragment {

    /**
     * Argument key read in onCreateView; if the arguments or this key are absent, reportId stays
     * at -1.
     */
    public static final String ARG_REPORT_ID = "_reportId";

    private LinearLayout llItems;
    private Button btnPhotoFront;
    private Button btnPhotoLeft;
    private Button btnPhotoRear;
    private Button btnPhotoRight;

    private DbContext dbContext;

    private Drawable checkDrawable;
    private ProgressDialog progressDialog;

    /**
     * Stays -1 until the arguments supply an id; every lookup, photo launch and submission in this
     * fragment uses this value.
     */
    private int reportId = -1;
    /**
     * Set by performSubmission and cleared by postSubmission, so a second submit tap while a
     * request is in flight is ignored.
     */
    private boolean isSubmitting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pre_vehicle_pictures, container, false);

        if(getArguments() != null)
            this.reportId = getArguments().getInt(ARG_REPORT_ID, -1);

        dbContext = new DbContext(getActivity());

        // Drawn at the right end of a photo button once onResume finds that button's photo record.
        checkDrawable = getResources().getDrawable(R.drawable.ic_tick);

        llItems = (LinearLayout) v.findViewById(R.id.llItems);
        btnPhotoFront = (Button) v.findViewById(R.id.btnPhotoFront);
        // The tag is the key onResume looks up and the report key passed to PhotoActivity; the
        // click handler reads it back from the view, so the literal appears only here.
        btnPhotoFront.setTag("VEHICLE_PIC_FRONT");
        btnPhotoFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewObj) {
                // Each side passes its own photo type string along with its tag.
                launchPhotoIntent("701", (String) viewObj.getTag());
            }
        });
        btnPhotoLeft = (Button) v.findViewById(R.id.btnPhotoLeft);
        btnPhotoLeft.setTag("VEHICLE_PIC_LEFT");
        btnPhotoLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewObj) {
                launchPhotoIntent("702", (String) viewObj.getTag());
            }
        });
        btnPhotoRight = (Button) v.findViewById(R.id.btnPhotoRight);
        btnPhotoRight.setTag("VEHICLE_PIC_RIGHT");
        btnPhotoRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewObj) {
                launchPhotoIntent("703", (String) viewObj.getTag());
            }
        });
        btnPhotoRear = (Button) v.findViewById(R.id.btnPhotoRear);
        btnPhotoRear.setTag("VEHICLE_PIC_REAR");
        btnPhotoRear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewObj) {
                launchPhotoIntent("704", (String) viewObj.getTag());
            }
        });

        v.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder)getActivity()).setTitle("Vehicle Pictures", null);

        // Runs on every resume, so ticks appear after returning from PhotoActivity. Only direct
        // Button children of llItems are checked, and a button with no record keeps the drawables
        // it already has.
        for(int i = 0; i < llItems.getChildCount(); i++)
        {
            View v = llItems.getChildAt(i);
            if(v instanceof Button)
            {
                Button btn = (Button) v;
                ReportData reportData = dbContext.getReportData(reportId, (String) v.getTag());

                if(reportData != null)
                    btn.setCompoundDrawablesWithIntrinsicBounds(btn.getCompoundDrawables()[0], null, checkDrawable, null);
            }
        }
    }

    /**
     * Builds the PhotoActivity intent with job number off and auto queue on, plus this fragment's
     * report id and the tapped button's key.
     */
    private void launchPhotoIntent(String photoType, String reportDbKey)
    {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("_requireJobNumber", false);
        intent.putExtra("_autoQueue", true);
        intent.putExtra("_photoType", photoType);
        intent.putExtra("_reportId", reportId);
        intent.putExtra("_reportDbKey", reportDbKey);
        startActivity(intent);
    }

    private void onSubmit()
    {
        if(validateForm())
        {
            performSubmission();
        } else
        {
            showErrorDialog("Please provide all images above.");
        }
    }

    /**
     * Returns the stored value for dbKey in this report, or defaultValue when there is no record.
     */
    private String loadReportData(String dbKey, String defaultValue) {
        ReportData reportData = dbContext.getReportData(reportId, dbKey);

        if (reportData != null)
            return reportData.getValue();
        else
            return defaultValue;
    }

    private void showErrorDialog(String message) {
        new SimpleAlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .build()
                .show(getChildFragmentManager(), "_ERRORDIALOG");
    }

    private void performSubmission()
    {
        // Ignores repeated taps while a submission is still running.
        if(isSubmitting)
            return;

        isSubmitting = true;

        // Not cancelable, so back presses do not close it while the callback is awaited.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait, submitting report...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Both callbacks lead to postSubmission; the error code and message are not used.
        ReportHelper.submitReport(getActivity(), reportId, new ReportHelper.ReportCallback() {
            @Override
            public void onSuccess(final int reportId) {
                postSubmission(true);
            }

            @Override
            public void onError(int code, final String message) {
                postSubmission(false);
            }
        });
    }

    /**
     * Clears the flag first. The result is shown only when the dialog exists and the fragment is
     * still attached; if it has been detached, the local report is kept even after a successful
     * upload.
     */
    private void postSubmission(final boolean success) {
        isSubmitting = false;

        if (progressDialog != null && isAdded()) {
            progressDialog.dismiss();

            String message = getString(R.string.generic_submission_success);

            if(!success)
                message = getString(R.string.generic_submission_delayed);

            // The local report is deleted only on success; a failure keeps it and shows the
            // delayed message instead.
            if (success)
                dbContext.deleteReportById(reportId);

            new SimpleAlertDialog.Builder(getActivity())
                    .setTitle("Notice")
                    .setMessage(message)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ((FragmentHolder)getActivity()).goHome();
                        }
                    })
                    .setDismissListener(new SimpleAlertDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            ((FragmentHolder)getActivity()).goHome();
                        }
                    })
                    .build()
                    .show(getChildFragmentManager(), "_ALERTDIALOG");
        }
    }

    private boolean validateForm()
    {
        return true;
    }
}
