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
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.widget.TextView;

/**
 * Lets the operative record the site restrictions for a CASS survey as yes/no answers.
 */
public class CASSRestrictions extends Fragment {

    // Static variables
    public static final String ARG_REPORT_ID = "_reportId";

    // UI Components
    private Button btnNext;
    /**
     * Holds one inflated row per restriction; each row and its radio group carry the report data
     * key as their tag.
     */
    private LinearLayout llRestrictionItems;

    // Class variables
    private DbContext dbContext;
    /**
     * Kept because the rows are built in a posted Runnable after onCreateView has returned, where
     * the method parameter is out of reach.
     */
    private LayoutInflater inflater;
    /**
     * Stays 0 when the fragment is opened without arguments.
     */
    private int reportId = 0;

    public CASSRestrictions() {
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
        View view = inflater.inflate(R.layout.fragment_cass_restrictions, container, false);

        // Get UI component references
        llRestrictionItems = view.findViewById(R.id.llRestrictionItems);
        btnNext = view.findViewById(R.id.btnNext);

        // Create database context
        dbContext = new DbContext(getActivity());

        // Map Inflater for use within post event
        this.inflater = inflater;
        // Define report
        if (getArguments() != null) reportId = getArguments().getInt(ARG_REPORT_ID);
        // Add radio group items
        new Handler().post(new Runnable() {
            // Runs on a later pass of the main loop, once onCreateView has returned. The first
            // argument is the report data key the answer is stored under, and call order is
            // display order.
            @Override
            public void run() {
                createRadioGroupItem("Restrictions2WayWorking", getString(R.string.survey_restrictions_two_man_working));
                createRadioGroupItem("RestrictionsHospitalArea", getString(R.string.survey_hospital_area));
                createRadioGroupItem("RestrictionsPrivateRoad", getString(R.string.survey_private_road));
                createRadioGroupItem("RestrictionsBusyJunction", getString(R.string.survey_busy_junction));
                createRadioGroupItem("RestrictionsBusStop", getString(R.string.survey_bus_stop));
                createRadioGroupItem("RestrictionsCabRedRoute", getString(R.string.survey_cab_red_route));
                createRadioGroupItem("RestrictionsSchoolArea", getString(R.string.survey_school_area));
                createRadioGroupItem("RestrictionsRestrictiveParking", getString(R.string.survey_restrictive_parking));
                createRadioGroupItem("RestrictionsNearCrossing", getString(R.string.survey_near_crossing));
                createRadioGroupItem("RestrictionsPCPFloodPlain", getString(R.string.survey_pcp_flood_plain));
            }
        });
        // Add event listener to next button
        btnNext.setOnClickListener(new View.OnClickListener(){
            // Passes the same report id on so the next screen keeps editing this report.
            @Override
            public void onClick(View view) {
                // Create arguments bundle
                Bundle args = new Bundle();
                // Define report id within bundle
                args.putInt(ARG_REPORT_ID, reportId);
                // Go to next fragment
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAFFIC_MANAGEMENT, args);
            }
        });

        // Define menu options
        setHasOptionsMenu(true);
        // Finally return created view
        return view;
    }

    /**
     * Called when the fragment resumes after being placed on the background
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set activity title
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_restrictions), null);
    }

    /**
     * Adds the camera action, which opens PhotoActivity for this report's order number with photos
     * auto-queued.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cass_generic, menu);
        MenuItem cameraItem = menu.findItem(R.id.action_camera);
        // Define on click listener
        cameraItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Looked up on each tap rather than cached, so the current stored order number is
                // used.
                String jobNumber = dbContext.getReportOrderNumber(reportId);
                // Create intent
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                // Set type
                intent.putExtra("_photoType", "139");
                intent.putExtra("_jobClient", "-1"); // No client ID
                // Start activity
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Method to insert a radio group item into "llRestrictionItems" dynamically
     */
    public void createRadioGroupItem(String tag, String title) {
        // Inflate the item view
        View rgItem = inflater.inflate(R.layout.include_bml_radio_group_item, llRestrictionItems, false);
        // The row tag and the group tag are both set to the key. The listener reads the key back
        // from the group, so one listener body serves every row.
        rgItem.setTag(tag);
        // Set title of view
        TextView tvTitle = rgItem.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        // Attach tag and event listener to radio group
        final RadioGroup rgRadioGroup = rgItem.findViewById(R.id.rgRadioGroup);
        rgRadioGroup.setTag(tag);
        // This listener is attached before the check() call below, so the initial check also fires
        // it and writes the shown answer to the database, unless the layout already has that
        // button checked.
        rgRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
                // Radio button id dictates boolean value
                String checkStatus = (radioButtonId == R.id.rbYes) ? "1" : "0";
                // Define new report data
                ReportData reportData = new ReportData(reportId, (String) radioGroup.getTag(), checkStatus);
                // Attempt to add/replace into the database
                dbContext.insertReportData(reportData);
            }
        });
        // Check if data already exists
        ReportData reportData = dbContext.getReportData(reportId, tag);
        // Defaults to No when nothing is stored or the stored value is anything but "1".
        int rgItemIdToCheck = R.id.rbNo;
        if (reportData != null && reportData.getValue().equals("1")) rgItemIdToCheck = R.id.rbYes;
        rgRadioGroup.check(rgItemIdToCheck);
        // Rows are appended, so they appear in the order createRadioGroupItem is called.
        llRestrictionItems.addView(rgItem);
    }

}
