/*
 * Shows four photo buttons for a report, each tagged with the key under which its photo's report
 * data is looked up. A click opens PhotoActivity with a photo type code and that key. On each
 * resume, any button whose key has a stored value gets a tick. Next checks that all four keys have
 * values before moving to the partial upgrade screen with the same report id, and otherwise shows
 * an error dialog. A button's tag is the one key shared by the click, the tick and the check, so
 * the three must stay in step.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * A fragment
 *
 */
public class CASSPCPPhotos extends Fragment {

    /**
     * Argument key for the report id; this fragment also uses it as the key when it passes the id
     * on to the next screen.
     */
    public static final String ARG_REPORT_ID = "_reportId";

    private Button btnOuterView;
    private Button btnShowingDucts;
    private Button btnShowingCables;
    private Button btnShowingAssemblies;

    /**
     * Stays 0 when no arguments are given, so every lookup and launch then uses report id 0.
     */
    private int reportId = 0;
    private DbContext dbContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_cass_pcp_photos, container, false);

        // Created before the listeners and before onResume, which reads from it through
        // restoreButtonStates.
        dbContext = new DbContext(getActivity());

        if(getArguments() != null) {
            reportId = getArguments().getInt(ARG_REPORT_ID);
        }

        btnOuterView = rootView.findViewById(R.id.btnOuterView);
        // The tag doubles as the report data key: the click handler passes it to PhotoActivity,
        // and getButtons hands the same button to the tick and validation loops.
        btnOuterView.setTag("PCP_PHOTOS_OUTER_VIEW");
        btnOuterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string literal is this button's photo type code; each of the four buttons
                // passes a different one.
                launchPhotoActivity("123", (String) v.getTag());
            }
        });

        btnShowingDucts = rootView.findViewById(R.id.btnShowingDucts);
        btnShowingDucts.setTag("PCP_PHOTOS_SHOWING_DUCTS");
        btnShowingDucts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("125", (String) v.getTag());
            }
        });

        btnShowingCables = rootView.findViewById(R.id.btnShowingCables);
        btnShowingCables.setTag("PCP_PHOTOS_SHOWING_CABLES");
        btnShowingCables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("127", (String) v.getTag());
            }
        });

        btnShowingAssemblies = rootView.findViewById(R.id.btnShowingAssemblies);
        btnShowingAssemblies.setTag("PCP_PHOTOS_SHOWING_ASSEMBLIES");
        btnShowingAssemblies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoActivity("124", (String) v.getTag());
            }
        });

        rootView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: if three photos are stored but the cables key has no value,
                // validateForm returns false and the error dialog is shown instead of navigating.
                if(validateForm()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_REPORT_ID, reportId);

                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PARTIAL_UPGRADE, bundle);
                } else {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_error_title))
                            .setMessage(getString(R.string.survey_error_validation))
                            .build().show(getChildFragmentManager(), "_ERRORDIALOG");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so ticks appear when the user comes back from PhotoActivity.
        restoreButtonStates();

        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_pcp_photos), null);
    }

    private void restoreButtonStates() {
        for (Button button : getButtons()) {
            ReportData dbValue = dbContext.getReportData(reportId, (String) button.getTag());

            // Only adds the tick; a button whose key has no value keeps whatever drawable it
            // already shows.
            if(dbValue != null) {
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
            }
        }
    }

    /**
     * Stops at the first button whose key has no stored value, so the form passes only when all
     * four keys are present.
     */
    private boolean validateForm() {
        for (Button button : getButtons()) {
            ReportData dbValue = dbContext.getReportData(reportId, (String) button.getTag());

            if(dbValue == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a new array on each call, in a fixed order; a new photo button has to be added here
     * to be ticked and validated.
     */
    private Button[] getButtons() {
        return new Button[] {btnOuterView, btnShowingDucts, btnShowingCables, btnShowingAssemblies};
    }

    /**
     * The report's order number goes as _jobNumber and reportId as _reportId. The button's tag
     * goes as _reportDbKey, which is the key this fragment later checks.
     */
    private void launchPhotoActivity(String photoType, String reportDbKey) {
        // The photo type comes straight from the click handler, and the auto-queue flag is true
        // for every launch from this screen.
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("_jobNumber", dbContext.getReportOrderNumber(reportId));
        intent.putExtra("_photoType", photoType);
        intent.putExtra("_autoQueue", true);
        intent.putExtra("_reportId", reportId);
        intent.putExtra("_reportDbKey", reportDbKey);
        intent.putExtra("_jobClient", "-1");

        startActivity(intent);
    }
}
