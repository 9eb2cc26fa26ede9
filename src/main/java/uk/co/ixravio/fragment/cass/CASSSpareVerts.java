package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * Records, for the E side and the D side, a yes/no answer plus a type picked from a select list
 * and a range. Type and range are only required for a side answered Yes.
 */
public class CASSSpareVerts extends Fragment {

    // Static variables
    public static final String ARG_REPORT_ID = "_reportId";

    // UI Components
    private RadioGroup rgESide, rgDSide;
    private Button btnESideType, btnDSideType, btnNext;
    private EditText etESideRange, etDSideRange;

    // Class variables
    private DbContext dbContext;
    /**
     * Stays 0 when the fragment is opened without arguments.
     */
    private int reportId = 0;

    public CASSSpareVerts() {
        // Required empty public constructor
    }

    /**
     * When the fragment is created, this method is called
     *
     * @param inflater Used to inflate the layout of the fragment
     * @param container Defines the root of the inflated view
     * @param savedInstanceState Used to restore a previous state when instance has changed (e.g. screen rotation)
     * @return The created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_spare_verts, container, false);

        // Get UI component references
        rgESide = view.findViewById(R.id.rgESide);
        rgDSide = view.findViewById(R.id.rgDSide);
        btnESideType = view.findViewById(R.id.btnESideType);
        btnDSideType = view.findViewById(R.id.btnDSideType);
        etESideRange = view.findViewById(R.id.etESideRange);
        etDSideRange = view.findViewById(R.id.etDSideRange);
        btnNext = view.findViewById(R.id.btnNext);

        // Read from arguments
        if (getArguments() != null) reportId = getArguments().getInt(ARG_REPORT_ID);
        // Create database context
        dbContext = new DbContext(getActivity());

        // Clear both radio groups, then restore previous range values
        rgDSide.clearCheck();
        // No listeners are attached yet, so clearing the groups here writes nothing. The real
        // answers are set later in refreshViewState.
        ReportData eSideRange = dbContext.getReportData(reportId, "ESIDERANGE");
        if (eSideRange != null) etESideRange.setText(eSideRange.getValue());
        rgESide.clearCheck();
        ReportData dSideRange = dbContext.getReportData(reportId, "DSIDERANGE");
        if (dSideRange != null) etDSideRange.setText(dSideRange.getValue());

        // Attach event listener to next button
        btnNext.setOnClickListener(new View.OnClickListener(){
            // The ranges are saved first because validateForm reads them from the database, not
            // from the text fields.
            @Override
            public void onClick(View view) {
                // Save user input
                saveRangeInputs();
                // Validate form
                if (validateForm()) {
                    // Create args bundle
                    Bundle args = new Bundle();
                    args.putInt(ARG_REPORT_ID, reportId);
                    // Send user to next fragment if successful
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_EXISTING, args);
                }
            }
        });

        // Define menu options
        setHasOptionsMenu(true);
        // Finally return created view
        return view;
    }

    /**
     * Called when the fragment is returned back to
     */
    @Override
    public void onResume() {
        super.onResume();
        // Attach listeners
        new Handler().post(new Runnable() {
            // Posted so it runs after the view is laid out. attachListeners must run before
            // refreshViewState, because the check() calls there rely on the listeners to store the
            // answer and to enable or disable type and range.
            @Override
            public void run() {
                attachListeners();
                refreshViewState();
            }
        });
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_spare_verts), null);
    }

    /**
     * Called when the fragment loses focus
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stores typed ranges whenever the screen loses focus, for example when the select list is
        // opened, so they are restored from the database on return.
        saveRangeInputs();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cass_generic, menu);
        // Opens PhotoActivity for this report's order number with photos auto-queued.
        MenuItem cameraItem = menu.findItem(R.id.action_camera);
        // Define on click listener
        cameraItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String jobNumber = dbContext.getReportOrderNumber(reportId);
                // Create intent
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                // Set type
                intent.putExtra("_photoType", "135");
                intent.putExtra("_jobClient", "-1"); // No client ID
                // Start activity
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Responsible for validating the applications form
     *
     * @return Whether the form data is valid or not
     */
    private boolean validateForm() {
        // Define error exists for validation checks
        boolean errorExists = false;
        // Check if the E side has been checked and if both values have been entered if chosen
        ReportData eSideCheck = dbContext.getReportData(reportId, "ESIDECHECK");
        // A side with no stored answer, or any value other than "1", skips both checks.
        if (eSideCheck != null && eSideCheck.getValue().equals("1")) { // Only if yes is checked
            // Check if vent type has been entered
            ReportData eSideVentType = dbContext.getReportData(reportId, "ESIDEVENTTYPE");
            // The chosen type is looked up under the same key that launchSelectList passes as
            // _reportKey.
            if (eSideVentType == null) errorExists = true;
            // Check if range has been entered; saveRangeInputs stores an empty field as ""
            ReportData eSideRange = dbContext.getReportData(reportId, "ESIDERANGE");
            if (eSideRange == null || eSideRange.getValue().equals("")) errorExists = true;
        }
        // Check if the D side has been checked and if both values have been entered if chosen
        ReportData dSideCheck = dbContext.getReportData(reportId, "DSIDECHECK");
        if (dSideCheck != null && dSideCheck.getValue().equals("1")) { // Only if yes is checked
            // Check if vent type has been entered
            ReportData dSideVentType = dbContext.getReportData(reportId, "DSIDEVENTTYPE");
            if (dSideVentType == null) errorExists = true;
            // Check if range has been entered
            ReportData dSideRange = dbContext.getReportData(reportId, "DSIDERANGE");
            if (dSideRange == null || dSideRange.getValue().equals("")) errorExists = true;
        }
        // Check if error exists, if so raise dialog
        if (errorExists) {
            SimpleAlertDialog dialog = (new SimpleAlertDialog.Builder(getActivity()))
                    .setTitle(getString(R.string.survey_error_title))
                    .setMessage(getString(R.string.survey_error_validation))
                    .build();
            dialog.show(getChildFragmentManager(), "_ERRORDIALOG");
            return false;
        }

        // Finally return that the form is valid
        return true;
    }

    /**
     * Attaches event listeners to radio groups and type buttons
     */
    private void attachListeners() {
        // Define event for E side changes
        rgESide.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Decide whether to enable/disable the type/range
                boolean enable = false;
                String checkStatus = "0";
                // Any id other than rbYes, including -1 from a cleared check, disables type and
                // range and stores "0".
                switch (id) {
                    case R.id.rbYes:
                        enable = true;
                        checkStatus = "1";
                        break;
                }
                btnESideType.setEnabled(enable);
                etESideRange.setEnabled(enable);
                // Fire updated value out to database
                ReportData reportData = new ReportData(reportId, "ESIDECHECK", checkStatus);
                // Written on every change, so the stored answer always follows the radio group.
                dbContext.insertReportData(reportData);
            }
        });
        // Define side e event
        btnESideType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored under ESIDEVENTTYPE for this report.
                launchSelectList("i38_SelectVentTypes", "VentTypeID", "VentType", "ESIDEVENTTYPE");
            }
        });

        // Define event for d side changes
        rgDSide.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Decide whether to enable/disable the type/range
                boolean enable = false;
                String checkStatus = "0";
                switch (id) {
                    case R.id.rbYes:
                        enable = true;
                        checkStatus = "1";
                        break;
                }
                btnDSideType.setEnabled(enable);
                etDSideRange.setEnabled(enable);
                // Fire updated value out to database
                ReportData reportData = new ReportData(reportId, "DSIDECHECK", checkStatus);
                dbContext.insertReportData(reportData);
            }
        });
        // Define side d event
        btnDSideType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored under DSIDEVENTTYPE for this report.
                launchSelectList("i38_SelectVentTypes", "VentTypeID", "VentType", "DSIDEVENTTYPE");
            }
        });
    }

    /**
     * Restores the view state
     */
    private void refreshViewState() {
        // Treated as No unless "1" is stored.
        boolean checkESide = false;
        ReportData eSideData = dbContext.getReportData(reportId, "ESIDECHECK");
        if (eSideData != null && eSideData.getValue().equals("1")) checkESide = true;
        // Fires the listener attached in attachListeners, which writes ESIDECHECK back and sets
        // the enabled state.
        rgESide.check((checkESide ? R.id.rbYes : R.id.rbNo));
        btnESideType.setEnabled(checkESide);
        // Check if type is not null
        if (dbContext.getReportData(reportId, "ESIDEVENTTYPE") != null)
            btnESideType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        etESideRange.setEnabled(checkESide);

        boolean checkDSide = false;
        ReportData dSideData = dbContext.getReportData(reportId, "DSIDECHECK");
        if (dSideData != null && dSideData.getValue().equals("1")) checkDSide = true;
        // Fires the D side listener, which writes DSIDECHECK back and sets the enabled state.
        rgDSide.check((checkDSide ? R.id.rbYes : R.id.rbNo));
        btnDSideType.setEnabled(checkDSide);
        // Check if type is not null
        if (dbContext.getReportData(reportId, "DSIDEVENTTYPE") != null)
            btnDSideType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        etDSideRange.setEnabled(checkDSide);
    }

    /**
     * Launches select list with defined properties
     *
     * @param procName Stored procedure to call on database
     * @param fieldNameId The unique id for the records
     * @param fieldNameTitle Title field from database
     * @param reportKey Report data key the selection is stored under
     */
    private void launchSelectList(String procName, String fieldNameId, String fieldNameTitle, String reportKey) {
        // Create bundle for select list
        Bundle args = new Bundle();
        // Arguments for the select list screen: the procedure and its id and title field names,
        // and where the pick is stored (_reportId and _reportKey).
        args.putString("_procName", procName);
        args.putString("_procFieldNameID", fieldNameId);
        args.putString("_procFieldNameTitle", fieldNameTitle);
        args.putInt("_reportId", reportId);
        args.putString("_reportKey", reportKey);
        // Go to select list
        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
    }

    /**
     * Saves the user input for the E side and D side range fields
     *
     */
    private void saveRangeInputs() {
        // Grab range for ESIDE
        String eSideRange = "";
        // A side that is not answered Yes stores an empty range, replacing anything typed earlier.
        if (rgESide.getCheckedRadioButtonId() == R.id.rbYes) eSideRange = etESideRange.getText().toString();
        dbContext.insertReportData(new ReportData(reportId, "ESIDERANGE", eSideRange));
        // Grab range for DSIDE
        String dSideRange = "";
        // Same rule as the E side: only a Yes answer keeps the typed D side range.
        if (rgDSide.getCheckedRadioButtonId() == R.id.rbYes) dSideRange = etDSideRange.getText().toString();
        dbContext.insertReportData(new ReportData(reportId, "DSIDERANGE", dSideRange));
    }

}
