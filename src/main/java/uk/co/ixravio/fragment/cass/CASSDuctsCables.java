/*
 * Presents seven numbered duct rows, each with a duct-status button and a cable-status button,
 * whose tags are the report-data keys PCPDuct{n}Status and PCPCable{n}Status, with n running from
 * 1 to 7. Tapping either button opens the generic select-list screen with the list procedure, its
 * field names, the report id and that key. On resume, every button whose key already has report
 * data gets a tick. Next goes to the existing-plant screen, but asks for confirmation first when
 * none of the fourteen keys has data. A camera menu item opens PhotoActivity for the report's
 * order number.
 */
package uk.co.ixravio.fragment.cass;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import uk.co.ixravio.widget.TextView;

public class CASSDuctsCables extends Fragment {

    // Constants ===================================================================================
    public static final String ARG_REPORT_ID = "_reportId";
    /**
     * Both the row-building loop and the validation loop are bounded by this value, so the keys
     * built (1 to 7) and the keys checked stay the same.
     */
    private final int numberOfDucts = 7;

    // Views =======================================================================================
    private LinearLayout llDuctItems;
    private Button btnNext;

    // Data Objects ================================================================================
    private DbContext dbContext;

    // Int variables ===============================================================================
    private int reportId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_cass_pcp_duct_cables, container, false);

        // Bind views ==============================================================================
        llDuctItems = (LinearLayout) rootView.findViewById(R.id.llDuctItems);
        btnNext = (Button) rootView.findViewById(R.id.btnNext);

        // Initialise objects ======================================================================
        dbContext = new DbContext(getActivity());

        // Process arguments =======================================================================
        if (getArguments() != null) {
            reportId = getArguments().getInt(CASSDuctsCables.ARG_REPORT_ID);
        }

        // Create the duct items ===================================================================
        if (llDuctItems.getChildCount() == 0) {
            createDuctItems(inflater);
        }

        // Bind onClick Listeners ==================================================================
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });
        // Without this call, onCreateOptionsMenu is not invoked and the camera action does not
        // appear.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here, rather than at creation, shows the tick for a selection made on the
        // select-list screen once the user navigates back.
        refreshDuctItems();
        ((FragmentHolder) getActivity()).setTitle(getString(R.string.survey_pcp_duct_status), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cass_generic, menu);
        MenuItem cameraItem = menu.findItem(R.id.action_camera);
        cameraItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unlike the duct buttons, no report key or report id is passed, so this photo has
                // no effect on the ticks or on validateForm.
                String jobNumber = dbContext.getReportOrderNumber(reportId);
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                intent.putExtra("_photoType", "137");
                intent.putExtra("_jobClient", "-1");
                startActivity(intent);
                // Returning true marks the menu click as handled.
                return true;
            }
        });
    }

    private void validateForm() {
        boolean hasItems = false;
        // Check duct and cable selections (items are numbered from 1) ============================
        for (int i = 1; i <= numberOfDucts; i++) {
            ReportData ductData = dbContext.getReportData(reportId, "PCPDuct" + i + "Status");
            ReportData cableData = dbContext.getReportData(reportId, "PCPCable" + i + "Status");
            if (ductData != null || cableData != null) {
                hasItems = true;
                break;
            }
        }
        // Having no duct or cable data is allowed but needs confirmation: OK continues, and Cancel
        // only closes the dialog and leaves the user here.
        if (!hasItems) {
            SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.survey_pcp_duct_confirmation_title))
                    .setMessage(getString(R.string.survey_pcp_duct_confirmation))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            moveToNextScreen();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            dialog.show(getChildFragmentManager(), "_ERRORDIALOG");
        } else {
            moveToNextScreen();
        }

    }

    /**
     * This is shared by the confirmation's OK path and the direct path, so both send the report id
     * to the same screen.
     */
    private void moveToNextScreen() {
        Bundle args = new Bundle();
        args.putInt("_reportId", reportId);
        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_EXISTING_PLANT, args);
    }

    private void createDuctItems(LayoutInflater inflater) {
        for (int i = 0; i < numberOfDucts; i++) {
            // The row is inflated with attachToRoot false, so it gets llDuctItems' layout
            // parameters without being attached; the explicit addView further down attaches it.
            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.include_cass_pcp_duct_cable_item, llDuctItems, false);
            TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            // Loop index i is 0-based, so i + 1 keeps the row title numbered the same as its keys,
            // 1 to 7.
            tvTitle.setText(getString(R.string.survey_pcp_duct_title, String.valueOf(i + 1)));
            Button btnDuctStatus = (Button) itemView.findViewById(R.id.btnDuctStatus);
            btnDuctStatus.setTag("PCPDuct" + (i + 1) + "Status");
            btnDuctStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list procedure and its ID and title field names choose which list the
                    // select screen shows; the button's key is sent as _reportKey.
                    launchSelectList("i38_SelectDuctStatuses", "DuctStatusID", "DuctStatus", (String) v.getTag());
                }
            });
            Button btnCableStatus = (Button) itemView.findViewById(R.id.btnCableStatus);
            btnCableStatus.setTag("PCPCable" + (i + 1) + "Status");
            btnCableStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSelectList("i38_SelectExistingCables", "ExistingCableID", "ExistingCables", (String) v.getTag());
                }
            });
            llDuctItems.addView(itemView);
        }
    }

    /**
     * Walks the rows actually present instead of numberOfDucts, and skips any button without a
     * tag, so a row missing a key is left unchanged.
     */
    public void refreshDuctItems() {
        for (int i = 0; i < llDuctItems.getChildCount(); i++) {
            View view = llDuctItems.getChildAt(i);
            Button btnDuctStatus = (Button) view.findViewById(R.id.btnDuctStatus);
            String ductData = (String) btnDuctStatus.getTag();
            if (ductData != null) {
                ReportData ductValue = dbContext.getReportData(reportId, ductData);
                if (ductValue != null) {
                    btnDuctStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
                }
            }
            Button btnCableStatus = (Button) view.findViewById(R.id.btnCableStatus);
            String cableData = (String) btnCableStatus.getTag();
            if (cableData != null) {
                ReportData cableValue = dbContext.getReportData(reportId, cableData);
                if (cableValue != null) {
                    btnCableStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
                }
            }
        }
    }

    /**
     * The list settings are sent together with the report id and key in one bundle, so the
     * select-list screen gets everything needed for this one field.
     */
    private void launchSelectList(String listProc, String listFieldNameId, String listFieldNameTitle, String key) {
        Bundle args = new Bundle();
        args.putString("_procName", listProc);
        args.putString("_procFieldNameID", listFieldNameId);
        args.putString("_procFieldNameTitle", listFieldNameTitle);
        args.putInt("_reportId", reportId);
        args.putString("_reportKey", key);
        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
    }

}
