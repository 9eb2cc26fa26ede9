/*
 * Records answers about an existing PCP for one report, using five yes/no radio groups and three
 * buttons that open the shared select-list screen. onCreateView clears the radio groups, then
 * posts a Runnable that sets each group from its stored value and attaches listeners after
 * onCreateView returns. From then on, each group change writes "1" or "0" at once.
 * refreshButtonStates ticks the buttons whose keys have stored entries each time the screen
 * resumes, and the next button goes to the duct cables screen without any check.
 */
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
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;

public class CASSPCPExisting extends Fragment {

    public static final String ARG_REPORT_ID = "_reportId";

    private RadioGroup rgPCPNewVerts;
    private RadioGroup rgPCPHDCConversion;
    private RadioGroup rgPCPGroomingPossible;
    private RadioGroup rgPCPReloadRequired;
    private RadioGroup rgPCPReshellNeeded;
    private Button btnPCPPlinthExtended;
    private Button btnPCPShellType;
    private Button btnPCPTrackBox;
    private Button btnNext;
    private DbContext dbContext;
    /**
     * Created on the thread running onCreateView, so the posted setup later runs on that same
     * thread's message queue.
     */
    private Handler handler;
    /**
     * No explicit value; Java's int default of 0 applies when there are no arguments.
     */
    private int reportId;

    public CASSPCPExisting() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_cass_pcp_existing, container, false);

        rgPCPNewVerts = v.findViewById(R.id.rgPCPNewVerts);
        rgPCPHDCConversion = v.findViewById(R.id.rgPCPHDCConversion);
        rgPCPGroomingPossible = v.findViewById(R.id.rgPCPGroomingPossible);
        rgPCPReloadRequired = v.findViewById(R.id.rgPCPReloadRequired);
        rgPCPReshellNeeded = v.findViewById(R.id.rgPCPReshellNeeded);
        btnPCPPlinthExtended = v.findViewById(R.id.btnPCPPlinthExtended);
        btnPCPShellType = v.findViewById(R.id.btnPCPShellType);
        btnPCPTrackBox = v.findViewById(R.id.btnPCPTrackBox);
        btnNext = v.findViewById(R.id.btnNext);

        dbContext = new DbContext(getActivity());

        handler = new Handler();

        if(getArguments() != null)
            reportId = getArguments().getInt(ARG_REPORT_ID);

        // Clear the radio groups
        RadioGroup[] rgArr = {
                rgPCPNewVerts,
                rgPCPHDCConversion,
                rgPCPGroomingPossible,
                rgPCPReloadRequired,
                rgPCPReshellNeeded
        };

        for (RadioGroup group: rgArr) {
            // Starts each group with no selection, so the stored or default answer later applied
            // by setSwitchListener is what ends up shown.
            group.clearCheck();
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always allow access
                Bundle screenBundle = new Bundle();
                screenBundle.putInt("_reportId", reportId);
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_DUCT_CABLES, screenBundle);
            }
        });

        // Setup is deferred to a later pass of the message queue rather than done inline.
        // setSwitchListener applies the selection before attaching its listener, so this restore
        // writes nothing back to the database.
        handler.post(new Runnable() {
            @Override
            public void run() {
                /*
                 * Setup the yes/no radio groups
                 */
                setSwitchListener(rgPCPNewVerts, "PCPNewVertSpace");
                setSwitchListener(rgPCPHDCConversion, "PCPHDCConversion");
                setSwitchListener(rgPCPGroomingPossible, "PCPGroomingPossible");
                setSwitchListener(rgPCPReloadRequired, "PCPReloadRequired");
                setSwitchListener(rgPCPReshellNeeded, "PCPReshellNeeded");

                /*
                 * Setup button input dialogs
                 */
                setButtonListener(btnPCPPlinthExtended, "i38_SelectPlinthExtensions", "PlinthExtensionID", "PlinthExtension", "PCPPlinthExtension");
                setButtonListener(btnPCPShellType, "i38_SelectShellTypes", "ShellTypeID", "ShellType", "PCPShellType");
                setButtonListener(btnPCPTrackBox, "i38_SelectBoxTypes", "BoxTypeID", "BoxType", "PCPTrackBoxType");
            }
        });

        // Allow options menu
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * On resume, ensure layout is correct
     */
    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, so picks made on the select-list screen show as ticks on return.
        refreshButtonStates();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_pcp_existing), null);
    }

    /**
     * Create options menu for the fragment
     * @param menu Options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.menu_cass_generic, menu);

        menu.findItem(R.id.action_camera).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String jobNumber = dbContext.getReportOrderNumber(reportId);
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                // Fixed photo type code sent to the photo screen, with the job number looked up
                // for this report.
                intent.putExtra("_photoType", "136");
                intent.putExtra("_jobClient", "-1");
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Update button states
     */
    private void refreshButtonStates() {
        ReportData rd;

        // Select dropdown params
        rd = dbContext.getReportData(reportId, "PCPPlinthExtension");
        if(rd != null) {
            btnPCPPlinthExtended.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPShellType");
        if(rd != null) {
            btnPCPShellType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPTrackBoxType");
        if(rd != null) {
            btnPCPTrackBox.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }
    }

    /**
     * Set the yes/no radio group from the stored state and save changes
     * @param rg Radio group
     * @param dbKey Database key
     */
    public void setSwitchListener(RadioGroup rg, final String dbKey) {
        if(rg != null) {
            // An absent entry, or any value other than "1", shows No; that default is not stored
            // until the user changes the group.
            int checkedId = R.id.rbNo;

            // Get current state, default is no
            ReportData rd = dbContext.getReportData(reportId, dbKey);

            // If switched on, then set state
            if(rd != null) {
                if (rd.getValue().equals("1")) {
                    checkedId = R.id.rbYes;
                }
            }

            // Example: a stored "1" gives rbYes; a cleared group reports -1, the ids differ, and
            // check selects Yes. The call is skipped when the group already shows the wanted
            // button.
            if(rg.getCheckedRadioButtonId() != checkedId) {
                rg.check(checkedId);
            }

            // Setup change listener after the initial check above
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Any selection other than rbYes, including the -1 a RadioGroup reports when
                    // cleared, stores "0".
                    String state = "0";
                    if(checkedId == R.id.rbYes)
                        state = "1";

                    // Save state in database
                    dbContext.insertReportData(new ReportData(reportId, dbKey, state));
                }
            });
        }
    }

    /**
     * Set button input listeners for popup list launch
     * @param button Button
     * @param procName Procedure name
     * @param procFieldNameID Procedure field id
     * @param procFieldNameTitle Procedure field title
     * @param reportKey Database key
     */
    private void setButtonListener(final Button button, final String procName, final String procFieldNameID, final String procFieldNameTitle, final String reportKey) {
        // A null button is skipped, so a layout without that view does not crash the posted setup.
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The report key given here is the one refreshButtonStates checks before
                    // adding a tick.
                    launchSelectList(procName, procFieldNameID, procFieldNameTitle, reportKey);
                }
            });
        }
    }

    /**
     * Launch select list screen
     * @param procName Procedure Name
     * @param procFieldID Procedure field ID
     * @param fieldTitle Field title
     * @param repKey Key for report data entry
     */
    private void launchSelectList(final String procName, final String procFieldID, final String fieldTitle, final String repKey) {
        // Builds the same argument set as the PCP details screen's launcher, so both drive the
        // generic select list the same way.
        Bundle args = new Bundle();

        args.putString("_procName", procName);
        args.putString("_procFieldNameID", procFieldID);
        args.putString("_procFieldNameTitle", fieldTitle);
        args.putInt("_reportId", reportId);
        args.putString("_reportKey", repKey);

        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
    }
}
