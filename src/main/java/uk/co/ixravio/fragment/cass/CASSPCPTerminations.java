/*
 * Drives one side of the PCP termination survey, E-side or D-side, chosen by an argument and shown
 * as the screen title. Each of the nine termination buttons opens the generic select list screen
 * with the same procedure and field names and a report key built from the side prefix plus the
 * button's own suffix. Because of that prefix, the two sides keep separate values for the same
 * report. On resume the same keys are looked up, and buttons with stored data get a tick. Next on
 * the E side reopens this screen for the D side, and Next on the D side moves to the spare verts
 * screen; a camera menu item opens PhotoActivity for the report's order number.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class CASSPCPTerminations extends Fragment {

    /**
     * Argument key for the report id; it is also used to pass the id on to the D-side screen and
     * the spare verts screen.
     */
    public static final String ARG_REPORT_ID = "_reportId";
    /**
     * Argument key selecting which side this instance shows; when it is missing, the side is
     * TYPE_SIDE_E.
     */
    public static final String ARG_SIDE_TYPE = "_sideType";

    /**
     * Values for ARG_SIDE_TYPE; only these two set a key prefix and a title.
     */
    public static final int TYPE_SIDE_E = 0;
    public static final int TYPE_SIDE_D = 1;

    private Button btnPCP100;
    private Button btnQuanteHDMCCS;
    private Button btnQuanteToolLess;
    private Button btnStrips100;
    private Button btnStrips200;
    private Button btnKrone;
    private Button btnBix;
    private Button btnMS2;
    private Button btnMidlands;
    private Button btnNext;

    private int reportId = 0;
    /**
     * Side read from the arguments; the Next handler checks it to choose between the D-side screen
     * and spare verts.
     */
    private int typeSide = 0;
    /**
     * Prefix put in front of every report key. It stays empty when the side value is neither
     * TYPE_SIDE_E nor TYPE_SIDE_D, and keys then carry no side.
     */
    private String typePrefix = "";

    private DbContext dbContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_cass_pcp_terminations, container, false);

        // The views are looked up first because setupButtons, called later in this method, sets
        // listeners on these fields.
        btnPCP100 = rootView.findViewById(R.id.btnPCP100);
        btnQuanteHDMCCS = rootView.findViewById(R.id.btnQuanteHDMCCS);
        btnQuanteToolLess = rootView.findViewById(R.id.btnQuanteToolLess);
        btnStrips100 = rootView.findViewById(R.id.btnStrips100);
        btnStrips200 = rootView.findViewById(R.id.btnStrips200);
        btnKrone = rootView.findViewById(R.id.btnKrone);
        btnBix = rootView.findViewById(R.id.btnBix);
        btnMS2 = rootView.findViewById(R.id.btnMS2);
        btnMidlands = rootView.findViewById(R.id.btnMidlands);
        btnNext = rootView.findViewById(R.id.btnNext);

        dbContext = new DbContext(getActivity());

        // Without arguments, the report id stays 0 and the side stays E.
        if(getArguments() != null) {
            reportId = getArguments().getInt(ARG_REPORT_ID);
            typeSide = getArguments().getInt(ARG_SIDE_TYPE, TYPE_SIDE_E);
        }

        String sideTitle = "";
        // Example: ARG_SIDE_TYPE 1 sets the prefix to DSide, so the Krone button uses the key
        // DSidePCPKrone instead of ESidePCPKrone.
        if(typeSide == TYPE_SIDE_E) {
            typePrefix = "ESide";
            sideTitle = getResources().getString(R.string.survey_pcp_terminations_eside);
        } else if(typeSide == TYPE_SIDE_D) {
            typePrefix = "DSide";
            sideTitle = getResources().getString(R.string.survey_pcp_terminations_dside);
        }

        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(sideTitle);

        setupButtons();

        // Needed so that onCreateOptionsMenu is called for this fragment and the camera item
        // appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_pcp_terminations), null);

        // Runs on every resume, so buttons get a tick when the user comes back from the select
        // list screen.
        refreshButtonState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cass_generic, menu);

        // The camera item sends only the order number, a photo type code, the auto-queue flag and
        // the client value; it passes no report id or report key extra.
        menu.findItem(R.id.action_camera).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Fetched at tap time, so it reflects the order number stored for the report when
                // the item is tapped.
                String orderNumber = dbContext.getReportOrderNumber(reportId);

                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", orderNumber);
                intent.putExtra("_autoQueue", true);
                intent.putExtra("_photoType", "134");
                intent.putExtra("_jobClient", "-1");

                startActivity(intent);

                return true;
            }
        });
    }

    private void setupButtons() {
        // All nine buttons share one procedure and field pair and differ only in the suffix after
        // typePrefix. These suffixes must match the ones refreshButtonState reads, or a stored
        // value would never show a tick.
        btnPCP100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCP100");
            }
        });

        btnQuanteHDMCCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPQuanteHDMCCS");
            }
        });

        btnQuanteToolLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPQuanteToolLess");
            }
        });

        btnStrips100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPStrips100");
            }
        });

        btnStrips200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPStrips200");
            }
        });

        btnKrone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPKrone");
            }
        });

        btnBix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPBix");
            }
        });

        btnMS2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPMS2");
            }
        });

        btnMidlands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectList("i38_SelectEDSides", "EDSideID", "EDSide", typePrefix + "PCPMidlands");
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateForm()) {
                    // The E side opens a new instance of this screen with side D and the same
                    // report id; any other side value goes to spare verts.
                    if(typeSide == TYPE_SIDE_E) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(CASSPCPTerminations.ARG_REPORT_ID, reportId);
                        bundle.putInt(CASSPCPTerminations.ARG_SIDE_TYPE, TYPE_SIDE_D);

                        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_TERMINATIONS, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt(ARG_REPORT_ID, reportId);

                        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_SPARE_VERTS, bundle);
                    }
                }
            }
        });
    }

    private void refreshButtonState() {
        // Repeats each suffix from setupButtons. A button whose key has a value gets a tick, and
        // one without keeps its current drawable.
        ReportData dbValue = dbContext.getReportData(reportId, typePrefix + "PCP100");
        if(dbValue != null) {
            btnPCP100.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPQuanteHDMCCS");
        if(dbValue != null) {
            btnQuanteHDMCCS.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPQuanteToolLess");
        if(dbValue != null) {
            btnQuanteToolLess.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPStrips100");
        if(dbValue != null) {
            btnStrips100.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPStrips200");
        if(dbValue != null) {
            btnStrips200.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPKrone");
        if(dbValue != null) {
            btnKrone.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPBix");
        if(dbValue != null) {
            btnBix.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPMS2");
        if(dbValue != null) {
            btnMS2.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        dbValue = dbContext.getReportData(reportId, typePrefix + "PCPMidlands");
        if(dbValue != null) {
            btnMidlands.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }
    }

    /**
     * Packs the procedure name, the two field names, the report id and the full side-prefixed key
     * into the bundle for the generic select list screen.
     */
    private void launchSelectList(String procName, String procFieldNameId, String procFieldNameTitle, String reportKey) {
        Bundle bundle = new Bundle();
        bundle.putString("_procName", procName);
        bundle.putString("_procFieldNameID", procFieldNameId);
        bundle.putString("_procFieldNameTitle", procFieldNameTitle);
        bundle.putInt("_reportId", reportId);
        bundle.putString("_reportKey", reportKey);

        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, bundle);
    }

    private boolean validateForm() {
        return true;
    }
}
