package uk.co.ixravio.fragment.presite;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.widget.TextView;

/**
 * Vehicle check list. Here a checked switch means "no fault" and hides the comment area, while an
 * unchecked switch reveals it. This is the reverse of the plant screens.
 */
public class PreVehicleCondition extends Fragment {

    /*
     * Constants
     */

    public static final String ARG_REPORT_ID = "_reportId";

    /*
     * Class Members
     */

    private ScrollView svScroll;
    private LinearLayout llItems;
    private Button btnNext;
    private ArrayList<CheckItem> items = new ArrayList<>();
    private DbContext dbContext;
    private Handler handler = new Handler();
    /**
     * Stays -1 when no argument is supplied.
     */
    private int reportId = -1;

    /*
     * Public Methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_pre_vehicle_checks, container, false);

        // Initiate Views
        svScroll = (ScrollView) fragmentView.findViewById(R.id.svScroll);
        llItems = (LinearLayout) fragmentView.findViewById(R.id.llItems);
        btnNext = (Button) fragmentView.findViewById(R.id.btnNext);
        dbContext = new DbContext(getActivity());

        // Retrieve arguments
        if (getArguments() != null)
            reportId = getArguments().getInt(ARG_REPORT_ID, -1);

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveForm();

                // Notify activity to navigate to the next plant checks fragment
                Bundle bundle = new Bundle();
                // Only the report id is passed; no mode argument is added.
                bundle.putInt(ARG_REPORT_ID, reportId);
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_PRE_PLANT_CHECK, bundle);
            }

        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Obtain the list of items to show to the User
        if (items.size() == 0)
            generateItems();

        // Remove any Views from the previous onResume call
        llItems.removeAllViews();

        // Generate the Views, pre-polulating saved data from the DB
        generateViews();

        ((FragmentHolder) getActivity()).setTitle("Vehicle Condition", null);
    }

    /*
     * Private Methods
     */

    /**
     * Generate the check items and store the items in a List.
     */
    private void generateItems() {
        // Clear previous elements
        items.clear();

        // Build items
        items.add(new CheckItem("Oil", "checkQ1", "705"));
        items.add(new CheckItem("Lights", "checkQ2", "706"));
        items.add(new CheckItem("Tyres", "checkQ3", "707"));
        items.add(new CheckItem("Wheel Nuts", "checkQ4", "708"));
        items.add(new CheckItem("Steering", "checkQ5", "709"));
        items.add(new CheckItem("Brakes", "checkQ6", "710"));
        items.add(new CheckItem("Wipers", "checkQ7", "711"));
        items.add(new CheckItem("Washer", "checkQ8", "712"));
        items.add(new CheckItem("Bodywork", "checkQ9", "713"));
        items.add(new CheckItem("Windscreen", "checkQ10", "714"));
    }

    /**
     * Generate the {@link android.view.View} representation of the provided items from
     * {@link #items}. Default values will be set to true where a switch is provided and
     * saved data will be loaded where possible.
     */
    private void generateViews() {
        for (int i = 0; i < items.size(); i++) {
            final View view = getActivity().getLayoutInflater().inflate(R.layout.include_pre_vehicle_condition_item, null, false);

            final CheckItem item = items.get(i);

            // Set SwitchCompat tag and add onCheckChanged listener
            final SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.swSwitch);
            switchCompat.setTag(item.getDbKey());
            final LinearLayout llExpandingArea = (LinearLayout) view.findViewById(R.id.llExpandingArea);
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Add a transition animation on the parent LinearLayout
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        TransitionManager.beginDelayedTransition(llItems);

                    String value;

                    // Set the visibility of the expandable area
                    if (isChecked) {
                        // Checked means no fault, so the comment area collapses.
                        llExpandingArea.setVisibility(View.GONE);
                        value = "1";
                    } else {
                        llExpandingArea.setVisibility(View.VISIBLE);
                        value = "0";
                    }

                    saveReportData((String) buttonView.getTag(), value);

                    // Scroll to this switch view
                    final int scrollToY = ((View) buttonView.getParent().getParent()).getTop();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                svScroll.smoothScrollTo(0, scrollToY);
                            }

                        }, 400);
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                svScroll.smoothScrollTo(0, scrollToY);
                            }

                        });
                    }
                }
            });

            // Obtain saved data (if any)
            String value = loadReportData((String) switchCompat.getTag(), null);
            if (value != null) {
                if (value.equals("1")) {
                    // Item reported no fault when saved
                    switchCompat.setChecked(true);
                } else {
                    // Item reported a fault when saved
                    switchCompat.setChecked(false);
                    // Set explicitly because setChecked(false) does not fire the listener when the
                    // switch is already unchecked.
                    llExpandingArea.setVisibility(View.VISIBLE);
                }
            } else {
                // No saved value defaults to "no fault". If this changes the switch, the listener
                // stores "1" immediately.
                switchCompat.setChecked(true);
            }

            // Set the title for the item
            ((TextView) view.findViewById(R.id.tvTitle)).setText(item.getTitle());

            // Handle displaying of comments
            EditText etComments = (EditText) view.findViewById(R.id.etComments);
            // The comments key is the dbKey plus "Comments", for example "checkQ1Comments". This
            // differs from the "Comment" suffix used by the plant screens.
            etComments.setTag(item.getDbKey() + "Comments");
            String comments = loadReportData((String) etComments.getTag(), "");
            etComments.setText(comments);

            // Handle photo button being pressed
            view.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Save the form, just in case there were any changes before navigating
                    saveForm();

                    // Navigate to the photo camera interface
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    // No report id is passed here. The job number is the literal placeholder
                    // "N/A".
                    intent.putExtra("_autoQueue", true);
                    intent.putExtra("_jobNumber", "N/A");
                    intent.putExtra("_photoType", item.getPhotoTypeID());
                    startActivity(intent);
                }

            });

            // Add the view to the list
            llItems.addView(view);
        }
    }

    /**
     * Save the form to the database using {@link ReportData}
     */
    public void saveForm() {
        // Iterate over each view for analyzing
        for (int i = 0; i < llItems.getChildCount(); i++) {
            // View container
            View itemView = llItems.getChildAt(i);

            // Obtain the SwitchCompat
            SwitchCompat switchCompat = (SwitchCompat) itemView.findViewById(R.id.swSwitch);

            // Comments are kept only for faulted items. Switching back to "no fault" deletes the
            // stored comment on the next save.
            if (switchCompat.isChecked()) {
                // User reported that this item shows no problems. No need to save the comment to the DB
                dbContext.deleteReportData(reportId, switchCompat.getTag() + "Comments");
            } else {
                // Obtain the comments from the EditText
                EditText etComments = (EditText) itemView.findViewById(R.id.etComments);

                // Save the Tag (Key) and the value
                saveReportData((String) etComments.getTag(), etComments.getText().toString());
            }
        }
    }

    /**
     * Place default or update {@link ReportData} into the database
     *
     * @param key   The key for the data being saved
     * @param value The value for the data being saved
     */
    private void saveReportData(String key, String value) {
        ReportData data = new ReportData(reportId, key, value);
        dbContext.insertReportData(data);
    }

    /**
     * Obtain {@link ReportData} from the database and return the data's <i>value</i>
     *
     * @param key      The key for the data being loaded
     * @param fallback The String value to return if there was no data for the provided key
     * @return The value of the data in the database
     */
    private String loadReportData(String key, String fallback) {
        // Returns the fallback only when no row exists for this report and key.
        ReportData data = dbContext.getReportData(reportId, key);
        return data != null ? data.getValue() : fallback;
    }

    /*
     * Inner Classes
     */

    private class CheckItem {

        private String title;
        private String dbKey;
        private String photoTypeID;

        public CheckItem(String title, String dbKey, String photoTypeID) {
            this.title = title;
            this.dbKey = dbKey;
            this.photoTypeID = photoTypeID;
        }

        /**
         * @return The title associated with this check item
         */
        public String getTitle() {
            return title;
        }

        /**
         * Set the title for this check item
         *
         * @param title The item's new title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return The key intended to be used when storing/retrieving data to the database
         */
        public String getDbKey() {
            return dbKey;
        }

        /**
         * Set the key for saving/retrieving data from the database
         *
         * @param dbKey The new key for this item
         */
        public void setDbKey(String dbKey) {
            this.dbKey = dbKey;
        }

        /**
         * @return The XRM photo type ID
         */
        public String getPhotoTypeID() {
            return photoTypeID;
        }

        /**
         * Set the XRM photo type ID
         *
         * @param photoTypeID The photo type ID to be used with this item
         */
        public void setPhotoTypeID(String photoTypeID) {
            this.photoTypeID = photoTypeID;
        }

    }

}
