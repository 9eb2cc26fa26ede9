/*
 * Shows a disclaimer screen whose switch must be on before the vehicle inspection report is
 * uploaded. onCreateView reads the report id and the stored inspection type, and the next button
 * either shows a confirmation prompt or calls doSubmit. doSubmit shows a blocking spinner, picks
 * the server page from the inspection type, saves the report, deletes the photo keys and hands the
 * upload to ReportHelper. Both callback outcomes reach showSuccessFailureMessage, which deletes
 * the checklist keys, dismisses the spinner and, once the user taps OK, calls the holder's
 * popBackStack with a name chosen by the inspection type.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.ReportHelper;

public class CASSVehicleDisclaimer extends Fragment {
    private ProgressDialog progressDialog;
    private ConnectionHelper connectionHelper;
    private SwitchCompat switchCompat;
    private DbContext dbContext;

    /**
     * Stays -1 when the fragment has no arguments or the key is absent, because getInt is given -1
     * as its default.
     */
    private int reportID = -1;
    private int preScreenType = -1;

    /**
     * Deleted from this report's data in showSuccessFailureMessage, which runs after either upload
     * outcome, so these keys are cleared whether or not the upload worked.
     */
    String[] removeReportDataKey = {
            "vehicleInspectionTypeID", "checkQ1Answer", "checkQ1Comments", "checkQ2Answer",
            "checkQ2Comments", "checkQ3Answer", "checkQ3Comments", "checkQ4Answer",
            "checkQ4Comments", "checkQ5Answer", "checkQ5Comments", "checkQ6Answer", "checkQ6Comments",
            "checkQ7Answer", "checkQ7Comments", "checkQ8Answer", "checkQ8Comments",
            "checkQ9Answer", "checkQ9Comments", "checkQ10Answer", "checkQ10Comments", "checkQ11Answer", "checkQ11Comments", "checkComments",
            "updateScript",
            "TrailerID"
    };
    /**
     * Deleted before the upload starts; the list includes the tags that the tyre/lights screen and
     * the overview screen store their photos under.
     */
    String[] removeUnusedReportDataKey = {
            "flt", "frt", "rlt", "rrt", "fl", "rl", "front", "left", "right", "rear", "interio", "rearInterio",
            "front_photo", "left_photo", "right_photo", "rear_photo"
    };

    /**
     * Compared only as a string: "3" selects the trailer upload page in doSubmit, and "2" selects
     * the condition-check back-stack name after upload.
     */
    private String inspectionType = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        connectionHelper = new ConnectionHelper(getActivity());

        dbContext = new DbContext(getActivity());

        View view = inflater.inflate(R.layout.fragment_layout_vehicle_desclaimer, container, false);
        switchCompat = (SwitchCompat) view.findViewById(R.id.swSwitch);

        if (getArguments() != null) {
            reportID = getArguments().getInt("_reportId", -1);
            preScreenType = getArguments().getInt("_screen_type", -1);
            // The value read here drives both the server page choice and the back-stack target
            // later on.
            ReportData reportData = dbContext.getReportData(reportID, "vehicleInspectionTypeID");
            inspectionType = reportData.getValue();
        }

        //region : Button to navigate to next page
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload starts only with the switch on; otherwise the dialog below only
                // dismisses itself and nothing is stored.
                if (switchCompat.isChecked())
                    doSubmit();
                else// show message
                {
                    new AlertDialog.Builder(CASSVehicleDisclaimer.this.getActivity())
                            .setTitle("Confirmation needed")
                            .setMessage("Please confirm below terms and conditions before submitting the audit")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
        //endregion

        return view;
    }


    private void doSubmit() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait, uploading report...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Report report = dbContext.getReport(reportID);
        // Type "3" also stores an updateScript entry naming the trailer page; that key is in
        // removeReportDataKey, so it is deleted again once the upload callback fires.
        if ("3".equals(inspectionType)) {
            ReportData reportData = new ReportData(reportID, "updateScript", "uploadVehicleTrailerInspectionSurvey.aspx");
            dbContext.insertReportData(reportData);
            report.setServerPage("uploadVehicleTrailerInspectionSurvey.aspx");
        } else {

            report.setServerPage("uploadVehicleInspectionSurvey.aspx");
        }

        // ReportHelper receives only the report id, not this Report object, so the chosen server
        // page is stored through insertReport before the submit call.
        dbContext.insertReport(report);
        for (String s : removeUnusedReportDataKey) {
            dbContext.deleteReportData(reportID, s);
        }
        ReportHelper.submitReport(getActivity(), reportID, new ReportHelper.ReportCallback() {
            @Override
            public void onSuccess(int reportID) {
                showSuccessFailureMessage(true);
            }

            @Override
            public void onError(int reportID, String message) {
                showSuccessFailureMessage(false);

            }
        });
    }

    //region: Showing message for the status of upload
    private void showSuccessFailureMessage(boolean success) {
        // Runs on success and on error alike, so the checklist answers and inspection type are
        // removed in both cases.
        for (String s : removeReportDataKey) {
            dbContext.deleteReportData(reportID, s);
        }
        progressDialog.dismiss();
        String message = getString(R.string.generic_submission_success);

        // A failed upload is reported with the delayed-submission text rather than an error.
        if (!success)
            message = getString(R.string.generic_submission_delayed);

        new SimpleAlertDialog.Builder(getActivity())
                .setTitle("Notice")
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Any type other than "2", including the default "0", returns to the
                        // vehicle inspection entry.
                        if ("2".equals(inspectionType))
                            ((FragmentHolder) getActivity()).popBackStack("CASS_Vehicle_condition_check");
                        else
                            ((FragmentHolder) getActivity()).popBackStack("CASS_Vehicle_inspection");
                    }
                })
                .build().show(getChildFragmentManager(), "_ALERT_DIALOG");


    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle("Disclaimer", null);
    }
}
