package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * Displays the Traffic Management section
 */
@SuppressWarnings("unused")
public class CASSTrafficManagement extends Fragment {
    public static final String ARG_REPORT_ID = "_reportId";

    /**
     * -1 marks a missing argument bundle. If the bundle exists but lacks the key, getInt yields 0
     * instead.
     */
    private int reportId = -1;
    private DbContext dbContext;

    // Views
    private SwitchCompat swTMRequired, swDSLAMAccess;
    private LinearLayout llTMArea;
    private Button btnTMType;
    private EditText etTMComments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_traffic_management, container, false);

        // Initialise UI components
        swTMRequired = (SwitchCompat) view.findViewById(R.id.swTMRequired);
        swDSLAMAccess = (SwitchCompat) view.findViewById(R.id.swDSLAMAccess);
        llTMArea = (LinearLayout) view.findViewById(R.id.llTMArea);
        btnTMType = (Button) view.findViewById(R.id.btnTMType);
        etTMComments = (EditText) view.findViewById(R.id.etTMComments);

        if (getArguments() != null) {
            reportId = getArguments().getInt(ARG_REPORT_ID);
        }

        dbContext = new DbContext(getActivity());

        // This listener is registered before onResume. The setChecked(true) calls in restoreInputs
        // therefore fire it too, re-saving "1" and making llTMArea visible on return.
        swTMRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSwitchData(isChecked, "TMRequired");

                // Animate the show/hide of the rest of the layout
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Animating the grandparent assumes the switch sits two levels below the
                    // container whose children change. Below API 20 the change is applied without
                    // animation.
                    TransitionManager.beginDelayedTransition((ViewGroup) buttonView.getParent().getParent());
                }

                if (isChecked) {
                    llTMArea.setVisibility(View.VISIBLE);
                } else {
                    llTMArea.setVisibility(View.GONE);
                }
            }
        });

        btnTMType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The TM type is picked on the select list screen and stored under "TMType" for
                // this report. restoreInputs reads it back when this screen resumes.
                launchSelectList("i38_SelectTMTypes", "TMTypeID", "TMTypeDescription", "TMType");
            }
        });

        swDSLAMAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSwitchData(isChecked, "TMDSLAMAccess");
            }
        });

        // Move to the next screen
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation reads the database, not the widgets. Switches are saved on every
                // change, so the stored state is current.
                if (validateForm()) {
                    Bundle args = new Bundle();
                    args.putInt("_reportId", reportId);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_OBSTRUCTIONS, args);
                } else {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_error_title))
                            .setMessage(getString(R.string.survey_error_validation))
                            .build()
                            .show(getChildFragmentManager(), "_ERRORDIALOG");
                }
            }
        });

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder) getActivity()).setTitle(getString(R.string.survey_tm_title), null);
        // Restoring on every resume picks up values written by the select list screen while this
        // fragment was paused.
        restoreInputs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Comments are saved only here, not per keystroke. Leaving the screen, including via Next
        // or the camera, pauses the fragment first, so the text is stored.
        saveInputs();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cass_generic, menu);

        MenuItem camera = menu.findItem(R.id.action_camera);
        camera.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The photo is tagged with the order number stored on the report, not with a value
                // held by this screen.
                String orderNumber = dbContext.getReportOrderNumber(reportId);

                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", orderNumber);
                intent.putExtra("_autoQueue", true);
                intent.putExtra("_photoType", "128");
                intent.putExtra("_jobClient", "-1");

                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Validates various combinations of options
     *
     * @return true if the form is valid
     */
    private boolean validateForm() {
        boolean ok = true;

        String trafficManagementRequired = readDatabaseValue("TMRequired", "0");
        // Switches are stored as "1"/"0", and a missing record counts as "0". With TM required, a
        // missing TMType record fails validation. Any stored value passes.
        if (trafficManagementRequired.equals("1")) {
            // Traffic Management is required. If a TM type hasn't been specified, the form is invalid
            String tmType = readDatabaseValue("TMType", null);
            if (tmType == null) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Saves the value of the comments box
     */
    private void saveInputs() {
        // Comments box
        ReportData comments = new ReportData(reportId, "TMComments", etTMComments.getText().toString());
        dbContext.insertReportData(comments);
    }

    /**
     * Restores the state of the screen when the fragment resumes
     */
    private void restoreInputs() {
        // Required Switch
        String tmRequired = readDatabaseValue("TMRequired", "0");
        // Restore only ever turns switches on. A stored "0" relies on the switch's unchecked
        // default in a freshly inflated view.
        if (tmRequired.equals("1")) {
            swTMRequired.setChecked(true);
        }

        // Type Button
        String tmType = readDatabaseValue("TMType", null);
        if (tmType != null) {
            // The tick only signals that some TM type has been stored. It is never removed once
            // shown.
            btnTMType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        // Comments
        etTMComments.setText(readDatabaseValue("TMComments", ""));

        // DSLAM Access
        String dslamAccess = readDatabaseValue("TMDSLAMAccess", "0");
        if (dslamAccess.equals("1")) {
            swDSLAMAccess.setChecked(true);
        }
    }

    /**
     * Opens the select list screen to display data from the given stored procedure name
     *
     * @param procName       Stored procedure name
     * @param fieldNameId    Name of the ID field
     * @param fieldNameTitle Name of the title field
     * @param reportKey      A value for the "key" column in the db, used to retrieve the value later.
     */
    private void launchSelectList(String procName, String fieldNameId, String fieldNameTitle, String reportKey) {
        Bundle args = new Bundle();
        args.putString("_procName", procName);
        args.putString("_procFieldNameID", fieldNameId);
        args.putString("_procFieldNameTitle", fieldNameTitle);
        args.putInt("_reportId", reportId);
        args.putString("_reportKey", reportKey);

        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
    }

    /**
     * Saves the state of a boolean SwitchCompat to the database
     *
     * @param checked The checked state of the switch
     * @param key     ReportData key for report_data table
     */
    private void saveSwitchData(boolean checked, String key) {
        // Booleans go into report_data as strings: "1" for checked, "0" otherwise. The validation
        // and restore code compare against these exact strings.
        String value = "0";
        if (checked) {
            value = "1";
        }

        ReportData reportData = new ReportData(reportId, key, value);
        dbContext.insertReportData(reportData);
    }

    /**
     * Retrieves the value of a database record with the given key for the current report
     *
     * @param reportKey    The key of the report_data record
     * @param defaultValue The value returned when there is no record
     * @return The value of the record, or defaultValue
     */
    private String readDatabaseValue(String reportKey, String defaultValue) {
        ReportData data = dbContext.getReportData(reportId, reportKey);
        // A missing record yields defaultValue, which may be null. Callers comparing with equals
        // must pass a non-null default.
        return data != null ? data.getValue() : defaultValue;
    }
}
