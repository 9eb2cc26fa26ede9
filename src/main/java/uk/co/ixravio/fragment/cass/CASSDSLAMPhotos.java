/*
 * Shows the four photo buttons of a report's DSLAM photo step and lets the user continue only once
 * each of them has a stored photo entry. Each button's tag is its report-data key. Tapping a
 * button opens PhotoActivity with a photo-type code and that key. On resume, and when Next is
 * pressed, the same keys are looked up for reportId through getButtons. Next passes the report id
 * on to the PCP photos screen; if any key is still missing, it shows an error dialog instead.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

public class CASSDSLAMPhotos extends Fragment {

    // Constants ===================================================================================
    public static final String ARG_REPORT_ID = "_reportId";

    // Views =======================================================================================
    private Button btnInstalledCable;
    private Button btnPCPAreaView;
    private Button btnDuctSeals;
    private Button btnInnerView;

    // Data Objects ================================================================================
    private DbContext context;

    // Int variables ===============================================================================
    private int reportId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_cass_dslam_photos, container, false);

        // Initialise objects ======================================================================
        context = new DbContext(getActivity());

        // Process arguments =======================================================================
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so reportId stays 0 both without
            // arguments and without this entry.
            reportId = getArguments().getInt(CASSDSLAMPhotos.ARG_REPORT_ID);
        }

        // Bind views ==============================================================================
        btnInstalledCable = (Button) rootView.findViewById(R.id.btnInstalledCable);
        // The tag is the single source of the report-data key: restoreButtonStates and
        // validateForm look it up, and launchPhotoActivity sends it as _reportDbKey.
        btnInstalledCable.setTag("DSLAM_PHOTO_INSTALLED_CABLE");
        btnInstalledCable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the key back from v.getTag() means the click handler and the lookups
                // cannot disagree about which key a button uses.
                launchPhotoActivity("127", (String) v.getTag());
            }
        });
        btnPCPAreaView = (Button) rootView.findViewById(R.id.btnPCPAreaView);
        btnPCPAreaView.setTag("DSLAM_PHOTO_PCP_AREA");
        btnPCPAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("130", (String) v.getTag());
            }
        });
        btnDuctSeals = (Button) rootView.findViewById(R.id.btnDuctSeals);
        btnDuctSeals.setTag("DSLAM_PHOTO_DUCT_SEALS");
        btnDuctSeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("131", (String) v.getTag());
            }
        });
        btnInnerView = (Button) rootView.findViewById(R.id.btnInnerView);
        btnInnerView.setTag("DSLAM_PHOTO_INNER_VIEW");
        btnInnerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("132", (String) v.getTag());
            }
        });
        View btnNext = rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    Bundle args = new Bundle();
                    // The literal matches ARG_REPORT_ID, so the report id keeps the same argument
                    // key on the next screen.
                    args.putInt("_reportId", reportId);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_PHOTOS, args);
                } else {
                    SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_error_title))
                            .setMessage(getString(R.string.survey_error_validation))
                            .build();
                    dialog.show(getChildFragmentManager(), "_ERRORDIALOG");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this in onResume rather than onCreateView makes a photo saved in PhotoActivity
        // show its tick as soon as the user returns.
        restoreButtonStates();
        ((FragmentHolder) getActivity()).setTitle(getString(R.string.survey_dslam_photos), null);
    }

    private void restoreButtonStates() {
        Button[] buttons = getButtons();
        for (Button button : buttons) {
            // A non-null ReportData for the button's key counts as a completed photo; the tick is
            // only ever added here, never removed.
            ReportData value = context.getReportData(reportId, (String) button.getTag());
            if (value != null) {
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
            }
        }
    }

    private boolean validateForm() {
        Button[] buttons = getButtons();
        for (Button button : buttons) {
            ReportData value = context.getReportData(reportId, (String) button.getTag());
            if (value == null) {
                // Stops at the first missing key; for example, if only DSLAM_PHOTO_DUCT_SEALS is
                // absent, this returns false at the third button.
                return false;
            }
        }
        return true;
    }

    private Button[] getButtons() {
        // This array decides which buttons are ticked and which block Next; a button left out of
        // it is never checked.
        return new Button[]{
                btnInstalledCable,
                btnPCPAreaView,
                btnDuctSeals,
                btnInnerView
        };
    }

    /**
     * photoType is the code sent as _photoType, and reportDbKey is the report-data key this photo
     * is recorded under.
     */
    private void launchPhotoActivity(String photoType, String reportDbKey) {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        // The photo is filed under the report's order number, like the survey's camera actions.
        intent.putExtra("_jobNumber", context.getReportOrderNumber(reportId));
        intent.putExtra("_photoType", photoType);
        intent.putExtra("_autoQueue", true);
        intent.putExtra("_reportId", reportId);
        intent.putExtra("_reportDbKey", reportDbKey);
        intent.putExtra("_jobClient", "-1");
        startActivity(intent);
    }
}
