/*
 * Shows four obstruction items (front, rear, left, right) for one report and keeps their answers
 * in that report's database entries. Each item has a yes/no switch whose tag carries its database
 * key. Toggling a switch stores "1" or "0" at once, while the description and number boxes are
 * written only by saveStates, which runs on pause and before validation. onResume calls
 * restoreStates to refill the views from the database. The next button moves to the comments
 * screen only when validateForm finds that every side marked yes has a non-empty description and
 * number.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.widget.TextView;

public class CASSObstructions extends Fragment {
    /**
     * Argument key for the report id; the next button writes the same literal by hand when passing
     * the id on to the comments screen.
     */
    public static final String ARG_REPORT_ID = "_reportId";

    private Button btnNext;
    private LinearLayout llObstructionItems;
    private DbContext dbContext;
    /**
     * Stays 0 when the fragment is created without arguments; every database read and write here
     * is scoped by this id.
     */
    private int reportId = 0;

    public CASSObstructions()  {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_cass_obstructions, container, false);

        llObstructionItems = v.findViewById(R.id.llObstructionItems);
        btnNext = v.findViewById(R.id.btnNext);

        if(getArguments() != null)
            reportId = getArguments().getInt(ARG_REPORT_ID);

        dbContext = new DbContext(getActivity());

        // Each key becomes a switch tag, and the description and number keys are made by appending
        // "Description" or "Number" to it. validateForm rebuilds these names from "Obstruction"
        // plus a side word, so a key changed here must change there too.
        createObstructionItem("ObstructionFront", getString(R.string.survey_obstruction_front));
        createObstructionItem("ObstructionRear", getString(R.string.survey_obstruction_rear));
        createObstructionItem("ObstructionLeft", getString(R.string.survey_obstruction_left));
        createObstructionItem("ObstructionRight", getString(R.string.survey_obstruction_right));

        /*
         * Setup the next button behaviour
         */
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boxes are flushed to the database first because validateForm reads only
                // stored entries, not the views; without this, text just typed would count as
                // missing.
                saveStates();

                if(validateForm()) {
                    // Move to next screen
                    Bundle screenBundle = new Bundle();
                    screenBundle.putInt("_reportId", reportId);
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_COMMENTS, screenBundle);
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

        return v;
    }

    /**
     * On resume, ensure layout is correct
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has added the four items, so the loop finds them. When
        // setChecked here changes a switch's state, its listener fires, shows or hides the
        // expanding area and stores the same value again.
        restoreStates();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_obstructions), null);
    }

    /**
     * On pause, ensure fields are saved
     */
    @Override
    public void onPause() {
        super.onPause();
        // Keeps typed text when leaving the screen; switch values need no saving here because
        // their listener stores them on each change.
        saveStates();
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
                // The job number is looked up from the report id on each tap and sent with a fixed
                // photo type code to the photo screen.
                String jobNumber = dbContext.getReportOrderNumber(reportId);
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                intent.putExtra("_photoType", "129");
                intent.putExtra("_jobClient", "-1");
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Validate all fields are filled in correctly
     * @return Valid boolean
     */
    private boolean validateForm() {
        // These words must match the suffixes of the keys passed to createObstructionItem, or the
        // lookups below find no entry and the side is skipped.
        String[] sideTypes = { "Front", "Rear", "Left", "Right" };
        boolean invalid = false;

        // Check each obstruction switch
        for (String sideType : sideTypes) {
            ReportData rd = dbContext.getReportData(reportId, "Obstruction" + sideType);

            // A side with no stored switch entry, or any value other than "1", needs no further
            // fields. Example: Front stored "1" with Description "Tree" and Number "" sets
            // invalid, stops both loops, and the method returns false.
            if(rd != null) {
                if(rd.getValue().equals("1")) {
                    // YES was selected so require the other fields
                    String[] fieldNames = { "Description", "Number" };
                    // Require all other inputs
                    for(String fn : fieldNames) {
                        rd = dbContext.getReportData(reportId, "Obstruction" + sideType + fn);
                        // An empty string counts as missing, so a blank box that saveStates wrote
                        // as "" fails here just as an absent entry does.
                        if(rd == null || rd.getValue().equals("")) {
                            invalid = true;
                        }

                        if(invalid)
                            break;
                    }
                }
            }

            if(invalid)
                break;
        }

        return !invalid;
    }

    /**
     * Create an obstruction item, adding it to the layout
     * @param dbKey Database key of the obstruction
     * @param title View title
     */
    private void createObstructionItem(final String dbKey, String title) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with attachToRoot false so the container's layout params apply, while the view
        // itself is added at the end of this method.
        View v = inflater.inflate(R.layout.include_cass_obstruction_item, llObstructionItems, false);

        // The four items share their view ids, so the framework's saved view state would copy one
        // item's switch and text to all; each item is restored from the database instead.
        v.setSaveFromParentEnabled(false);

        SwitchCompat swSwitch = v.findViewById(R.id.swSwitch);
        // restoreStates and saveStates only walk the child views, so this tag is how they learn
        // which database key each item belongs to.
        swSwitch.setTag(dbKey);
        swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Relies on the switch sitting two levels below the view group that also holds
                // llExpandingArea; changing that nesting in the item layout breaks this lookup.
                ViewGroup vg = (ViewGroup)cb.getParent().getParent();
                LinearLayout llExpandingArea = vg.findViewById(R.id.llExpandingArea);

                // Animate the expanding area where supported
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The delayed transition must start before the visibility change below so that
                    // change is animated.
                    TransitionManager.beginDelayedTransition(vg);
                }

                String saveValue = "";
                if(isChecked) {
                    llExpandingArea.setVisibility(View.VISIBLE);
                    saveValue = "1";
                } else {
                    llExpandingArea.setVisibility(View.GONE);
                    saveValue = "0";
                }

                // Save obstruction value
                ReportData rd = new ReportData(reportId, dbKey, saveValue);
                // Written on every state change, including those caused by restoreStates, so the
                // stored value follows the switch.
                dbContext.insertReportData(rd);
            }
        });

        TextView tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        llObstructionItems.addView(v);
    }

    /**
     * Restore the UI state from db
     */
    private void restoreStates() {
        for(int i = 0; i < llObstructionItems.getChildCount(); i++) {
            View v = llObstructionItems.getChildAt(i);

            SwitchCompat scYesNo = v.findViewById(R.id.swSwitch);
            String tag = (String)scYesNo.getTag();

            ReportData rd = dbContext.getReportData(reportId, tag);

            if(rd != null) {
                // Any stored value other than "1" turns the switch off; with no entry the switch
                // is left as it was.
                if(rd.getValue().equals("1")) {
                    scYesNo.setChecked(true);
                } else {
                    scYesNo.setChecked(false);
                }
            }

            // Set description
            rd = dbContext.getReportData(reportId, tag + "Description");

            // The box is only overwritten when an entry exists, so a field with nothing stored
            // keeps what it already shows.
            if(rd != null) {
                ((EditText)v.findViewById(R.id.etDescription)).setText(rd.getValue());
            }

            // Set obstruction number
            rd = dbContext.getReportData(reportId, tag + "Number");

            if(rd != null) {
                ((EditText)v.findViewById(R.id.etNumber)).setText(rd.getValue());
            }
        }
    }

    /**
     * Make sure report entries are saved before leaving fragment
     */
    private void saveStates() {
        for(int i = 0; i < llObstructionItems.getChildCount(); i++) {
            View v = llObstructionItems.getChildAt(i);

            SwitchCompat scYesNo = v.findViewById(R.id.swSwitch);
            String tag = (String)scYesNo.getTag();

            // Save description
            ReportData rd = new ReportData(reportId, tag + "Description",((EditText)v.findViewById(R.id.etDescription)).getText().toString());
            // Entries are written even when a box is empty, storing "", which validateForm treats
            // as missing.
            dbContext.insertReportData(rd);

            // Save obstruction number
            rd = new ReportData(reportId, tag + "Number", ((EditText)v.findViewById(R.id.etNumber)).getText().toString());
            dbContext.insertReportData(rd);
        }
    }
}
