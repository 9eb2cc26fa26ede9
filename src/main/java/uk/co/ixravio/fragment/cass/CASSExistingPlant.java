/*
 * A form screen that edits the existing-plant answers of one report, kept as key/value rows in a
 * local database under the report id. onCreateView binds the views, tags each text field with its
 * storage key, and wires buttons that open a select-list screen or an address-picker screen,
 * passing the key each should fill. onResume loads the stored values into the views and attaches
 * radio listeners that store each yes/no answer as "1" or "0" and show or hide the section that
 * depends on it. Text is written back on pause and again before Next, which checks the stored rows
 * and goes to the restrictions screen only when every required value is present.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * All state lives in the database rather than in the views, so every screen this fragment opens
 * writes its result under reportId, and restoreInputs shows that result when the fragment resumes.
 */
public class CASSExistingPlant extends Fragment {

    /**
     * Key under which the report id arrives in the fragment arguments and is passed on to the next
     * screens; launchAddressPicker writes the same string as a literal.
     */
    public final static String ARG_REPORT_ID = "_reportId";

    private RadioGroup rgPCPBonded;
    private RadioGroup rgDSLAMSpareDuct;
    private RadioGroup rgNewTrackRequired;
    private LinearLayout llSpareDuctArea;
    private LinearLayout llNewTrackArea;

    private EditText etSpareDuctCarriageway;
    private EditText etSpareDuctFootway;
    private EditText etSpareDuctSoft;
    private EditText etSpareDuctTotal;
    private EditText etSpareDuctComments;
    private EditText etNewTrackCarriageway;
    private EditText etNewTrackFootway;
    private EditText etNewTrackSoft;
    private EditText etNewTrackTotal;
    private EditText etNewTrackComments;
    private EditText etPCPToSLAM;

    private Button btnExistingTrackBoxType;
    private Button btnNewTrackBoxTypeA;
    private Button btnFindAddressBoxTypeA;
    private Button btnNewTrackBoxTypeB;
    private Button btnFindAddressBoxTypeB;
    private Button btnNext;
    private Button btnDSLAMAddress;
    private Button btnTrackBoxAddress;
    private Button btnDSLAMKeyType;

    /**
     * Created in onCreateView from the host activity and used for every read and write of this
     * report's rows.
     */
    private DbContext dbContext;

    private ScrollView svScroll;
    /**
     * Stays 0 when no arguments are supplied, in which case every read and write goes to report 0.
     */
    private int reportId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_existing_plant, container, false);

        btnExistingTrackBoxType = (Button) view.findViewById(R.id.btnExistingTrackBoxType);
        rgPCPBonded = (RadioGroup) view.findViewById(R.id.rgPcpBonded);
        rgDSLAMSpareDuct = (RadioGroup) view.findViewById(R.id.rgDSLAMSpare);
        llSpareDuctArea = (LinearLayout) view.findViewById(R.id.llSpareDuctArea);
        etSpareDuctCarriageway = (EditText) view.findViewById(R.id.etSpareDuctCarriageway);
        etSpareDuctFootway = (EditText) view.findViewById(R.id.etSpareDuctFootway);
        etSpareDuctSoft = (EditText) view.findViewById(R.id.etSpareDuctSoft);
        etSpareDuctTotal = (EditText) view.findViewById(R.id.etSpareDuctTotal);
        etSpareDuctComments = (EditText) view.findViewById(R.id.etSpareDuctComments);
        btnDSLAMAddress = (Button) view.findViewById(R.id.btnDSLAMAddress);
        btnTrackBoxAddress = (Button) view.findViewById(R.id.btnTrackBoxAddress);
        etPCPToSLAM = (EditText) view.findViewById(R.id.etPCPToSLAM);
        btnDSLAMKeyType = (Button) view.findViewById(R.id.btnDSLAMKeyType);
        rgNewTrackRequired = (RadioGroup) view.findViewById(R.id.rgNewTrackRequired);
        llNewTrackArea = (LinearLayout) view.findViewById(R.id.llNewTrackArea);
        etNewTrackCarriageway = (EditText) view.findViewById(R.id.etNewTrackCarriageway);
        etNewTrackFootway = (EditText) view.findViewById(R.id.etNewTrackFootway);
        etNewTrackSoft = (EditText) view.findViewById(R.id.etNewTrackSoft);
        etNewTrackTotal = (EditText) view.findViewById(R.id.etNewTrackTotal);
        etNewTrackComments = (EditText) view.findViewById(R.id.etNewTrackComments);
        btnNewTrackBoxTypeA = (Button) view.findViewById(R.id.btnNewTrackBoxTypeA);
        btnFindAddressBoxTypeA = (Button) view.findViewById(R.id.btnFindAddressBoxTypeA);
        btnNewTrackBoxTypeB = (Button) view.findViewById(R.id.btnNewTrackBoxTypeB);
        btnFindAddressBoxTypeB = (Button) view.findViewById(R.id.btnFindAddressBoxTypeB);
        btnNext = (Button) view.findViewById(R.id.btnNext);

        svScroll = (ScrollView) view.findViewById(R.id.svScroll);

        // Must exist before onResume, because restoreInputs reads through it on every resume.
        dbContext = new DbContext(getActivity());

        if (getArguments() != null) {
            reportId = getArguments().getInt(ARG_REPORT_ID);
        }

        if (savedInstanceState != null) {
            // View.setScrollY needs API 14. The "SCROLLTOP" key must match the one written in
            // onSaveInstanceState.
            // The scroll is set once the content is laid out; before that it would be clamped to 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final int scrollTop = savedInstanceState.getInt("SCROLLTOP");
                svScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        svScroll.setScrollY(scrollTop);
                    }
                });
            }
        }

        btnExistingTrackBoxType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectBoxTypes", "BoxTypeID", "BoxType", "ExistingPlantBoxType");
            }
        });

        btnDSLAMAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddressPicker("ExistingPlantDSLAMAddress", "DSLAM Address");
            }
        });

        btnTrackBoxAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddressPicker("ExistingPlantTrackBoxAddress", "Track Box Address");
            }
        });

        btnDSLAMKeyType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectDSlamKeyCodes", "DSlamKeyCodeID", "DSlamKeyCode", "ExistingPlantDSLAMKeyType");
            }
        });

        btnNewTrackBoxTypeA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectBoxTypes", "BoxTypeID", "BoxType", "ExistingPlantTrackBoxTypeA");
            }
        });

        btnFindAddressBoxTypeA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddressPicker("ExistingPlantTrackBoxAAddress", "Box Type A Address");
            }
        });

        btnNewTrackBoxTypeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSelectList("i38_SelectBoxTypes", "BoxTypeID", "BoxType", "ExistingPlantTrackBoxTypeB");
            }
        });

        btnFindAddressBoxTypeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddressPicker("ExistingPlantTrackBoxBAddress", "Box Type B Address");
            }
        });

        // Each tag is the database key for its field; saveInputs and restoreInputs read it back
        // with a cast to String, so any EditText returned by getEditTexts must be given a String
        // tag here.
        etSpareDuctCarriageway.setTag("ExistingPlantSpareDuctCarriageWay");
        etSpareDuctFootway.setTag("ExistingPlantSpareDuctFootway");
        etSpareDuctSoft.setTag("ExistingPlantSpareDuctSoft");
        etSpareDuctTotal.setTag("ExistingPlantSpareDuctTotal");
        etSpareDuctComments.setTag("ExistingPlantSpareDuctComments");
        etNewTrackCarriageway.setTag("ExistingPlantNewTrackCarriageWay");
        etNewTrackFootway.setTag("ExistingPlantNewTrackFootway");
        etNewTrackSoft.setTag("ExistingPlantNewTrackSoft");
        etNewTrackTotal.setTag("ExistingPlantNewTrackTotal");
        etNewTrackComments.setTag("ExistingPlantNewTrackComments");
        etPCPToSLAM.setTag("ExistingPlantPCPtoSLAM");

        // saveInputs runs before validateForm because validateForm reads the database, not the
        // views, so text typed since the last pause would otherwise be treated as missing.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInputs();

                if (validateForm()) {
                    Bundle b = new Bundle();
                    b.putInt(CASSExistingPlant.ARG_REPORT_ID, reportId);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_RESTRICTIONS, b);
                }
            }
        });

        // Needed so onCreateOptionsMenu is called and the camera item appears.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This first pass fills the views at once. On the first resume after the view is created,
        // no radio listener is attached yet, so the check() calls it makes store nothing.
        restoreInputs();

        Handler handler = new Handler();
        // The posted task runs after the current message, so it attaches the listeners and then
        // loads the values again. From then on, a change of radio selection writes its answer and
        // toggles the section that depends on it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachListeners();
                restoreInputs();
            }
        });

        ((FragmentHolder) getActivity()).setTitle(getString(R.string.survey_existing_plant), null);
    }

    /**
     * Each listener turns the checked id into "1" for rbYes and "0" for anything else, so a
     * cleared group (id -1) is also stored as "0".
     */
    private void attachListeners() {
        rgPCPBonded.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                String value = "0";

                if(checkId == R.id.rbYes) {
                   value = "1";
                }

                writeDatabaseValue("ExistingPlantPCPBonded", value);
            }
        });

        // Besides storing the answer, this listener shows the spare duct measurement area only for
        // "yes". On KitKat and later the visibility change is animated across the parent of the
        // radio group.
        rgDSLAMSpareDuct.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) radioGroup.getParent());
                }

                String value;

                if(checkId == R.id.rbYes) {
                    llSpareDuctArea.setVisibility(View.VISIBLE);
                    value = "1";
                } else {
                    llSpareDuctArea.setVisibility(View.GONE);
                    value = "0";
                }

                writeDatabaseValue("ExistingPlantDSLAMSpareDuct", value);
            }
        });

        // Mirrors the spare duct listener for the new track area and stores its answer under
        // "ExistingPlantNewTrack".
        rgNewTrackRequired.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) radioGroup.getParent());
                }

                String value;

                if(checkId == R.id.rbYes) {
                    llNewTrackArea.setVisibility(View.VISIBLE);
                    value = "1";
                } else {
                    llNewTrackArea.setVisibility(View.GONE);
                    value = "0";
                }

                writeDatabaseValue("ExistingPlantNewTrack", value);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every text field is written back on pause, empty ones included, so leaving the screen
        // keeps what was typed.
        saveInputs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("SCROLLTOP", svScroll.getScrollY());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_cass_generic, menu);

        MenuItem cameraItem = menu.findItem(R.id.action_camera);
        cameraItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The job number is looked up from the report each time the item is clicked, so it
                // reflects the current database row.
                String jobNumber = dbContext.getReportOrderNumber(reportId);

                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobNumber);
                intent.putExtra("_autoQueue", true);
                // The photo screen receives these fixed values along with the job number.
                intent.putExtra("_photoType", "138");
                intent.putExtra("_jobClient", "-1");
                startActivity(intent);

                return true;
            }
        });
    }

    /**
     * Returns true only when every required key has a row with a non-empty value. It shows an
     * error dialog otherwise and stops at the first gap it finds.
     */
    private boolean validateForm() {
        boolean anyEmpty = false;

        // These nine keys are filled by the select-list and address-picker screens, and by the PCP
        // to SLAM text field, and they are required whatever the radio answers are.
        String[] fields = {"ExistingPlantBoxType", "ExistingPlantDSLAMAddress", "ExistingPlantTrackBoxAddress", "ExistingPlantDSLAMKeyType", "ExistingPlantTrackBoxTypeA", "ExistingPlantTrackBoxAAddress", "ExistingPlantTrackBoxTypeB", "ExistingPlantTrackBoxBAddress", "ExistingPlantPCPtoSLAM"};

        for (String field:fields) {
            ReportData data = dbContext.getReportData(reportId, field);

            if (data == null || data.getValue().equals("")) {
                anyEmpty = true;
                break;
            }
        }

        String[] groupFields = {"CarriageWay", "Footway", "Soft", "Total"};
        String[] dependentRadios = {"ExistingPlantSpareDuct", "ExistingPlantNewTrack"};
        // The keys the radio listeners store each answer under (the spare duct one is its DSLAM
        // question's).
        String[] radioKeys = {"ExistingPlantDSLAMSpareDuct", "ExistingPlantNewTrack"};

        // A section is checked only when its radio answer is stored as "1". For example, with new
        // track set to "1" and "ExistingPlantNewTrackSoft" empty, anyEmpty becomes true. With it
        // set to "0", the four new track fields are skipped entirely. The comment fields are never
        // checked.
        for (int r = 0; r < dependentRadios.length; r++) {
            String rb = dependentRadios[r];
            ReportData rbData = dbContext.getReportData(reportId, radioKeys[r]);

            if (rbData != null && rbData.getValue().equals("1")) {

                // The key is rb + field, e.g. "ExistingPlantNewTrack" + "Footway" =
                // "ExistingPlantNewTrackFootway", which matches the EditText tags set in
                // onCreateView. saveInputs writes every field, so an empty string counts as empty,
                // as a missing row does.
                for(String field:groupFields) {
                    Log.i("VALIDATION", rb + field);
                    ReportData data = dbContext.getReportData(reportId, rb + field);

                    if (data == null || data.getValue().equals("")) {
                        anyEmpty = true;
                        break;
                    }
                }
            }

            // Stops the outer loop too once a gap is found, because the inner break leaves only
            // the field loop.
            if (anyEmpty) {
                break;
            }
        }

        // The dialog is attached to the child fragment manager, so it belongs to this fragment
        // rather than to the activity.
        if (anyEmpty) {
            SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.survey_error_title))
                    .setMessage(getString(R.string.survey_error_validation))
                    .build();
            dialog.show(getChildFragmentManager(), "_ERRORDIALOG");
        }

        return !anyEmpty;
    }

    /**
     * Defines the fields that saveInputs and restoreInputs walk. A field left out of this array is
     * neither saved nor restored, even though it has a tag.
     */
    private EditText[] getEditTexts() {
        return new EditText[] {etSpareDuctCarriageway, etSpareDuctFootway, etSpareDuctSoft, etSpareDuctTotal, etSpareDuctComments, etPCPToSLAM, etNewTrackCarriageway, etNewTrackFootway, etNewTrackSoft, etNewTrackTotal, etNewTrackComments };
    }

    private void saveInputs() {
        for(EditText et:getEditTexts()) {
            String dbKey = (String) et.getTag();
            writeDatabaseValue(dbKey, et.getText().toString());
        }
    }

    /**
     * A field with no stored row keeps whatever text it already holds rather than being cleared.
     */
    private void restoreInputs() {
        for(EditText et:getEditTexts()) {
            String dbKey = (String) et.getTag();
            ReportData data = dbContext.getReportData(reportId, dbKey);

            if (data != null) {
                et.setText(data.getValue());
            }
        }

        // A tick is drawn on a picker button once its key has a row, whatever its value. Nothing
        // here removes a tick that was drawn earlier.
        if (dbContext.getReportData(reportId, "ExistingPlantBoxType") != null) {
            btnExistingTrackBoxType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        // Absent answers default to "0", so a new report shows "no" in each radio group and hides
        // both dependent areas.
        String pcpBonded = readDatabaseValue("ExistingPlantPCPBonded", "0");
        rgPCPBonded.check(pcpBonded.equals("1") ? R.id.rbYes : R.id.rbNo);

        String spareduct = readDatabaseValue("ExistingPlantDSLAMSpareDuct", "0");
        rgDSLAMSpareDuct.check(spareduct.equals("1") ? R.id.rbYes : R.id.rbNo);

        // Visibility is set here as well as in the listener, because on the first pass no listener
        // is attached and check() alone would not show the area.
        if (spareduct.equals("1")) {
            llSpareDuctArea.setVisibility(View.VISIBLE);
        } else {
            llSpareDuctArea.setVisibility(View.GONE);
        }

        // The remaining buttons use readDatabaseValue with a null default, so the tick appears
        // when a row exists and its value is non-null.
        if (readDatabaseValue("ExistingPlantDSLAMAddress", null) != null) {
            btnDSLAMAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        if (readDatabaseValue("ExistingPlantTrackBoxAddress", null) != null) {
            btnTrackBoxAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        if (readDatabaseValue("ExistingPlantDSLAMKeyType", null) != null) {
            btnDSLAMKeyType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        String newtrack = readDatabaseValue("ExistingPlantNewTrack", "0");
        rgNewTrackRequired.check(newtrack.equals("1") ? R.id.rbYes : R.id.rbNo);

        if (newtrack.equals("1")) {
            llNewTrackArea.setVisibility(View.VISIBLE);
        } else {
            llNewTrackArea.setVisibility(View.GONE);
        }

        if (readDatabaseValue("ExistingPlantTrackBoxTypeA", null) != null) {
            btnNewTrackBoxTypeA.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        if (readDatabaseValue("ExistingPlantTrackBoxAAddress", null) != null) {
            btnFindAddressBoxTypeA.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        if (readDatabaseValue("ExistingPlantTrackBoxTypeB", null) != null) {
            btnNewTrackBoxTypeB.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }

        if (readDatabaseValue("ExistingPlantTrackBoxBAddress", null) != null) {
            btnFindAddressBoxTypeB.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
        }
    }

    /**
     * Passes the stored procedure name and its id and title columns to the generic select-list
     * screen, together with the report id and reportKey, which is the key the chosen value belongs
     * under. restoreInputs then ticks the matching button from that key.
     */
    private void launchSelectList(String procName, String procFieldNameId, String procFieldNameTitle, String reportKey) {
        Bundle b = new Bundle();

        b.putString("_procName", procName);
        b.putString("_procFieldNameID", procFieldNameId);
        b.putString("_procFieldNameTitle", procFieldNameTitle);

        b.putInt(ARG_REPORT_ID, reportId);
        b.putString("_reportKey", reportKey);

        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, b);
    }

    /**
     * Hands the address picker the report id, the key to store the address under, and the title to
     * show. The key must match the one that restoreInputs and validateForm read for the same
     * button.
     */
    private void launchAddressPicker(String databaseKey, String screenTitle) {
        Bundle b = new Bundle();
        b.putInt("_reportId", reportId);
        b.putString("_databaseKey", databaseKey);
        b.putString("_screenTitle", screenTitle);

        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_ADDRESS_PICKER, b);
    }

    /**
     * Each write goes straight to the database as a new ReportData for this report; there is no
     * batching, so a radio change or a field save is stored as soon as it happens.
     */
    private void writeDatabaseValue(String key, String value) {
        ReportData data = new ReportData(reportId, key, value);
        dbContext.insertReportData(data);
    }

    /**
     * Returns the stored value for the key in this report, or valueIfNotPresent when no row
     * exists. Callers pass "0" for radio answers and null to test whether a picker has been used.
     */
    public String readDatabaseValue(String key, String valueIfNotPresent) {
        ReportData data = dbContext.getReportData(reportId, key);

        if (data != null) {
            return data.getValue();
        }

        return valueIfNotPresent;
    }
}
