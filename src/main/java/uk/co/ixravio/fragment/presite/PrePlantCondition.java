package uk.co.ixravio.fragment.presite;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.widget.TextView;

/**
 * This fragment will be used to design some of the Pre-Plant Checks.
 * The mode is set by {@code _viewMode}. Modes are set as constants,
 * such as {@link #MODE_PART_ONE}
 */
public class PrePlantCondition extends Fragment {

    /*
     * Constants
     */

    public static final int MODE_PART_ONE = 1;
    /**
     * ARG_MODE takes MODE_PART_ONE or MODE_PART_TWO. The code only ever tests for equality with
     * MODE_PART_ONE, so any other value gets the part-two items, navigation and hidden PAT date.
     */
    public static final int MODE_PART_TWO = 2;
    public static final String ARG_REPORT_ID = "_reportId";
    public static final String ARG_MODE = "_viewMode";

    /**
     * Each suffix is appended to an item's dbKey to form a per-item field key, for example
     * "plantCheck1Q1" + "ItemRef" gives "plantCheck1Q1ItemRef".
     */
    private final String SUFFIX_ITEM_REF = "ItemRef";
    private final String SUFFIX_PAT_DATE = "PATTestServiceDate";
    private final String SUFFIX_CALIBRATION_DATE = "CalibServiceDate";
    private final String SUFFIX_COMMENTS = "Comment";

    /*
     * Class Members
     */

    private LinearLayout llItems;
    private ScrollView svScroll;
    private Button btnNext;
    /**
     * Built once per fragment instance and kept across resumes, so the item set follows the mode
     * read on the first resume.
     */
    private ArrayList<ConditionItem> items = new ArrayList<>();
    private DbContext dbContext;
    private Handler handler = new Handler();
    private int reportId = -1;
    private int viewMode = MODE_PART_ONE;
    /**
     * Stored dates are a four-digit year, two-digit month and two-digit day joined by hyphens.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Holds the most recently shown dialog so the date listener can dismiss it.
     */
    private DatePickerDialog datePickerDialog;

    /*
     * Public Methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentLayout = inflater.inflate(R.layout.fragment_pre_plant_checks, container, false);

        // Instantiate Views
        llItems = (LinearLayout) fragmentLayout.findViewById(R.id.llItems);
        svScroll = (ScrollView) fragmentLayout.findViewById(R.id.svScroll);
        btnNext = (Button) fragmentLayout.findViewById(R.id.btnNext);
        dbContext = new DbContext(getActivity());

        // Retrieve arguments
        if (getArguments() != null) {
            // A missing report id leaves -1, and every read and write then uses -1.
            if (getArguments().containsKey(ARG_REPORT_ID))
                reportId = getArguments().getInt(ARG_REPORT_ID, -1);

            viewMode = getArguments().getInt(ARG_MODE, MODE_PART_ONE);
        }

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves references and comments before leaving; only checked rows are written.
                saveForm();

                if (viewMode == MODE_PART_ONE) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_REPORT_ID, reportId);
                    // Part one hands the same report on with MODE_PART_TWO so the next screen
                    // lists the second item set.
                    bundle.putInt(ARG_MODE, MODE_PART_TWO);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_PRE_PLANT_CHECK, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_REPORT_ID, reportId);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_PRE_VEHICLE_PICS, bundle);
                }
            }

        });

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Build items
        if (items.size() == 0) generateItems();

        // Remove any views from the last onResume;
        llItems.removeAllViews();

        // Generate Views and populate saved data
        generateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Typed references and comments are saved before onResume rebuilds the rows from the
        // database.
        saveForm();
    }

    /*
     * Private Methods
     */

    /**
     * Generate the list of items
     */
    private void generateItems() {
        // Clear any items previously added;
        items.clear();

        // Any mode other than MODE_PART_ONE builds the part-two list.
        if (viewMode == MODE_PART_ONE) {
            // Insert the Switch items
            items.add(new ConditionItem("GDU 1 Charger", "plantCheck1Q1", "715"));
            items.add(new ConditionItem("Submersible Pump & Hose", "plantCheck1Q2", "716"));
            items.add(new ConditionItem("Air Blower", "plantCheck1Q3", "718"));
            items.add(new ConditionItem("Radio & Charger (1)", "plantCheck1Q4", "719"));
            items.add(new ConditionItem("Radio & Charger (2)", "plantCheck1Q5", "720"));
            items.add(new ConditionItem("Spider Ball", "plantCheck1Q6", "734"));
            items.add(new ConditionItem("Extension Leads", "plantCheck1Q7", "735"));
            items.add(new ConditionItem("Duct Inflation Tool", "plantCheck1Q8", "736"));
        } else {
            // Insert the Switch items
            items.add(new ConditionItem("Generator", "plantCheck2Q1", "717"));
            items.add(new ConditionItem("Fire Extinguisher", "plantCheck2Q2", "721"));
            items.add(new ConditionItem("First Aid Kit", "plantCheck2Q3", "722"));
            items.add(new ConditionItem("Drill Volt (1)", "plantCheck2Q4", "723"));
            items.add(new ConditionItem("Drill Volt (2)", "plantCheck2Q5", "724"));
            items.add(new ConditionItem("Jack Stands", "plantCheck2Q6", "725"));
            items.add(new ConditionItem("Cobra", "plantCheck2Q7", "726"));
            items.add(new ConditionItem("Light Single", "plantCheck2Q8", "727"));
            items.add(new ConditionItem("Cat/RD8000 RX10", "plantCheck2Q9", "728"));
            items.add(new ConditionItem("Gene/RD8000 TX10", "plantCheck2Q10", "729"));
            items.add(new ConditionItem("Belt/Harness No 11", "plantCheck2Q11", "730"));
            items.add(new ConditionItem("Lanvard", "plantCheck2Q12", "731"));
            items.add(new ConditionItem("Roach Pole", "plantCheck2Q13", "732"));
            items.add(new ConditionItem("Ladders", "plantCheck2Q14", "733"));
        }
    }

    /**
     * Generate the views for each item from {@link #items} and set saved
     * report data where possible
     */
    private void generateViews() {
        for (int i = 0; i < items.size(); i++) {
            final ConditionItem item = items.get(i);

            View itemView = getActivity().getLayoutInflater().inflate(R.layout.include_pre_plant_order_item, null, false);
            ((TextView) itemView.findViewById(R.id.tvTitle)).setText(item.getTitle());
            final View expandingView = itemView.findViewById(R.id.llExpandingArea);

            // Setup the onCheckChangedListener for the Switch View
            final SwitchCompat switchCompat = (SwitchCompat) itemView.findViewById(R.id.swSwitch);
            // The tag carries the item's dbKey. saveForm and the listeners read keys back from it,
            // so it must be set before any saved data is loaded.
            switchCompat.setTag(item.getDbKey());
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Add a transition animation on the parent LinearLayout
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        TransitionManager.beginDelayedTransition(llItems);

                    String value;

                    // Set the visibility of the expandable area
                    if (isChecked) {
                        expandingView.setVisibility(View.VISIBLE);
                        value = "1";
                    } else {
                        expandingView.setVisibility(View.GONE);
                        value = "0";
                    }

                    // The switch state is written at once under the item's dbKey as "1" or "0",
                    // whether or not Next is pressed.
                    saveReportData((String) buttonView.getTag(), value);

                    // Scroll the ScrollView to be at the top of the buttonView's View
                    final View scrollToView = (View) buttonView.getParent().getParent();
                    // TransitionManager needs KITKAT. The 400 ms delay scrolls after the expand or
                    // collapse begins; older devices get no transition and scroll on the next
                    // loop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // getTop() is read when the runnable runs, after the layout has
                                // changed.
                                svScroll.smoothScrollTo(0, scrollToView.getTop());
                            }

                        }, 400);
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                svScroll.smoothScrollTo(0, scrollToView.getTop());
                            }

                        });
                    }

                }
            });

            // Populate saved data (if any)
            String value = loadReportData((String) switchCompat.getTag(), null);
            // With no saved value the switch keeps its layout default. setChecked fires the
            // listener only when the state actually changes, which rewrites the same value and
            // schedules a scroll.
            if (value != null) {
                if (value.equals("1")) {
                    // Item was switched on when saved
                    switchCompat.setChecked(true);
                } else {
                    // Item was switched off when saved
                    switchCompat.setChecked(false);
                }
            }

            // Populate item reference
            String itemRef = loadReportData(switchCompat.getTag() + SUFFIX_ITEM_REF, "");
            ((EditText) itemView.findViewById(R.id.etItemRef)).setText(itemRef);

            // Populate PAT test service date button
            final Button btnPatDate = (Button) itemView.findViewById(R.id.btnPatServiceDate);
            // PAT test dates exist only in part one; the button is hidden in part two.
            if (viewMode == MODE_PART_ONE) {
                final String patServiceKey = switchCompat.getTag() + SUFFIX_PAT_DATE;
                btnPatDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDateDialog((Button) v, patServiceKey, "Pat Test Service Date");
                    }

                });
                // A null fallback tells "never set" apart from a stored value.
                String patDateValue = loadReportData(patServiceKey, null);
                if (patDateValue == null) {
                    btnPatDate.setText("Pat Test Service Date: Tap to set");
                } else {
                    btnPatDate.setText("Pat Test Service Date: " + patDateValue);
                }
            } else {
                btnPatDate.setVisibility(View.GONE);
            }

            // Populate Calibration test service date button
            final Button btnCalibrationDate = (Button) itemView.findViewById(R.id.btnCalibrationServiceDate);
            final String calibrationKey = switchCompat.getTag() + SUFFIX_CALIBRATION_DATE;
            btnCalibrationDate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDateDialog((Button) v, calibrationKey, "Calibration Test Service Date");
                }

            });
            String calibrationDateValue = loadReportData(calibrationKey, null);
            if (calibrationDateValue == null) {
                btnCalibrationDate.setText("Calibration Test Service Date: Tap to set");
            } else {
                btnCalibrationDate.setText("Calibration Test Service Date: " + calibrationDateValue);
            }

            // Populate Comments
            String comments = loadReportData(switchCompat.getTag() + SUFFIX_COMMENTS, "");
            ((EditText) itemView.findViewById(R.id.etComments)).setText(comments);

            // Setup onClick listener for Photo Button
            itemView.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchPhotoIntent(item.getPhotoTypeID());
                }

            });

            // Add the view to the list
            llItems.addView(itemView);
        }
    }

    /**
     * Walks the inflated rows rather than items, so it must run while the views exist. A checked
     * row writes only its item reference and comments, because dates and the switch state are
     * saved as they change. An unchecked row deletes all four field keys in both modes but keeps
     * its switch value "0".
     */
    private void saveForm() {
        // Save data to the DB
        for (int i = 0; i < llItems.getChildCount(); i++) {
            View itemView = llItems.getChildAt(i);
            SwitchCompat switchCompat = (SwitchCompat) itemView.findViewById(R.id.swSwitch);
            if (switchCompat.isChecked()) {
                // Save item reference
                EditText etItemRef = (EditText) itemView.findViewById(R.id.etItemRef);
                saveReportData(switchCompat.getTag() + SUFFIX_ITEM_REF, etItemRef.getText().toString());

                // Save comments
                EditText etComments = (EditText) itemView.findViewById(R.id.etComments);
                saveReportData(switchCompat.getTag() + SUFFIX_COMMENTS, etComments.getText().toString());
            } else {
                // No need to retain data for this item
                dbContext.deleteReportData(reportId, switchCompat.getTag() + SUFFIX_ITEM_REF);
                dbContext.deleteReportData(reportId, switchCompat.getTag() + SUFFIX_PAT_DATE);
                dbContext.deleteReportData(reportId, switchCompat.getTag() + SUFFIX_CALIBRATION_DATE);
                dbContext.deleteReportData(reportId, switchCompat.getTag() + SUFFIX_COMMENTS);
            }
        }
    }

    /**
     * Place or update {@link ReportData} into the database
     *
     * @param key   The key for the data being saved
     * @param value The value for the data being saved
     */
    private void saveReportData(String key, String value) {
        ReportData data = new ReportData(reportId, key, value);
        dbContext.insertReportData(data);
    }

    /**
     * Obtain {@link ReportData} from the database and return the data's
     * <i>value</i>
     *
     * @param key      The key for the data being loaded
     * @param fallback The String value to return if there was no data for the
     *                 provided key
     * @return The value of the data in the database
     */
    private String loadReportData(String key, String fallback) {
        ReportData data = dbContext.getReportData(reportId, key);
        // The fallback is returned only when no row exists; a stored empty string is returned as
        // is.
        return data != null ? data.getValue() : fallback;
    }

    /**
     * Saves first so the photo screen and the later rebuild see current field values.
     */
    private void launchPhotoIntent(String xrmTypeID) {
        // Save the form in case of any changes
        saveForm();

        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("_requireJobNumber", false);
        intent.putExtra("_autoQueue", true);
        intent.putExtra("_photoType", xrmTypeID);
        intent.putExtra("_reportId", reportId);
        startActivity(intent);
    }

    private void showDateDialog(final Button button, final String dbKey, final String title) {
        // The dialog always opens on today's date, not on the stored date.
        final Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // DatePicker months and Calendar.MONTH are both zero-based, so the value passes
                // through unchanged.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The date is saved and shown as soon as it is picked, independent of saveForm.
                String datePicked = simpleDateFormat.format(calendar.getTime());

                // Set button text and save report data
                saveReportData(dbKey, datePicked);
                button.setText(title + ": " + datePicked);

                datePickerDialog.dismiss();
            }

        };

        // Generate and show dialog
        datePickerDialog = new DatePickerDialog(getContext(),
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /*
     * Inner Classes
     */

    private class ConditionItem {

        private String title;
        private String dbKey;
        private String photoTypeID;

        public ConditionItem(String title, String dbKey, String photoTypeID) {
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
         * @return The key intended to be used when storing/retrieving data to
         * the database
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
