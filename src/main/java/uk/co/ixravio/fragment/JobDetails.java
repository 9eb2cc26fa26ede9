/*
 * Shows one job's details and lets the user add the job to the offline Kitbag. The details arrive
 * as a flat response string from the arguments, the saved instance state or a server fetch in
 * GetJobDetails. parseDetailsMap turns the first record of that string into detailsMap, which
 * every view, dialog and menu action then reads. onResume chooses between fetching and parsing,
 * and updateUI fills the text views, wires the section taps to list dialogs and attaches the map.
 * The map's ready callback geocodes the Location value off the main thread. The options menu
 * offers add or remove according to savedLocally, and saving queues each ".pdf" value so the files
 * download one after another.
 */
package uk.co.ixravio.fragment;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.ImageViewerDialog;
import uk.co.ixravio.dialog.JobDetailListDialog;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class JobDetails extends Fragment {

    /**
     * Argument key for the job number; when no details string is given, onResume fetches the job
     * by this number.
     */
    public static final String ARG_JOB_NUMBER = "_jobNumber";

    /**
     * Argument key for an already fetched flat response string; when it is given, no fetch runs
     * and the job number is taken from its "Order Number" field.
     */
    public static final String ARG_JOB_DETAILS = "_jobDetails";

    private View rootView;

    private LinearLayout llDetails;
    private ProgressBar pbLoading;

    private TextView tvJobNumber;
    private TextView tvExchArea;
    private TextView tvLocation;
    private TextView tvNotes;
    private FrameLayout fvMap;
    private TextView tvContacts;
    private TextView tvDates;
    private TextView tvDetails;
    private TextView tvNotice;
    private TextView tvPhoto;

    private Button btnSelect;

    private ConnectionHelper connectionHelper;
    private DbContext dbc;

    private SupportMapFragment mapFragment;
    private GoogleMap map;

    private String jobNumber = null;

    /**
     * Raw flat response for the job. It is kept in the saved state so a recreated fragment parses
     * it again instead of fetching, and it stays null while no server reply has arrived.
     */
    private String detailsString = null;

    /**
     * Parsed first record of the response, keyed by field name; it is null until parsing or
     * GetJobDetails has produced a map.
     */
    private HashMap<String, String> detailsMap = null;

    /**
     * Whether the database holds this job; it decides which of the Kitbag add and remove items the
     * menu shows.
     */
    private boolean savedLocally = false;

    /**
     * Queue of PDF addresses still to fetch, consumed from the front by downloadNextPDF.
     */
    private ArrayList<String> pdfsToDownload = new ArrayList<String>();

    /**
     * Created along with the fragment, so runnables posted from the geocoding thread run on that
     * thread and may touch the map and views.
     */
    private Handler handler = new Handler();

    private boolean hasFoundLocation = false;

    private double savedLatitude = -1;
    private double savedLongitude = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_job_details, container, false);

        connectionHelper = new ConnectionHelper(getActivity());
        dbc = new DbContext(getActivity());

        mapFragment = new SupportMapFragment();
        // mapFragment is placed on screen only in updateUI, which runs after detailsMap is set, so
        // handleMap has details to read. Gestures and zoom controls are turned off so the map
        // works as a fixed preview.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);

                handleMap();
            }
        });

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_JOB_NUMBER)) {
                jobNumber = getArguments().getString(ARG_JOB_NUMBER);
            }
            if (getArguments().containsKey(ARG_JOB_DETAILS)) {
                detailsString = getArguments().getString(ARG_JOB_DETAILS);
            }
        }

        // Saved state keeps a job number that came from the arguments but always replaces
        // detailsString, so the last reply received before recreation is the one used.
        if (savedInstanceState != null) {
            if (jobNumber == null) {
                jobNumber = savedInstanceState.getString("jobNumber");
            }
            detailsString = savedInstanceState.getString("detailsString");
        }

        llDetails = rootView.findViewById(R.id.llDetails);

        pbLoading = rootView.findViewById(R.id.pbLoading);

        tvJobNumber = rootView.findViewById(R.id.tvJobNumber);
        tvExchArea = rootView.findViewById(R.id.tvExchArea);
        tvLocation = rootView.findViewById(R.id.tvLocation);
        tvNotes = rootView.findViewById(R.id.tvNotes);

        fvMap = rootView.findViewById(R.id.flMap);

        tvContacts = rootView.findViewById(R.id.tvContacts);
        tvDates = rootView.findViewById(R.id.tvDates);
        tvDetails = rootView.findViewById(R.id.tvDetails);
        tvNotice = rootView.findViewById(R.id.tvNotice);
        tvPhoto = rootView.findViewById(R.id.tvPhoto);

        btnSelect = rootView.findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();

                String role = AuthenticationHelper.getUserRole(getActivity());
                if (role != null) {
                    // Roles "961" and "1" go to CASSJobMenu, all others to JobSheet. A null role
                    // does nothing.
                    if (role.equals("961") || role.equals("1")) {
                        b.putString(ARG_JOB_NUMBER, jobNumber);
                        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_JOB_MENU, b);
                    } else {
                        b.putString(ARG_JOB_NUMBER, jobNumber);
                        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_JOB_SHEET, b);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fetch runs only while no response string exists. A reply sets detailsString in
        // GetJobDetails, so later resumes skip the fetch; a failed fetch leaves it null, and the
        // next resume tries again.
        if (detailsString == null && jobNumber != null) {
            new GetJobDetails().execute(jobNumber);
        }

        if (detailsString != null) {
            // Parsing happens once per instance; later resumes reuse the map, and the job number
            // is then taken from "Order Number". A string with no record (an empty server reply)
            // gives an empty map, as GetJobDetails does, and keeps the job number. Whether the job
            // is in the Kitbag is read from the database, as GetJobDetails does.
            if (detailsMap == null) {
                parseDetailsMap(detailsString);
                if (detailsMap == null)
                    detailsMap = new HashMap<>();
                else
                    jobNumber = detailsMap.get("Order Number");
                savedLocally = dbc.haveDataForJobNumber(jobNumber);
                tvJobNumber.setText(jobNumber);
            }
            updateUI();
            pbLoading.setVisibility(View.GONE);
            llDetails.setVisibility(View.VISIBLE);
        }

        ((FragmentHolder) getActivity()).setTitle("Job details", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("jobNumber", jobNumber);
        outState.putString("detailsString", detailsString);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_job_details, menu);

        final MenuItem actionKitbagAdd = menu.findItem(R.id.action_kitbag_add);
        final MenuItem actionKitbagRemove = menu.findItem(R.id.action_kitbag_remove);

        // Until detailsMap exists, the two Kitbag items keep the visibility they were inflated
        // with. Each supportInvalidateOptionsMenu call after loading, saving or removing rebuilds
        // the menu, so the item shown matches savedLocally.
        if (detailsMap != null) {
            if (!savedLocally) {
                actionKitbagAdd.setVisible(true);
                actionKitbagRemove.setVisible(false);

                actionKitbagAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        new SimpleAlertDialog.Builder(getActivity())
                                .setTitle("Add to Kitbag")
                                .setMessage("Items added to your Kitbag will be saved for offline viewing. Resources souch as Job Packs will be downloaded, these files may be large.")
                                .setPositiveButton(JobDetails.this.getString(R.string.generic_continue), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSaveJob();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(JobDetails.this.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build()
                                .show(getChildFragmentManager(), "_ALERTDIALOG");

                        return true;
                    }
                });
            } else {
                actionKitbagAdd.setVisible(false);
                actionKitbagRemove.setVisible(true);

                actionKitbagRemove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        new SimpleAlertDialog.Builder(getActivity())
                                .setTitle("Remove from Kitbag")
                                .setMessage("This job will be removed from your Kitbag, are you sure?")
                                .setPositiveButton(JobDetails.this.getString(R.string.generic_continue), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onRemoveJob();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(JobDetails.this.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build()
                                .show(getChildFragmentManager(), "_ALERTDIALOG");

                        return false;
                    }
                });
            }
        }
    }

    private void updateUI() {
        if (isAdded()) {
            // The map fragment is attached only here, after detailsMap is set.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.flMap, mapFragment);
            ft.commit();

            // The job number comes from the field, not the map; the other three fields fall back
            // to "n/a" when they are missing.
            tvJobNumber.setText(jobNumber);
            setTextViewText(tvExchArea, detailsMap, "ExchArea");
            setTextViewText(tvLocation, detailsMap, "Location");
            setTextViewText(tvNotes, detailsMap, "Notes");

            // Each section opens a list dialog built from detailsMap as it is at the time of the
            // tap.
            tvDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails();
                }
            });
            tvContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContacts();
                }
            });
            tvDates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDates();
                }
            });
            tvNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNotice();
                }
            });
            tvPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageFragment();
                }
            });
        }
    }

    private void handleMap() {
        // Geocoding runs only for a non-empty Location value while the network is available;
        // otherwise no thread starts and flMap is left as it is.
        boolean showMap = detailsMap.containsKey("Location") && detailsMap.get("Location") != null && !detailsMap.get("Location").equals("") && ConnectionHelper.isNetworkAvailable(getActivity());

        if (showMap) {
            // getFromLocationName blocks, so the lookup runs on its own thread. Only the first
            // match, searched with a UK locale, is used.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Geocoder gc = new Geocoder(getActivity(), Locale.UK);

                    try {
                        List<Address> addresses = gc.getFromLocationName(detailsMap.get("Location"), 1);

                        if (addresses.size() > 0) {
                            final LatLng location = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                            // Map and view changes are posted through handler rather than made on
                            // the lookup thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Add marker at location
                                    map.addMarker(new MarkerOptions().position(location).title("Location"));

                                    // Centre the map on the location
                                    map.moveCamera(CameraUpdateFactory.newLatLng(location));

                                    // Zooms to level 16 over 150 ms after centring; the callback
                                    // does nothing on finish or on cancel.
                                    map.animateCamera(CameraUpdateFactory.zoomTo(16), 150, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {

                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });

                                    // flMap is made visible only after a match is placed; with no
                                    // match or an exception it is left as it was.
                                    fvMap.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void onSaveJob() {
        // The insert's boolean result becomes savedLocally, and invalidating the menu makes
        // onCreateOptionsMenu swap the add item for the remove item.
        savedLocally = dbc.insertJobDetails(detailsMap);
        getActivity().supportInvalidateOptionsMenu();

        // Every value ending in ".pdf" is taken as a resource to download, whatever its key, and
        // null values are skipped. For example, {"Job Pack": "a.pdf", "Notes": "x"} queues only
        // "a.pdf".
        for (Map.Entry<String, String> entry :
                detailsMap.entrySet()) {
            if (entry.getValue() != null) {
                if (entry.getValue().endsWith(".pdf")) {
                    pdfsToDownload.add(entry.getValue());
                }
            }
        }

        if (pdfsToDownload.size() > 0) {
            Toast.makeText(getActivity(), "Downloading resources", Toast.LENGTH_LONG).show();
            // Starts the chain; each finished download calls downloadNextPDF again.
            downloadNextPDF();
        }
    }

    private void onRemoveJob() {
        boolean removedJob = dbc.removeJobDetails(jobNumber);
        // When the removal reports failure, savedLocally stays true and the menu keeps offering
        // removal.
        savedLocally = !removedJob;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Takes and removes the head of pdfsToDownload and calls itself again when that download
     * completes, so files download one at a time in the map's iteration order. With A and B
     * queued, A is removed and fetched, A's completion takes B, and the third call finds the list
     * empty and stops. Without a network an alert is shown, and the remaining entries stay in the
     * list.
     */
    private void downloadNextPDF() {
        if (!ConnectionHelper.isNetworkAvailable(getActivity())) {
            new SimpleAlertDialog.Builder(getActivity())
                    .setTitle("No connection")
                    .setMessage("Could not download some resources because you are not connected to the internet.")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show(getChildFragmentManager(), "_ALERTDIALOG");
        } else {
            if (pdfsToDownload.size() > 0) {
                String fileString = pdfsToDownload.get(0);
                pdfsToDownload.remove(0);

                new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(File file) {
                        downloadNextPDF();
                    }
                }).execute(fileString);
            }
        }
    }

    private void showContacts() {
        ArrayList<JobDetailListDialog.JobDetailItem> details = new ArrayList<>();

        // Only keys present in detailsMap become rows, and some labels differ from their keys,
        // such as "Gang" shown as "Gangs".
        if (detailsMap.containsKey("HWAuth")) {
            details.add(new JobDetailListDialog.JobDetailItem("Highways Authority", detailsMap.get("HWAuth")));
        }

        if (detailsMap.containsKey("Agent")) {
            details.add(new JobDetailListDialog.JobDetailItem("Agent", detailsMap.get("Agent")));
        }

        if (detailsMap.containsKey("Gang")) {
            details.add(new JobDetailListDialog.JobDetailItem("Gangs", detailsMap.get("Gang")));
        }

        if (detailsMap.containsKey("Planner Contact")) {
            details.add(new JobDetailListDialog.JobDetailItem("Planner Contact", detailsMap.get("Planner Contact")));
        }

        showJobDetailListDialog("Contacts", details);
    }

    private void showDetails() {
        ArrayList<JobDetailListDialog.JobDetailItem> details = new ArrayList<>();

        // Rows follow this array's order, and missing keys are skipped, so an absent field leaves
        // no empty row.
        String[] keys = {"NGA", "TM", "Job Pack", "Permit Pack", "Solo Status", "IxraVio Status", "Survey", "Survey Status", "Work Items"};

        for (String key : keys) {
            if (detailsMap.containsKey(key)) {
                details.add(new JobDetailListDialog.JobDetailItem(key, detailsMap.get(key)));
            }
        }
        showJobDetailListDialog("Details", details);
    }

    private void showDates() {
        ArrayList<JobDetailListDialog.JobDetailItem> details = new ArrayList<>();

        // Same pattern as showDetails, applied to the date fields.
        String[] keys = {"Date Received", "ARBD", "Eng Comp", "Wbout Start Date", "Wbouts End Date", "Wbouts New Start", "Wbouts Ongoing"};

        for (String key : keys) {
            if (detailsMap.containsKey(key)) {
                details.add(new JobDetailListDialog.JobDetailItem(key, detailsMap.get(key)));
            }
        }
        showJobDetailListDialog("Dates", details);
    }

    private void showNotice() {
        ArrayList<JobDetailListDialog.JobDetailItem> details = new ArrayList<>();

        // Same pattern as showDetails, applied to the notice and permit fields.
        String[] keys = {"Notice Type", "NoticeRef", "PermitRef", "Notice Start", "Notice End", "Days to Expire", "Permit Status"};

        for (String key : keys) {
            if (detailsMap.containsKey(key)) {
                details.add(new JobDetailListDialog.JobDetailItem(key, detailsMap.get(key)));
            }
        }
        showJobDetailListDialog("Notice", details);
    }

    /**
     * Show a list dialog with job details given, the title of the dialog should describe the subject type
     *
     * @param title        the dialog title
     * @param detailsToAdd the details items to add
     */
    private void showJobDetailListDialog(String title, ArrayList<JobDetailListDialog.JobDetailItem> detailsToAdd) {

        JobDetailListDialog jdld = new JobDetailListDialog();
        jdld.setStyle(JobDetailListDialog.STYLE_NO_FRAME, R.style.DialogTheme);

        Bundle bundle = new Bundle();
        // The title and items travel to the dialog as arguments under "_title" and "_items".
        bundle.putString("_title", title);
        bundle.putSerializable("_items", detailsToAdd);

        jdld.setArguments(bundle);

        jdld.show(getChildFragmentManager(), "_LISTDIALOG");

    }

    private void showImageFragment() {
        // Without a "Take/Use Photo" value, no viewer opens.
        if (detailsMap.containsKey("Take/Use Photo")) {
            String photoUrlString = detailsMap.get("Take/Use Photo");

            // The value lists photo paths separated by ", ". Parts without "/" are dropped, parts
            // not starting with "/" lose all their spaces, and each kept part is appended to the
            // fixed prefix. So "a/b c.jpg, /d.jpg, x" yields the prefix followed by "a/bc.jpg" and
            // the prefix followed by "/d.jpg".
            String[] photoUrlStringArray = photoUrlString.split(", ");

            ArrayList<Uri> uris = new ArrayList<>();

            for (String s :
                    photoUrlStringArray) {
                if (s.contains("/")) {
                    if (!s.startsWith("/")) {
                        s = s.replace(" ", "");
                    }
                    uris.add(Uri.parse("app-host.example" + s));
                }
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("_uris", uris);

            ImageViewerDialog ivd = ImageViewerDialog.newInstance(bundle);
            ivd.setArguments(bundle);
            ivd.show(getChildFragmentManager(), "_IMAGEVIEWER");
        }
    }

    private void setTextViewText(TextView tv, HashMap<String, String> source, String key) {
        // Gives "n/a" when detailsMap is null or the key is missing, while a key mapped to null
        // sets null text. The null check reads the field and the lookup reads source, which every
        // caller passes as detailsMap.
        tv.setText(detailsMap != null ? (source.containsKey(key) ? source.get(key) : "n/a") : "n/a");
    }

    /**
     * Only the first record of the expanded response is kept. Null data or an empty expansion
     * leaves detailsMap as it was, and callers test it for null to see whether parsing produced a
     * record.
     */
    private void parseDetailsMap(String data) {
        if (data != null) {
            ArrayList<HashMap<String, String>> expandedDetails = ConnectionHelper.expandFlatResponse(data);
            if (expandedDetails.size() > 0) {
                detailsMap = expandedDetails.get(0);
            }
        }
    }

    /**
     * Shows the spinner, fetches the response when online and always reads the stored copy from
     * the database, then chooses on the main thread which map to show.
     */
    private class GetJobDetails extends AsyncTask<String, Void, String> {

        /**
         * Stored copy of the job, read in the background and used in onPostExecute.
         */
        HashMap<String, String> details = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llDetails.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String data = null;

            // When offline, data stays null and the stored copy below is the only source.
            if (ConnectionHelper.isNetworkAvailable(JobDetails.this.getActivity())) {
                String jobNumber = params[0];

                data = connectionHelper.getJobDetails(jobNumber);

                // Sets the fragment's detailsMap from this background thread; onPostExecute reads
                // it afterwards.
                parseDetailsMap(data);
            }

            // Uses the fragment's jobNumber, which is the value onResume passed as params[0].
            details = dbc.getJobDetails(JobDetails.this.jobNumber);

            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the fragment is no longer attached, all view work is skipped.
            if (isAdded()) {
                if (detailsMap == null) {
                    detailsMap = new HashMap<>();
                }
                // A server reply wins, and only its "_LAST_UPDATED_" field is taken from the
                // stored copy. With no reply the stored copy replaces the map, and with neither,
                // the empty map makes every field show "n/a".
                if (s != null) {
                    detailsString = s;
                    if (details != null) {
                        detailsMap.put("_LAST_UPDATED_", details.get("_LAST_UPDATED_"));
                    }
                } else if (details != null) {
                    detailsMap = details;
                }
                savedLocally = dbc.haveDataForJobNumber(jobNumber);
                updateUI();
                llDetails.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                // Rebuilds the menu now that detailsMap and savedLocally are set, so the correct
                // Kitbag item appears.
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
}
