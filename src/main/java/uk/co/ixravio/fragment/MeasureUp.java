/*
 * Collects a measure-up record and a quality-check record for one job and sends each as its own
 * POST. Any record that does not succeed is saved to the local upload queue. onCreateView binds
 * the views, fills the check-type spinner from a fixed list and starts GetFormData, which loads
 * the material types in the background before the form is shown. Three picker dialogs each store a
 * single server option for the civils crew, the reinstatement crew and the item code. On submit,
 * validateForm must return null before sendFormData runs on a new thread, and it posts the outcome
 * back through the handler to show a toast and leave the screen.
 */
package uk.co.ixravio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.adapter.SimpleSpinnerAdapter;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.data.network.Uploadable;
import uk.co.ixravio.dialog.ServerOptionDialog;
import uk.co.ixravio.dialog.SubmissionDialog;
import uk.co.ixravio.widget.TextView;

public class MeasureUp extends Fragment {

    /**
     * Argument key for the job number. With no arguments bundle, jobNumber keeps its empty
     * default. If a bundle is present but lacks the key, getString returns null and jobNumber
     * becomes null.
     */
    public static final String ARG_JOB_NUMBER = "_jobNumber";

    private String jobNumber = "";

    private LinearLayout llCrewCivils, llCrewReins, llCrewCode;
    private TextView tvCrewCivilsItems, tvCrewReinsItems, tvCrewCodeItems;

    private ScrollView svContent;
    private ProgressBar pbLoading;

    private ConnectionHelper connectionHelper;
    private Handler handler;
    private DbContext dbc;

    /**
     * The three picker lists hold at most one entry each, because every pick clears the list
     * before adding. They stay null until the first pick, and validateForm treats that as nothing
     * selected. materialTypes is filled by GetFormData, and its order matches the positions in the
     * material spinner.
     */
    private ArrayList<ServerOption> civilsCrew;
    private ArrayList<ServerOption> reinstatementCrew;
    private ArrayList<ServerOption> itemCode;
    private ArrayList<ServerOption> materialTypes;

    private Spinner spnProductCheck, spnMaterialType;
    private SimpleSpinnerAdapter qualityCheckAdapter, materialAdapter;

    private EditText etMeasureQuantity, etMeasureLength;
    private EditText etMeasureWidth, etMeasureDepth;

    private EditText etCheckComments;

    private RadioGroup rgSurface, rgPOI, rgJointing;
    private Button btnSubmit;

    /**
     * Answers to the three yes/no radio groups. -1 means unanswered, and validateForm rejects any
     * negative value.
     */
    int surfaceSynthetic= -1;
    int poiCorrect = -1;
    int jointingCorrect = -1;

    /**
     * Shown by the submit handler and dismissed by the runnable that sendFormData posts, so it
     * must be assigned before the sending thread starts.
     */
    private SubmissionDialog submissionDialog;

    private View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_measure_up, container, false);

        // instantiate variables
        dbc = new DbContext(getActivity());
        connectionHelper = new ConnectionHelper(getActivity());
        // onCreateView runs on the main thread, so this Handler is bound to the main looper.
        // sendFormData uses it to get from its worker thread back onto the UI thread.
        handler = new Handler();

        svContent = v.findViewById(R.id.svContent);
        pbLoading = v.findViewById(R.id.pbLoading);

        llCrewCivils = v.findViewById(R.id.llCrewCivils);
        llCrewReins = v.findViewById(R.id.llCrewReins);
        llCrewCode = v.findViewById(R.id.llCrewCode);

        tvCrewCivilsItems = v.findViewById(R.id.tvCrewCivilsItems);
        tvCrewReinsItems = v.findViewById(R.id.tvCrewReinsItems);
        tvCrewCodeItems = v.findViewById(R.id.tvCrewCodeItems);

        spnMaterialType = v.findViewById(R.id.spnMaterialType);
        spnProductCheck = v.findViewById(R.id.spnProductCheck);

        etMeasureQuantity = v.findViewById(R.id.etMeasureQuantity);
        etMeasureLength = v.findViewById(R.id.etMeasureLength);
        etMeasureWidth = v.findViewById(R.id.etMeasureWidth);
        etMeasureDepth  = v.findViewById(R.id.etMeasureDepth);

        etCheckComments = v.findViewById(R.id.etCheckComments);

        rgSurface = v.findViewById(R.id.rgSynthetic);
        rgPOI = v.findViewById(R.id.rgPOI);
        rgJointing = v.findViewById(R.id.rgJointing);
        btnSubmit = v.findViewById(R.id.btnSubmit);

        // Without arguments the job number stays empty, and both uploads send an empty jobId.
        if (getArguments() != null){
            jobNumber = getArguments().getString(ARG_JOB_NUMBER);
        }

        // Opens a ServerOptionDialog listing crews, passing the pair intCrewTypeID=1 as _postdata.
        // The chosen option replaces any earlier civils crew choice.
        llCrewCivils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("_title", "Select Civils Crew");
                bundle.putSerializable("_optionType", civilsCrew);
                bundle.putString("_optionType", "i2_proc_Crews");
                bundle.putStringArray("_postdata", new String[]{"intCrewTypeID", "1"});

                ServerOptionDialog serverOptionDialog = new ServerOptionDialog();
                serverOptionDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                serverOptionDialog.setArguments(bundle);
                serverOptionDialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {
                    @Override
                    public void onServerOptionSelected(ServerOption item) {
                        // Creating the list on first use and clearing it afterwards keeps only the
                        // latest pick, so get(0) in sendFormData always reads the current choice.
                        if (civilsCrew == null){
                            civilsCrew = new ArrayList<>();
                        } else {
                            civilsCrew.clear();
                        }

                        civilsCrew.add(item);
                        tvCrewCivilsItems.setText(item.getText());
                    }
                });
                serverOptionDialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
            }
        });

        // Same picker as the civils crew, but with intCrewTypeID=2, and the result is stored in
        // reinstatementCrew.
        llCrewReins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("_title", "Select Reinstatement Crew");
                bundle.putSerializable("_optionType", civilsCrew);
                bundle.putString("_optionType", "i2_proc_Crews");
                bundle.putStringArray("_postdata", new String[]{"intCrewTypeID", "2"});

                ServerOptionDialog serverOptionDialog = new ServerOptionDialog();
                serverOptionDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                serverOptionDialog.setArguments(bundle);
                serverOptionDialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {
                    @Override
                    public void onServerOptionSelected(ServerOption item) {
                        if (reinstatementCrew == null){
                            reinstatementCrew = new ArrayList<>();
                        } else {
                            reinstatementCrew.clear();
                        }

                        reinstatementCrew.add(item);
                        tvCrewReinsItems.setText(item.getText());
                    }
                });
                serverOptionDialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
            }
        });

        // Item code picker; it passes no _postdata pair, and the result is stored in itemCode.
        llCrewCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("_title", "Select Item Code");
                bundle.putSerializable("_optionType", civilsCrew);
                bundle.putString("_optionType", "i2_proc_WorkItems");

                ServerOptionDialog serverOptionDialog = new ServerOptionDialog();
                serverOptionDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                serverOptionDialog.setArguments(bundle);
                serverOptionDialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {
                    @Override
                    public void onServerOptionSelected(ServerOption item) {
                        if (itemCode == null){
                            itemCode = new ArrayList<>();
                        } else {
                            itemCode.clear();
                        }

                        itemCode.add(item);
                        tvCrewCodeItems.setText(item.getText());
                    }
                });
                serverOptionDialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
            }
        });

        // On a validation error only the alert is shown and nothing is sent. Otherwise the
        // SubmissionDialog is shown before the thread starts, so it already exists when the posted
        // runnable dismisses it.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String errorString = validateForm();

                if (errorString != null){
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage(errorString)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                } else {
                    submissionDialog = new SubmissionDialog();
                    submissionDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                    submissionDialog.show(getChildFragmentManager(), "_SUBMISSIONDIALOG");

                    // The POSTs run on a plain thread because Android rejects network calls made
                    // on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendFormData();
                        }
                    }).start();
                }
            }
        });

        rgSurface.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the checked id minus one, so any id of 1 or more counts as answered.
                // RadioGroup reports -1 when its check is cleared, which stores -2 and keeps
                // validation failing.
                surfaceSynthetic = checkedId - 1;
            }
        });

        rgPOI.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                poiCorrect = checkedId - 1;
            }
        });

        rgJointing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                jointingCorrect = checkedId - 1;
            }
        });


        // The order of this list fixes the value that is sent. sendFormData sends the selected
        // position, so Full 202 Check goes as 0 and No Check Required goes as 6. Inserting or
        // reordering entries changes the values.
        ArrayList<String> stringList = new ArrayList<>();

        stringList.add("Full 202 Check");
        stringList.add("Cabinet Work Only");
        stringList.add("Maintenance Digs");
        stringList.add("Stand Up Check (NGA)");
        stringList.add("Chambers Only");
        stringList.add("Track Only");
        stringList.add("No Check Required");

        qualityCheckAdapter = new SimpleSpinnerAdapter(getActivity(), stringList);
        spnProductCheck.setAdapter(qualityCheckAdapter);

        // The form stays hidden behind the progress bar until this task finishes loading material
        // types.
        GetFormData getFormData = new GetFormData();
        getFormData.execute();

        return v;
    }

    /**
     * Every check runs, and each failing check overwrites errorString, so the message returned
     * comes from the last failing check. The checks are therefore listed from lowest to highest
     * priority. For example, empty comments together with no civils crew returns the civils crew
     * message. Returns null only when every check passes.
     */
    private String validateForm(){
        String errorString = null;

        if (etCheckComments.getText().toString().equals("")){
            errorString = "Please provide Full 202 Check Comments";
        }

        if (jointingCorrect < 0){
            errorString = "Please specify if (C7006) Cable ends left safely and sealed with sufficient length for joining.";
        }

        if (poiCorrect < 0){
            errorString = "Please specify if (G1001) POI/Work locaion information supplied is correct.";
        }

        if (surfaceSynthetic < 0){
            errorString = "Please specify if there is only one surface for this synthetic.";
        }

        if (etMeasureDepth.getText().toString().equals("")){
            errorString = "Please enter a Depth";
        }

        if (etMeasureWidth.getText().toString().equals("")){
            errorString = "Please enter a Width";
        }

        if (etMeasureQuantity.getText().toString().equals("")){
            errorString = "Please enter a Quantity";
        }

        if (etMeasureLength.getText().toString().equals("")){
            errorString = "Please enter a Length";
        }

        // Both cases fail: null means no pick was ever made, and size zero means an empty list.
        // The two messages differ only by a trailing full stop.
        if (itemCode == null){
            errorString = "Please select Item Codes";
        } else {
            if (itemCode.size() == 0){
                errorString = "Please select Item Codes.";
            }
        }

        if (reinstatementCrew == null){
            errorString = "Please select Reinstatement Crew members";
        } else {
            if (reinstatementCrew.size() == 0) {
                errorString = "Please select Reinstatement Crew members";
            }
        }

        if (civilsCrew == null){
            errorString = "Please select Civils Crew members";
        } else {
            if (civilsCrew.size() == 0) {
                errorString = "Please select Civils Crew members";
            }
        }

        return errorString;
    }

    /**
     * Runs off the main thread and relies on validateForm having passed, so each picker list has
     * an entry at index 0 and materialTypes is loaded. The measure-up form is sent first and the
     * quality check second. Each is judged and queued independently, so one failing does not stop
     * the other.
     */
    private void sendFormData(){
        boolean measureSuccess = false, checkSuccess = false;

        // Measure up form
        String reinsCrew = reinstatementCrew.get(0).getValue();
        String itemcode = itemCode.get(0).getValue();
        String civilsCrew = this.civilsCrew.get(0).getValue();
        String quantity = etMeasureQuantity.getText().toString();
        // These values are sent with a leading pipe; for example, a depth of 30 goes as |30.
        // highwayType and reinsStatus are always sent as |0.
        String materialType = "|" + materialTypes.get(spnMaterialType.getSelectedItemPosition()).getValue();
        String depth = "|" + etMeasureDepth.getText().toString();
        String width = "|" + etMeasureWidth.getText().toString();
        String length = "|" + etMeasureLength.getText().toString();
        String highwayType = "|" + "0";
        String reinsStatus = "|" + "0";

        // updateScript and isQueueable travel with the form fields. The same array is queued on
        // failure, so a later retry carries them too.
        String[][] data1 = {
                {"reinsCrew", reinsCrew},
                {"quantity", quantity},
                {"itemCode", itemcode},
                {"jobId", jobNumber},
                {"materialType", materialType},
                {"depth", depth},
                {"civilsCrew", civilsCrew},
                {"reinsStatus", reinsStatus},
                {"highwayType", highwayType},
                {"width", width},
                {"updateScript", "uploadMultiFinalMeasure.aspx"},
                {"length", length},
                {"isQueueable", "true"}
        };

        String url = "live.ixravio.co.uk/iPhones/uploadMultiFinalMeasure.aspx";

        String result = connectionHelper.performPost(url, data1, false);

        // Success needs all three: the network reported as available, a non-null result, and a
        // result whose first character is '0'. Anything else leaves measureSuccess false. The
        // network is checked with a view's context, which stays when the user has left this screen.
        if (ConnectionHelper.isNetworkAvailable(etMeasureQuantity.getContext())) {
            if (result != null) {
                char resultCode = result.charAt(0);

                if (resultCode == '0') {
                    measureSuccess = true;
                } else {
                    Log.e("FORM1", "failure: " + result);
                }
            }
        }

        // The queued item holds exactly the pairs that were just posted, so a retry repeats the
        // same request.
        if (!measureSuccess){
            addToUploadQueue(url, data1);
        }

        // Submit quality check data
        int spnSel = spnProductCheck.getSelectedItemPosition();

        // The spinner position is sent as text; for example, Cabinet Work Only is sent as "1".
        String checkType = "" + spnSel;
        String fullComment = etCheckComments.getText().toString();

        // Only the check type, comment and job number vary. The comment is required by
        // validateForm, even when the check type is No Check Required.
        String[][] data2 = {
                {"checkType", checkType},
                {"isQueueable", "true"},
                {"comment", fullComment},
                {"jobId", jobNumber},
                {"updateScript", "upload202Checks_v2.aspx"}
        };

        url = "live.ixravio.co.uk/iPhones/upload202Checks_v2.aspx";

        result = connectionHelper.performPost(url, data2, false);

        if (ConnectionHelper.isNetworkAvailable(etMeasureQuantity.getContext())){
            if (result != null){
                char resultCode = result.charAt(0);

                if (resultCode == '0'){
                    checkSuccess = true;
                } else {
                    Log.e("FORM2", "failure: " + result);
                }
            }
        }

        if (!checkSuccess){
            addToUploadQueue(url, data2);
        }

        // Final copies of the flags so the anonymous Runnable can read them.
        final boolean success1 = measureSuccess;
        final boolean success2 = checkSuccess;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The forms are sent or queued by now; once the user has left this screen there is
                // nothing left to show the outcome on.
                if (!isAdded()) {
                    return;
                }
                submissionDialog.dismiss();

                String message;

                // There are three outcomes: both forms sent, exactly one sent with the other
                // queued, or both queued.
                if (success1 || success2){

                    if (success1 && success2){
                        message = "Measure Up submitted successfully";
                    } else {
                        message = "One of the forms could not be uploaded at this time. It will be uploaded at the next available oportunity.";
                    }

                } else {
                    message = "Could not upload at this time. These items will be uploaded at the next available oportunity.";
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                // The screen is closed in all three outcomes, because whatever was not sent
                // already sits in the upload queue.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Stores one queue entry named after the text following the last '/' of the url. For example,
     * a url ending in /upload202Checks_v2.aspx gives upload202Checks_v2.aspx; with no '/',
     * lastIndexOf returns -1 and the whole url is kept. Each pair becomes a Postdata in its
     * original order, and the entry is stamped with the current time in milliseconds and the job
     * number.
     */
    private void addToUploadQueue(String url, String[][] items){
        UploadQueueItem uploadQueueItem = new UploadQueueItem(url.substring(url.lastIndexOf('/') + 1));
        uploadQueueItem.setDateAdded(System.currentTimeMillis());
        uploadQueueItem.setJobNumber(jobNumber);

        ArrayList<Uploadable> uploadables = new ArrayList<>();

        for (String[] s : items){
            Postdata postdata = new Postdata(s[0], s[1]);
            uploadables.add(postdata);
        }

        uploadQueueItem.setItems(uploadables);

        dbc.addUploadQueue(uploadQueueItem);
    }

    /**
     * Loads the material type options off the main thread, keeping the form hidden until the
     * spinner can be filled.
     */
    private class GetFormData extends AsyncTask<Void, Void, Void> {
        private ArrayList<String> materialStrings = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            svContent.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // materialTypes is written here on the background thread and read later by
            // sendFormData. materialStrings is built in the same order, so a spinner position
            // indexes the matching ServerOption.
            materialTypes = connectionHelper.getOptions("i2_proc_MaterialTypes", "-1|Could not retrieve", null);

            for (ServerOption s : materialTypes){
                materialStrings.add(s.getText());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The adapter is built here on the main thread. The content is revealed only after
            // this, so the submit button cannot be reached before materialTypes is set.
            materialAdapter = new SimpleSpinnerAdapter(getActivity(), materialStrings);
            spnMaterialType.setAdapter(materialAdapter);

            pbLoading.setVisibility(View.GONE);
            svContent.setVisibility(View.VISIBLE);
        }
    }
}
