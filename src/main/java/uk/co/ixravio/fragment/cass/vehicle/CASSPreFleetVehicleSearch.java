/*
 * Lets the user search vehicles by keyword and pick one to start a vehicle survey, while keeping a
 * "recently selected" list. Searches run on a worker thread through ConnectionHelper, and the
 * results are handed back to the main thread through the handler. The recent list lives as report
 * data under one shared pre-search report, whose id is kept in the default shared preferences so
 * later visits reuse it. Search results and recent rows sit together in the items list that the
 * swipe adapter reads, with a header row in between. Picking a vehicle creates a new survey
 * report, opens the vehicle menu and adds the vehicle to the recent list if it is not already
 * there.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.widget.TextView;

public class CASSPreFleetVehicleSearch extends Fragment {

    /**
     * Backing list read directly by the adapter; a finished search replaces it wholesale, and
     * picking a vehicle appends to it.
     */
    private ArrayList<VehicleItem> items = new ArrayList<>();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; performSearch uses it to get back from its worker thread.
     */
    private Handler handler = new Handler();

    private ConnectionHelper connectionHelper;
    private EditText etSearch;
    private ListView lvItems;
    private ListView recentItems;
    private ProgressBar pbLoading;
    private VehicleAdapter adapter;

    private DbContext db;
    /**
     * Report id from the arguments, or 0 when there are none; it is passed on to the
     * register-new-vehicle screen and checked for a "RegKey" entry on resume.
     */
    private int reportID;
    /**
     * Set on the main thread before the worker starts and cleared in the posted runnable, so a
     * second search request while one is running is dropped.
     */
    private boolean isSearching = false;
    /**
     * Id of the shared report whose data rows are the recently selected vehicles.
     */
    private int preSearchReportID;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_pre_vehicle_search, container, false);

        etSearch = (EditText) view.findViewById(R.id.etSearch);
        lvItems = (ListView) view.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        connectionHelper = new ConnectionHelper(getActivity());
        adapter = new VehicleAdapter();
        lvItems.setAdapter(adapter);

        db = new DbContext(getActivity());
        if (getArguments() != null) {
            reportID = getArguments().getInt("reportid");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // -1 means no recent-list report exists yet, so one is inserted and its id saved. commit
        // writes synchronously, so the id is stored before anything else reads it.
        preSearchReportID = sharedPreferences.getInt("_PRE_SEARCH_REPORT_ID", -1);

        if(preSearchReportID == -1){
            Report report = new Report(Report.TYPE_PRE_SEARCH_VEHICLE, "", "");
            preSearchReportID = db.insertReport(report);

            editor.putInt("_PRE_SEARCH_REPORT_ID", preSearchReportID);
            editor.commit();
        }

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty box is ignored; text made only of spaces is still
                // searched.
                if (!etSearch.getText().toString().equals(""))
                    performSearch(etSearch.getText().toString());
            }
        });

        view.findViewById(R.id.btnRegNewVehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("reportid", reportID);
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_REGISTER_NEW_VEHICLE, args);
            }
        });

        // The first view shows just the recent block (header plus stored rows), or nothing if no
        // vehicle has been picked yet.
        insertLastSearchResultToItems(items);

        adapter.notifyDataSetChanged();
        return view;
    }

    /**
     * Appends a header and then one VEHICLE row per stored entry of the pre-search report. It does
     * nothing when there are no stored entries or when the list already holds a header, so a
     * second call on the same list adds nothing.
     */
    private void insertLastSearchResultToItems(ArrayList<VehicleItem> vehicles) {
        ArrayList<ReportData> data = db.getReportData(preSearchReportID);

        if(data != null && data.size() > 0) {

            boolean hasHeader = false;
            for (VehicleItem item : vehicles) {
                if (item.itemType == VehicleItem.HEADER) {
                    hasHeader = true;
                }
            }


            if (hasHeader == false) {
                // The "|" row string is never parsed, because only VEHICLE items split their
                // string.
                vehicles.add(new VehicleItem(VehicleItem.HEADER, "|"));

                for (ReportData d : data) {
                    vehicles.add(new VehicleItem(VehicleItem.VEHICLE, d.getValue()));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle("Select Vehicle", null);

        ReportData d;
        // The key is deleted before searching so the next resume does not repeat the same search.
        if((d = db.getReportData(reportID, "RegKey")) != null){
            String value = d.getValue();
            if(value != null){
                db.deleteReportData(reportID, "RegKey");
                performSearch(value);
            }
        }
    }

    /**
     * Hides the keyboard and swaps the list for the spinner, then fetches on a new thread. Each
     * non-empty line of the response becomes a VehicleItem; for example, "12|a|REG1\n\n" gives one
     * item with id 12 and registration REG1.
     */
    private void performSearch(final String keyword) {
        if (isSearching) return;
        isSearching = true;

        ((FragmentHolder) getActivity()).hideKeyboard();
        lvItems.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] results = connectionHelper.getPreVehicles(keyword).split("\n");

                final ArrayList<VehicleItem> newItems = new ArrayList<>();
                for (String result : results) {
                    if (!result.equals(""))
                        newItems.add(new VehicleItem(result));
                }

                // newItems never holds a header at this point, so the recent block is always
                // appended after the results whenever stored entries exist.
                insertLastSearchResultToItems(newItems);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran, so the views
                        // are only touched while it is still added. isSearching is reset either
                        // way so the guard cannot stay stuck.
                        if (isAdded()) {
                            items = newItems;

                            adapter.notifyDataSetChanged();
                            lvItems.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.GONE);
                        }

                        isSearching = false;
                    }
                });
            }
        }).start();
    }

    /**
     * BaseSwipeAdapter splits row building into generateView (inflate once) and fillValues (bind).
     * Rows read the outer items field, so swapping that field and notifying is enough to refresh.
     */
    private class VehicleAdapter extends BaseSwipeAdapter {

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Id of the SwipeLayout inside each row layout.
            return R.id.slSwipeTarget;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {

            VehicleItem item = items.get(position);
            // The holder is kept in the view's tag so fillValues can reach the title and button of
            // a reused row.
            View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_pre_vehicle_item_swipe, parent, false);

            Holder holder = new Holder();
            holder.title = (TextView) view.findViewById(R.id.tvTitle);
            holder.jobMenu = (Button) view.findViewById(R.id.btnJobMore);
            holder.jobMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions, 0, 0, 0);
            holder.jobMenu.setCompoundDrawablePadding(20);

            view.setTag(holder);

            return view;
        }

        @Override
        public void fillValues(final int position, View convertView) {
            final SwipeLayout swipe = (SwipeLayout) convertView;
            final VehicleItem item = items.get(position);

            Holder holder = (Holder) convertView.getTag();

            // Header rows get a grey background, no swipe and a non-clickable button. The else
            // branch turns swipe back on and clears the background, because a row view may have
            // last shown a header.
            if(item.getItemType() == VehicleItem.HEADER) { //header
                holder.title.setText("Recently selected vehicles -");
                holder.title.setBackgroundResource(R.color.divider_grey);
                holder.jobMenu.setClickable(false);

                swipe.setSwipeEnabled(false);
            }else {
                swipe.setSwipeEnabled(true);
                holder.title.setBackgroundColor(Color.TRANSPARENT);
                holder.title.setText(item.getRegistration());

                // The listener is replaced on every bind so it captures the item now at this
                // position.
                holder.jobMenu.setOnClickListener(new View.OnClickListener() { //on choose option for vehicle.
                    @Override
                    public void onClick(View v) {
                        // Each tap creates a fresh survey report, even for a vehicle picked
                        // before.
                        final Report report = new Report(Report.TYPE_PRE_VEHICLE_SURVEY, "uploadVehicleInspectionSurvey.aspx", "");
                        int reportId = db.insertReport(report);

                        // The vehicle id is stored as "vehicleID"; the condition-check screen
                        // reads that key to tag its photos.
                        ReportData vID = new ReportData(reportId, "vehicleID", String.valueOf(item.getId()));
                        ReportData vehicleData = new ReportData(reportId, "vehicle", item.postDataString());

                        db.insertReportData(vID);
                        db.insertReportData(vehicleData);

                        Bundle args = new Bundle();
                        args.putInt("_reportId", reportId);
                        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_MENU, args);

                        // A vehicle counts as already recent when its raw row string matches a
                        // stored value exactly.
                        boolean inserted = false;
                        for(ReportData d : db.getReportData(preSearchReportID)){
                            if(d.getValue().equals(item.getItemString())) {
                                inserted = true;
                                break;
                            }
                        }

                        if(!inserted){
                            // Keys follow the count of existing entries; with three stored rows
                            // the new one becomes item_3.
                            String dbKey = "item_0";

                            ArrayList<ReportData> existingData = db.getReportData(preSearchReportID);
                            if(existingData != null){
                                dbKey = "item_" + existingData.size();
                            }

                            ReportData data = new ReportData(preSearchReportID, dbKey, item.getItemString());
                            db.insertReportData(data);
                            // Appending to the list on screen shows the new recent entry at once,
                            // after any search results and the earlier recent rows.
                            items.add(item);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for vehicle rows and 1 for the header.
            return items.get(position).getItemType();
        }

        private class Holder {
            TextView title;
            Button jobMenu;
        }
    }

    /**
     * One list row. A VEHICLE row string is pipe-separated, with the integer id in field 0 and the
     * registration in field 2. If parsing fails the stack trace is printed and the row keeps id 0
     * and a null registration, while the full string is still stored.
     */
    private class VehicleItem {

        public static final int VEHICLE = 0;
        public static final int HEADER = 1;

        private int id;
        private String registration;
        private int itemType;

        private String itemString;

        /**
         * Only VEHICLE rows are parsed; a header just keeps its string.
         */
        public VehicleItem(int type, String rowString){
            this.itemType = type;

            if(itemType == VEHICLE) {
                String[] fields = rowString.split("\\|");
                try {
                    this.id = Integer.parseInt(fields[0]);
                    this.registration = fields[2];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.itemString = rowString;
        }

        /**
         * Always builds a VEHICLE row, as used for each line of a search response.
         */
        public VehicleItem(String itemString){
            this.itemType = VEHICLE;

            String[] fields = itemString.split("\\|");
            try {
                this.id = Integer.parseInt(fields[0]);
                this.registration = fields[2];
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.itemString = itemString;
        }

        public int getId() {
            return id;
        }

        public String getRegistration(){
            return registration;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        public String getItemString() {
            return itemString;
        }

        /**
         * Turn format of fields from a | b | c | to (a,b,c)
         * @return The post data String.
         */
        public String postDataString(){
            String ret = "";
            try {
                // String.split drops trailing empty fields, so "12||REG1|" gives ["12","","REG1"],
                // which is built into (12,"",REG1).
                String[] fields = itemString.split("\\|");

                ret += "(";
                for (int i = 0; i < fields.length - 1; i++) {
                    if (fields[i].length() > 0)
                        ret += fields[i] + ",";
                    else
                        ret += "\"\",";
                }

                // For a string with no non-empty field, such as "|", the split array is empty and
                // this index throws, so the catch returns "".
                ret += fields[fields.length - 1] + ")";
            }catch(Exception ex){
                ex.printStackTrace();
                ret = "";
            }

            return ret;
        }
    }


}
