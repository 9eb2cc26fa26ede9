/*
 * Shows a fixed checklist of ten vehicle-condition switches, plus a general comments box and a
 * take-photo button, for one survey report. Each answer is written as "1" or "0" under
 * "<key>Answer" when it is toggled, and again in saveForm before leaving by Next or the photo
 * button. The list is rebuilt from the stored values on every resume. Next goes to the disclaimer
 * screen for the daily inspection type and to the picture overview otherwise. When the fragment is
 * destroyed outside a configuration change, the stored answers and comments are deleted.
 */
package uk.co.ixravio.fragment.cass.vehicle;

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

public class CASSPreVehicleCheckOption extends Fragment {

    private ScrollView svScroll;
    private LinearLayout llItems;
    private Button btnNext;

    private EditText tvComments;
    /**
     * Filled once per fragment instance and kept across resumes; its dbKeys name every stored key.
     */
    private ArrayList<CheckItem> items = new ArrayList<>();

    private Handler handler = new Handler();
    private DbContext dbContext;
    private int reportId = -1;

    private int vehicleID = -1;
    /**
     * Read from "_screen_type"; it only picks the screen that Next goes to.
     */
    private int preScreenType = -1;

    public CASSPreVehicleCheckOption() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_layout_cass_pre_vehicle_check_option, container, false);

        svScroll = view.findViewById(R.id.svScroll);
        llItems = view.findViewById(R.id.llItems);

        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();

                Bundle bundle = new Bundle();
                bundle.putInt("_reportId", reportId);

                if(preScreenType == CASSInspectionType.DAILY_TYPE){
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_DISCLAIMER, bundle);
                }else{
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_PIC_OVERVIEW, bundle);
                }

            }
        });

        dbContext = new DbContext(getActivity());
        if(getArguments() != null) {
            reportId = getArguments().getInt("_reportId", -1);
            preScreenType = getArguments().getInt("_screen_type", -1);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checklist is built only once, but the views are rebuilt on every resume, so the old
        // rows are removed first to avoid duplicates.
        if(items.size() == 0)
            generateItems();

        llItems.removeAllViews();
        generateViews();
        ((FragmentHolder)getActivity()).setTitle("Vehicle Condition", null);
    }

    private void generateItems(){
        items.clear();

        // The dbKey is the prefix of the stored keys; "checkQ1" is saved as "checkQ1Answer" and
        // "checkQ1Comments".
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

    private void generateViews(){
        for(int i = 0; i < items.size(); i++){
            final View view = getActivity().getLayoutInflater().inflate(R.layout.include_pre_vehicle_condition_item, null, false);

            CheckItem item = items.get(i);
            final SwitchCompat switchCompat = view.findViewById(R.id.swSwitch);
            switchCompat.setTag(item.getDbKey());
            // This listener is attached before the stored value is restored below, so restoring a
            // checked state fires it and writes the same "1" back.
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The animated layout change is only used on API 19 and above.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        TransitionManager.beginDelayedTransition(llItems);
                    }

                    String ans = "0";
                    if(isChecked){
                        ans = "1";
                    }else{
                        ans = "0";
                    }

                    saveReportData((String) buttonView.getTag() + "Answer", ans);
                }
            });

            LinearLayout layout = view.findViewById(R.id.llExpandingArea);
            layout.setVisibility(View.GONE);

            //load values.
            String ans = loadReportData((String) switchCompat.getTag() + "Answer", null);
            // A missing value, or any value other than "1", shows as unchecked.
            if(ans != null){
                if(ans.equals("1")){
                    switchCompat.setChecked(true);
                }else{
                    switchCompat.setChecked(false);
                }
            }else {
                switchCompat.setChecked(false);
            }


            TextView title = view.findViewById(R.id.tvTitle);
            title.setText(item.getTitle());

            llItems.addView(view);
        }

        // The footer is added last; its comments box uses the tag "checkComments" as its storage
        // key.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.layout_cass_pre_vehicle_check_option_footer, null, false);

        tvComments = footer.findViewById(R.id.etComments);
        tvComments.setTag("checkComments");
        tvComments.setText(loadReportData((String) tvComments.getTag(), ""));

        footer.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();

                Intent i = new Intent(getActivity(), PhotoActivity.class);

                // Reads the vehicle id stored when the report was created and sends it as both the
                // job number and the job client of the photo.
                ReportData lookup = dbContext.getReportData(reportId, "vehicleID");

                i.putExtra("_autoQueue", true);
                i.putExtra("_jobNumber", lookup.getValue());
                i.putExtra("_photoType", "750");
                i.putExtra("_jobClient", lookup.getValue());

                i.putExtra("_service_page", "uploadVehiclePhoto2.aspx");
                startActivity(i);
            }
        });

        llItems.addView(footer);
    }

    /**
     * Walks every row of llItems; the footer has no switch, so its lookup returns null and it is
     * skipped. Each switch saves its answer and a blank comment, then the general comment is
     * saved. It needs generateViews to have run first, since tvComments is only set there.
     */
    public void saveForm(){
        for(int i = 0; i < llItems.getChildCount(); i++){
            SwitchCompat switchCompat = llItems.getChildAt(i).findViewById(R.id.swSwitch);

            if(switchCompat != null) {
                String ans = "0";
                if (switchCompat.isChecked())
                    ans = "1";
                else
                    ans = "0";

                saveReportData((String) switchCompat.getTag() + "Answer", ans);
                saveReportData((String) switchCompat.getTag() + "Comments", "");
            }
        }

        saveReportData((String) tvComments.getTag(), tvComments.getText().toString());
    }

    /**
     * Writes one key and value row against the current reportId.
     */
    private void saveReportData(String key, String value){
        ReportData data = new ReportData(reportId, key, value);
        dbContext.insertReportData(data);
    }

    /**
     * Returns the stored value for the key, or defaultVal when no row exists.
     */
    private String loadReportData(String key, String defaultVal){
        String ret = defaultVal;
        ReportData data = dbContext.getReportData(reportId, key);
        if(data != null){
            ret = data.getValue();
        }

        return ret;
    }

    /**
     * Removes every stored answer and comment for this report when the fragment is destroyed,
     * except when a rotation recreates it (and the screens after it) for the same report.
     */
    @Override
    public void onDestroy() {
        if(getActivity().isChangingConfigurations()){
            super.onDestroy();
            return;
        }
        // The keys come from items, so if the checklist was never built only "checkComments" is
        // deleted.
        for(int i = 0; i < items.size(); i++){
            CheckItem item = items.get(i);
            dbContext.deleteReportData(reportId, item.getDbKey() + "Answer");
            dbContext.deleteReportData(reportId, item.getDbKey() + "Comments");
        }

        dbContext.deleteReportData(reportId, "checkComments");
        super.onDestroy();
    }

    @Override
    public String toString() {
        // Returns a fixed name instead of the default class-and-hash text.
        return "CASS_Vehicle_condition_check";
    }

    /**
     * One checklist entry: its label, its storage-key prefix and a photo type id.
     */
    private class CheckItem{
        private String title;
        private String dbKey;
        private String photoTypeID;

        public CheckItem(String title, String dbKey, String photoTypeID) {
            this.title = title;
            this.dbKey = dbKey;
            this.photoTypeID = photoTypeID;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDbKey() {
            return dbKey;
        }

        public void setDbKey(String dbKey) {
            this.dbKey = dbKey;
        }

        public String getPhotoTypeID() {
            return photoTypeID;
        }

        public void setPhotoTypeID(String photoTypeID) {
            this.photoTypeID = photoTypeID;
        }
    }
}
