/*
 * Collects six PCP detail choices for one report, each picked on a shared select-list screen.
 * Every choice button navigates to that screen with a procedure name, its id and title column
 * names, and the report key under which the pick belongs. This fragment itself writes none of
 * those entries. On resume, refreshButtonStates ticks each button whose key has a stored entry,
 * and the next button opens the terminations screen for side E only when all six keys exist.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class CASSPCPDetails extends Fragment {
    public static final String ARG_REPORT_ID = "_reportId";

    private Button btnPCPType;
    private Button btnTiePairs;
    private Button btnConservationArea;
    private Button btnInternal;
    private Button btnExternal;
    private Button btnLockType;
    private Button btnNext;
    private DbContext dbContext;
    /**
     * Left at 0 when the fragment is created without arguments.
     */
    private int reportId = 0;

    public CASSPCPDetails() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_cass_pcp_details, container, false);

        btnPCPType = v.findViewById(R.id.btnPCPType);
        btnTiePairs = v.findViewById(R.id.btnTiePairs);
        btnConservationArea = v.findViewById(R.id.btnConservationArea);
        btnInternal = v.findViewById(R.id.btnInternal);
        btnExternal = v.findViewById(R.id.btnExternal);
        btnLockType = v.findViewById(R.id.btnLockType);
        btnNext = v.findViewById(R.id.btnNext);

        dbContext = new DbContext(getActivity());

        if(getArguments() != null)
            reportId = getArguments().getInt(ARG_REPORT_ID);

        // The listeners use dbContext and reportId, both set just above, and read reportId when
        // clicked.
        setupButtons();

        return v;
    }

    /**
     * On resume, ensure layout is correct
     */
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_pcp_details), null);

        // Runs on each return from the select-list screen, so a choice just made there shows its
        // tick here.
        refreshButtonStates();
    }

    /**
     * Setup the button behaviour
     */
    private void setupButtons() {
        // Setup button listeners
        btnPCPType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For the PCP type, the report key equals the id column name; the other buttons
                // store under report keys that differ from their column names.
                launchSelectList("i38_SelectPCPTypes", "PCPTypeID", "PCPType", "PCPTypeID");
            }
        });

        btnTiePairs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectTiePairs", "TiePairID", "TiePair", "TiePairID");
            }
        });

        btnConservationArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The conservation area uses the generic yes/no option list rather than a list of
                // its own.
                launchSelectList("i38_SelectOptionsYN", "OptionID", "OptionType", "PCPConservationAreaID");
            }
        });

        btnInternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Internal and external conditions share one list and differ only in the report
                // key they are stored under.
                launchSelectList("i38_SelectConditions", "ConditionID", "Condition", "PCPInternalCondition");
            }
        });

        btnExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectConditions", "ConditionID", "Condition", "PCPExternalCondition");
            }
        });

        btnLockType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectLockTypes", "LockTypeID", "LockType", "PCPLockType");
            }
        });

        // Setup next button listener
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ensure data exists before allowing access
                boolean allSet = true;

                // These must match the repKey values passed to launchSelectList above; if one is
                // renamed there, this check keeps failing and the user cannot move on.
                String[] requiredKeys = {
                        "PCPTypeID",
                        "TiePairID",
                        "PCPConservationAreaID",
                        "PCPInternalCondition",
                        "PCPExternalCondition",
                        "PCPLockType"
                };

                for(String s : requiredKeys) {
                    ReportData rd = dbContext.getReportData(reportId, s);

                    // Only presence is checked, not the value, so any stored entry counts as set,
                    // even an empty one.
                    if(rd == null) {
                        allSet = false;
                        break;
                    }
                }

                if(allSet) {
                    // Move to next screen
                    Bundle screenBundle = new Bundle();
                    screenBundle.putInt("_reportId", reportId);
                    // Tells the terminations screen which side to start with; this screen always
                    // sends side E.
                    screenBundle.putInt("_sideType", CASSPCPTerminations.TYPE_SIDE_E);
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_TERMINATIONS, screenBundle);
                } else {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_error_title))
                            .setMessage(getString(R.string.survey_error_validation))
                            .build().show(getChildFragmentManager(), "_ERRORDIALOG");
                }
            }
        });

        // Allow options menu
        setHasOptionsMenu(true);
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
                intent.putExtra("_photoType", "133");
                intent.putExtra("_jobClient", "-1");
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Show a tick on the buttons whose value is already stored
     */
    private void refreshButtonStates() {
        ReportData rd = dbContext.getReportData(reportId, "PCPTypeID");
        if(rd != null) {
            // Ticks are only ever added here; a button whose key has no entry keeps whatever
            // drawable it already shows.
            btnPCPType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "TiePairID");
        if(rd != null) {
            btnTiePairs.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPConservationAreaID");
        if(rd != null) {
            btnConservationArea.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPInternalCondition");
        if(rd != null) {
            btnInternal.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPExternalCondition");
        if(rd != null) {
            btnExternal.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        rd = dbContext.getReportData(reportId, "PCPLockType");
        if(rd != null) {
            btnLockType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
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
        // The arguments name the list source and where a pick belongs: the report id plus repKey,
        // the same key that refreshButtonStates and the next-button check look up.
        Bundle args = new Bundle();

        args.putString("_procName", procName);
        args.putString("_procFieldNameID", procFieldID);
        args.putString("_procFieldNameTitle", fieldTitle);
        args.putInt("_reportId", reportId);
        args.putString("_reportKey", repKey);

        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
    }
}
