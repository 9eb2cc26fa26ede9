/*
 * Fetches the list of inspection types from the server on a background thread and shows them in a
 * list. Tapping a type opens or creates a locally stored pre-site vehicle survey report for that
 * type and the vehicle ID passed in the arguments. A made-up order number built from the option
 * value and the vehicle ID is the key used to look up an earlier report. If one exists, the user
 * chooses to continue it or replace it. Each path ends by navigating to the mileage screen with a
 * report ID. The server result replaces the items list on the UI thread through the handler, and
 * then the adapter is refreshed.
 */
package uk.co.ixravio.fragment.presite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.widget.TextView;

public class PreInspectionSelection extends Fragment {

    /**
     * Argument key for the vehicle ID. If it is missing, vehicleId stays null, and string
     * concatenation then puts the text "null" into the order number and the vehicleID data row.
     */
    public static final String ARG_VEHICLE_ID = "_vehicleId";

    private ListView lvItems;
    private ProgressBar pbLoading;
    private ConnectionHelper connectionHelper;
    /**
     * This list is replaced whole when a load finishes, not changed in place. The adapter reads
     * this field on every call, so assigning it and calling notifyDataSetChanged is enough to
     * refresh the list.
     */
    private ArrayList<ServerOption> items = new ArrayList<>();
    private InspectionAdapter adapter;
    /**
     * A no-argument Handler is bound to the looper of the thread that creates the fragment. The
     * result runnable posted to it updates views, so it relies on that thread being the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Read and written only on the UI thread: it is set in getInspectionItems and cleared in the
     * posted runnable. While it is true, a second load request does nothing.
     */
    private boolean networkInFlight = false;

    private DbContext dbContext;

    private String vehicleId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pre_inspection_selection, container, false);

        lvItems = v.findViewById(R.id.lvItems);
        pbLoading = v.findViewById(R.id.pbLoading);

        connectionHelper = new ConnectionHelper(getActivity());
        dbContext = new DbContext(getActivity());

        adapter = new InspectionAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final ServerOption option = items.get(i);
                // For example, option value "3" with vehicle ID "V12" gives
                // "Inspection3-VehicleV12". The same pair always rebuilds the same key, which is
                // how an earlier report for it is found again.
                final String fakeOrderNumber = "Inspection" + option.getValue() + "-Vehicle" + vehicleId;
                // Check for inspection report with the same option value and vehicle ID
                final Report existingReport =
                        dbContext.getExistingReportForSurvey(fakeOrderNumber, Report.TYPE_PRESITE_VEHICLE_SURVEY);
                if (existingReport == null) {
                    // There isn't an existing report - create a new one
                    createNewReport(fakeOrderNumber, option.getValue());
                } else {
                    // There is an existing report
                    // Ask the user if they'd like to continue with the old report,
                    // or create a new one
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_existing_inspection_title))
                            .setMessage(getString(R.string.survey_existing_inspection_message))
                            .setPositiveButton(getString(R.string.survey_existing_inspection_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    moveToInspectionStart(existingReport.getId());
                                }
                            })
                            .setNegativeButton(getString(R.string.survey_existing_inspection_new), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The old report is deleted before the new one is created, so
                                    // two reports with the same key do not both exist.
                                    dbContext.deleteReport(existingReport);
                                    createNewReport(fakeOrderNumber, option.getValue());
                                }
                            }).build().show(getChildFragmentManager(), "_CHOICEDIALOG");
                }
            }
        });

        // Read after the click listener is installed but before any row can be tapped, so the
        // listener always sees this value.
        if (getArguments() != null && getArguments().containsKey(ARG_VEHICLE_ID)) {
            vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        }

        // The load starts every time the view is created, so the types are fetched again after the
        // view is recreated.
        getInspectionItems();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Select Inspection", null);
    }

    // Creates a new inspection report with the given order number and inspection type ID (optionValue)
    // then moves to the next screen
    private void createNewReport(String orderNumber, String optionValue) {
        // Creates the report row with the pre-site vehicle survey type, the name of its upload
        // endpoint and the made-up order number as its key.
        Report r = new Report(Report.TYPE_PRESITE_VEHICLE_SURVEY,
                "uploadVehicleInspectionSurvey.aspx", orderNumber);
        // insertReport returns the new row ID, which links both ReportData rows to this report and
        // is passed on to the next screen.
        int rId = dbContext.insertReport(r);
        ReportData r1 = new ReportData(rId, "vehicleID", vehicleId);
        dbContext.insertReportData(r1);
        ReportData r2 = new ReportData(rId, "inspectionTypeID", optionValue);
        dbContext.insertReportData(r2);

        // Navigation happens only after both data rows are written, so the mileage screen opens a
        // report that already holds its vehicle and inspection type.
        moveToInspectionStart(rId);
    }

    // Navigates to the inspection start screen with the given report ID
    private void moveToInspectionStart(int rId) {
        Bundle b = new Bundle();
        // The mileage screen receives the report ID under the key "_reportId", whether the report
        // is new or was continued.
        b.putInt("_reportId", rId);
        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_PRE_VEHICLE_MILEAGE, b);
    }

    private void getInspectionItems() {
        // Stops a second fetch from starting while one is still running.
        if (networkInFlight) return;
        networkInFlight = true;
        // The list stays hidden and the spinner shows until the posted runnable swaps them back.
        lvItems.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking network call runs on the worker thread. Only the finished result is
                // handed to the UI thread.
                final ArrayList<ServerOption> result = connectionHelper.getOptions("proc_InspectionTypeList", "", null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The assignment runs on the UI thread, so the adapter never sees the list
                        // change between getCount and getView.
                        items = result;
                        adapter.notifyDataSetChanged();
                        lvItems.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                        networkInFlight = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the outer items field on every call instead of keeping its own copy, so it follows
     * each time the list is replaced.
     */
    private class InspectionAdapter extends BaseAdapter {

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                // Reuses the recycled row when there is one. The inflated root is cast to the
                // app's TextView, so that layout's root must be that widget.
                v = getActivity().getLayoutInflater().inflate(R.layout.listitem_simple_option, viewGroup, false);
            }
            ServerOption item = items.get(i);
            ((TextView)v).setText(item.getText());
            return v;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs stay valid only until the list is reloaded.
            return i;
        }
    }
}
