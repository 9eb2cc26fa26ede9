/*
 * Shows the job menu as a grid of tiles, each pairing a title with a FragmentHolder screen id and
 * optional arguments. The tiles are built once per fragment instance from the job number and
 * report id in the arguments. The adapter then draws them, and a tap on a tile navigates to its
 * screen with its bundle. Tiles pointing at screen 16 are drawn but ignore taps, and the branding
 * area is shown only for one user role.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.widget.SquareTextView;

public class CASSPreVehicleMenu extends Fragment {

    public static final String ARG_JOB_NUMBER = "_jobNumber";
    public static final String ARG_REPORT_ID = "_reportId";
    private GridView gvItems;
    private FrameLayout flBrandingContainer;
    private ImageView ivBranding;

    /**
     * The list lives as long as the fragment instance, not the view, so it keeps its items when
     * the view is recreated from the back stack.
     */
    private ArrayList<JobItem> jobItems = new ArrayList<>();

    private JobMenuAdapter adapter;
    private String jobNumber = null;
    /**
     * This stays -1 unless the arguments hold a report id, and that value is what the inspections
     * tile passes on.
     */
    private int reportId = -1;

    public CASSPreVehicleMenu() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_cass_job_menu, container, false);
        gvItems = (GridView) v.findViewById(R.id.gvItems);
        flBrandingContainer = v.findViewById(R.id.flBrandingContainer);
        ivBranding = v.findViewById(R.id.ivBranding);
        if (getArguments() != null){
            if (getArguments().containsKey(ARG_JOB_NUMBER)){
                jobNumber = getArguments().getString(ARG_JOB_NUMBER);
            }
            if (getArguments().containsKey(ARG_REPORT_ID)){
                reportId = getArguments().getInt(ARG_REPORT_ID);
            }
        }
        // Building only when the list is empty stops a recreated view from adding a second set of
        // tiles. It also means later argument changes do not rebuild them.
        if (jobItems.size() == 0){
            setupGridItems();
        }

        adapter = new JobMenuAdapter();
        gvItems.setAdapter(adapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid position i is the index into jobItems, since the adapter lays the items out
                // in list order.
                JobItem jobItem = jobItems.get(i);
                // Screen 16 marks entries that are not available from this menu
                if (jobItem.getScreen() == 16){
                    return;
                }
                ((FragmentHolder) getActivity()).navigate(jobItem.getScreen(), jobItem.getArgs());
            }
        });

        String userRole = AuthenticationHelper.getUserRole(getActivity());
        // A null role, or any role other than the exact string "961", hides the branding
        // container.
        boolean isBrandingAccount = userRole != null && userRole.equals("961");

        if (!isBrandingAccount){
            flBrandingContainer.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle(getString(R.string.jobmenu_title), null);
    }

    /**
     * Adds nine tiles in a fixed order. Surveys opens the survey select screen only when a job
     * number was given; otherwise it falls to 16 like the disabled tiles. Inspections always opens
     * the condition check screen with the report id. Tiles made with the two-argument constructor
     * have null args, but they all point at 16, so they are never navigated with.
     */
    private void setupGridItems(){
        Bundle args = new Bundle();
        // The job number goes in even when null, but a null job number also routes the tile to 16,
        // so the bundle is then never used.
        args.putString(ARG_JOB_NUMBER, jobNumber);
        int destination = 16;
        if (jobNumber != null){
            destination = FragmentHolder.SCREEN_CASS_SURVEY_SELECT;
        }
        jobItems.add(new JobItem(getString(R.string.jobmenu_surveys), destination, args));
        jobItems.add(new JobItem(getString(R.string.jobmenu_audits), 16));

        Bundle b = new Bundle();
        b.putInt(ARG_REPORT_ID, reportId);
        jobItems.add(new JobItem(getString(R.string.jobmenu_inspections), FragmentHolder.SCREEN_CASS_PRE_VEHICLE_CONDITION_CHECK, b));
        jobItems.add(new JobItem(getString(R.string.jobmenu_worklog), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_risk_assessments), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_stores), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_close_call), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_photos), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_measures), 16));
    }

    @Override
    public String toString() {
        return "_CASS_JOB_MENU";
    }

    private class JobMenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobItems.size();
        }

        @Override
        public Object getItem(int i) {
            return jobItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, which holds because the list is filled only once, while it
            // is empty.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // A new cell is inflated only when there is no recycled one. Its title view is cached
            // in a Holder tag so recycled cells skip the lookup.
            if (view == null) {
                holder = new Holder();
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_cass_job_menu_item, viewGroup, false);

                holder.title = (SquareTextView) view.findViewById(R.id.tvTitle);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            JobItem item = jobItems.get(i);
            holder.title.setText(item.getTitle());

            // The tile is matched by its string resource title, so only the inspections tile is
            // drawn black. Every other tile is grey, including surveys when it is enabled.
            if (item.getTitle().equals(getString(R.string.jobmenu_inspections))){
                holder.title.setTextColor(Color.BLACK);
            } else {
                holder.title.setTextColor(Color.GRAY);
            }

            return view;
        }

        private class Holder {
            SquareTextView title;
        }
    }



    /**
     * Holds one tile: its title text, target screen id, and the bundle handed to navigate.
     */
    private class JobItem {
        private String title;
        private int screen;
        private Bundle args;

        public JobItem(String title, int screen) {
            this.title = title;
            this.screen = screen;
        }

        public JobItem(String title, int screen, Bundle args) {
            this.title = title;
            this.screen = screen;
            this.args = args;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getScreen() {
            return screen;
        }

        public void setScreen(int screen) {
            this.screen = screen;
        }

        public Bundle getArgs() {
            return args;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }
    }
}
