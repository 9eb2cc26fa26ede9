/*
 * Records, as report data under fixed keys, whether a partial upgrade applies to a report, its
 * amount and free-text notes. The switch writes PartialUpgrade as "1" or "0" and shows or hides
 * the upgrade area as soon as it changes. The amount is picked on the generic select list screen
 * under PartialUpgradeAmount, and the notes are saved on each pause. onResume reads these keys
 * back into the views, and Next moves on to the complete survey screen only when an upgrade that
 * is switched on also has an amount.
 */
package uk.co.ixravio.fragment.cass;

import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * A fragment
 *
 */
public class CASSPartialUpgrade extends Fragment {

    public static final String ARG_REPORT_ID = "_reportId";

    private SwitchCompat swUpgrade;
    private Button btnUpgradeAmount;
    private EditText etUpgradeNotes;
    private LinearLayout llUpgradeArea;

    /**
     * Stays 0 when no arguments are given.
     */
    private int reportId = 0;
    private DbContext dbContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_cass_partial_upgrade, container, false);

        swUpgrade = rootView.findViewById(R.id.swUpgrade);
        btnUpgradeAmount = rootView.findViewById(R.id.btnUpgradeAmount);
        etUpgradeNotes = rootView.findViewById(R.id.etUpgradeNotes);
        llUpgradeArea = rootView.findViewById(R.id.llUpgradeArea);

        if(getArguments() != null) {
            reportId = getArguments().getInt(ARG_REPORT_ID);
        }

        dbContext = new DbContext(getActivity());

        swUpgrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On API 19 and later, animates the upgrade area appearing or disappearing within
                // the switch's grandparent view; older versions change visibility without
                // animation.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) buttonView.getParent().getParent());
                }

                String saveValue = "";

                if(isChecked) {
                    llUpgradeArea.setVisibility(View.VISIBLE);
                    saveValue = "1";
                } else {
                    llUpgradeArea.setVisibility(View.GONE);
                    saveValue = "0";
                }

                // Saved on every change, so the stored flag follows the switch without waiting for
                // onPause.
                ReportData rd = new ReportData(reportId, "PartialUpgrade", saveValue);
                dbContext.insertReportData(rd);
            }
        });

        btnUpgradeAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectPartialUpgradeAmounts", "UpgradeAmountID", "UpgradeAmount", "PartialUpgradeAmount");
            }
        });

        rootView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateForm()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_REPORT_ID, reportId);

                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_COMPLETE_SURVEY, bundle);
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

        restoreStates();

        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_partial_upgrade), null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps typed notes when the screen is left; an empty box is saved as an
        // empty string.
        saveStates();
    }

    /**
     * Example: PartialUpgrade "1" with no PartialUpgradeAmount gives false, while "0" or a missing
     * flag gives true whatever the amount.
     */
    private boolean validateForm() {
        //Validation fails if upgrade switch is on and upgrade amount is not set
        return !(readDatabaseValue("PartialUpgrade", "0").equals("1")
                && readDatabaseValue("PartialUpgradeAmount", null) == null);
    }

    private void saveStates() {
        ReportData rd = new ReportData(reportId, "PartialUpgradeNotes", etUpgradeNotes.getText().toString());
        dbContext.insertReportData(rd);
    }

    private void restoreStates() {
        // A missing flag counts as "0". setChecked runs the listener only when the switch's state
        // actually changes, and the listener then saves the same value back and sets the area's
        // visibility.
        if(readDatabaseValue("PartialUpgrade", "0").equals("1")) {
            swUpgrade.setChecked(true);
        } else {
            swUpgrade.setChecked(false);
        }

        // Only adds the tick; it is not removed here when no amount is stored.
        if(readDatabaseValue("PartialUpgradeAmount", null) != null) {
            btnUpgradeAmount.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        // Restored on every resume, so notes saved in onPause come back when the screen is shown
        // again.
        etUpgradeNotes.setText(readDatabaseValue("PartialUpgradeNotes", ""));
    }

    private void launchSelectList(String procName, String procFieldNameId, String procFieldNameTitle, String reportKey) {
        Bundle bundle = new Bundle();
        bundle.putString("_procName", procName);
        bundle.putString("_procFieldNameID", procFieldNameId);
        bundle.putString("_procFieldNameTitle", procFieldNameTitle);
        bundle.putInt("_reportId", reportId);
        bundle.putString("_reportKey", reportKey);

        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, bundle);
    }

    /**
     * Returns the stored value for the key in this report, or notSetValue when no record exists.
     * Callers pass null to test whether a key is present, and "0" or "" as plain defaults.
     */
    private String readDatabaseValue(String key, String notSetValue) {
        ReportData rd = dbContext.getReportData(reportId, key);

        if(rd != null) {
            return rd.getValue();
        } else {
            return notSetValue;
        }
    }
}
