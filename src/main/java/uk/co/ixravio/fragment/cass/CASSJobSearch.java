/*
 * Looks up a job by order number and shows it as a swipeable summary card. Actions on the card
 * open detail lists, photos, the job pack PDF, the job menu or the camera. The search runs the
 * network call on a worker thread and posts the result back through a Handler. The result lands in
 * the shared jobDetails map, which updateUI and every click handler read. savedLocally tracks
 * whether the job is in the local database and picks whether the menu offers save or remove.
 * Saving also queues every PDF value in the job and downloads them one after another.
 */
package uk.co.ixravio.fragment.cass;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.DownloadConflictDialog;
import uk.co.ixravio.dialog.ImageViewerDialog;
import uk.co.ixravio.dialog.JobDetailListDialog;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class CASSJobSearch extends Fragment {

    private EditText etSearch;
    private ImageButton ibSearch;
    private LinearLayout llJobDetails;
    private TextView tvJobNumber, tvExchArea, tvLocation, tvNotes, tvDetails, tvContacts, tvDates, tvNotice, tvPhotos;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;

    /**
     * Set only by a search and reset to null at the start of each new one. The worker thread
     * writes it and the posted UI runnable reads it. Keys are the server's field names, such as
     * "Order Number" or "BWColour".
     */
    private HashMap<String, String> jobDetails = null;

    private ConnectionHelper connectionHelper;
    private DbContext dbc;

    /**
     * Queue of PDF URLs taken from the head by downloadNextPDF. onSaveJob appends to whatever is
     * still queued from earlier.
     */
    private ArrayList<String> pdfsToDownload = new ArrayList<>();

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. Search results are posted through it so that views are only touched
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Guards performSearch so that only one lookup runs at a time. It is read and cleared on the
     * handler's thread.
     */
    private boolean isSearching = false;
    /**
     * Mirrors whether the database holds the current order number. It decides which of the two
     * menu items is visible.
     */
    private boolean savedLocally = false;
    private TextView jobTitle;
    private TextView address;
    private Button actions;
    private Button jobPack;
    private Button takePhoto;
    private View colour;
    private LinearLayout llTapTarget;

    private SwipeLayout slSwipeTarget;
    private ViewTreeObserver.OnGlobalLayoutListener swipeGlobalLayoutListener;

    /**
     * Set when the swipe layout starts opening and cleared when it starts closing. The global
     * layout listener reads it.
     */
    private boolean isOpenSwipeLayout;

    /**
     * Binds every view and wires the swipe tracking and the search button. Both tvJobNumber and
     * jobTitle point at the same view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_cass_jobsearch, container, false);

        etSearch = view.findViewById(R.id.etSearch);
        ibSearch = view.findViewById(R.id.ibSearch);
        llJobDetails = view.findViewById(R.id.llJobDetails);
        tvJobNumber = view.findViewById(R.id.tvJobNumber);
        tvExchArea = view.findViewById(R.id.tvExchArea);
        tvLocation = view.findViewById(R.id.tvLocation);
        tvNotes = view.findViewById(R.id.tvNotes);
        tvDetails = view.findViewById(R.id.tvDetails);
        tvContacts = view.findViewById(R.id.tvContacts);
        tvDates = view.findViewById(R.id.tvDates);
        tvNotice = view.findViewById(R.id.tvNotice);
        tvPhotos = view.findViewById(R.id.tvPhoto);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmptyNotice = view.findViewById(R.id.tvEmptyNotice);
        jobTitle = view.findViewById(R.id.tvJobNumber);
        address = view.findViewById(R.id.tvJobAddress);
        actions = view.findViewById(R.id.btnJobMore);
        jobPack = view.findViewById(R.id.btnJobPack);
        takePhoto = view.findViewById(R.id.btnTakePhoto);
        colour = view.findViewById(R.id.vColour);
        llTapTarget = view.findViewById(R.id.llTapTarget);
        slSwipeTarget = view.findViewById(R.id.slSwipeTarget);

        slSwipeTarget.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Set flag
                isOpenSwipeLayout = true;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                // Clear out flag
                isOpenSwipeLayout = false;
            }
        });

        // Runs after each layout pass of the tree. While the flag is set it reopens the swipe
        // layout with open(false), so the layout opens without animation and does not stay closed
        // after content changes.
        swipeGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keep swipe layout open when layout changes
                if (isOpenSwipeLayout) {
                    slSwipeTarget.open(false);
                }
            }
        };

        slSwipeTarget.getViewTreeObserver().addOnGlobalLayoutListener(swipeGlobalLayoutListener);

        // Both helpers are built from the hosting activity, so they are created again each time
        // the view is created.
        connectionHelper = new ConnectionHelper(getActivity());
        dbc = new DbContext(getActivity());

        // Hides the keyboard before searching and passes the box's text as it stands, even when it
        // is empty or has spaces.
        ibSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((FragmentHolder) getActivity()).hideKeyboard();
                performSearch(etSearch.getText().toString());
            }
        });

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    public void onResume() {
        super.onResume();

        ((FragmentHolder) getActivity()).setTitle(getString(R.string.home_cass_search), null);
    }

    /**
     * Called again after each supportInvalidateOptionsMenu, so item visibility always follows
     * jobDetails and savedLocally at that moment.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_job_details, menu);

        MenuItem saveItem = menu.findItem(R.id.action_kitbag_add);
        MenuItem removeItem = menu.findItem(R.id.action_kitbag_remove);

        // With no job loaded, neither item is touched, and both keep the visibility set in the
        // menu resource.
        if (jobDetails != null) {
            if (savedLocally) {
                removeItem.setVisible(true);
                saveItem.setVisible(false);
            } else {
                removeItem.setVisible(false);
                saveItem.setVisible(true);
            }

        }

        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onSaveJob();
                return true;
            }
        });

        removeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onRemoveJob();
                return true;
            }
        });
    }

    /**
     * Starts a lookup and shows the spinner in place of the card and the empty notice. The result
     * is handled on the handler's thread, which shows either the card or the empty notice and then
     * hides the spinner.
     */
    private void performSearch(final String orderNumber) {

        // This drops a new search while one is still running. The flag is cleared on the UI thread
        // when the result is handled.
        if (isSearching) {
            return;
        }

        isSearching = true;

        // Cleared before the menu is invalidated, so the rebuilt menu falls back to the resource's
        // default item visibility while the lookup runs.
        jobDetails = null;
        savedLocally = false;

        ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();

        pbLoading.setVisibility(View.VISIBLE);
        llJobDetails.setVisibility(View.GONE);

        tvEmptyNotice.setVisibility(View.GONE);

        new Thread(new Runnable() {
            public void run() {
                // A blocking network call on the worker thread. A null reply, or an expanded list
                // that is null or empty, leaves jobDetails null, and the UI then shows the empty
                // notice. Only the first expanded record is used.
                String resp = connectionHelper.getJobDetails(orderNumber);
                if (resp != null) {
                    ArrayList<HashMap<String, String>> details = ConnectionHelper.expandFlatResponse(resp);
                    if (details != null && details.size() > 0) {
                        jobDetails = details.get(0);

                    }
                }

                // isSearching is cleared before the isAdded check, so a result arriving after the
                // fragment is detached still lets the next search start.
                handler.post(new Runnable() {
                    public void run() {
                        isSearching = false;
                        // A screen left meanwhile has nothing to show the result on.
                        if (!isAdded()) {
                            return;
                        }
                        if (jobDetails == null) {
                            tvEmptyNotice.setVisibility(View.VISIBLE);
                        } else {
                            updateUI();
                            llJobDetails.setVisibility(View.VISIBLE);
                        }

                        pbLoading.setVisibility(View.GONE);
                    }
                });
            }
        }).start();

    }

    /**
     * Fills the card from jobDetails and rebinds every click listener. It then checks the database
     * for the order number and refreshes the menu.
     */
    private void updateUI() {
        jobTitle.setText(jobDetails.get("Order Number"));
        address.setText(getString(R.string.joblist_excharea, jobDetails.get("ExchArea")));

        // Maps the colour value to a code. "Red" gives 1, "Orange" gives 2 and "Green" gives 3.
        // For example, "Orange" sets count to 2 and selects the orange circle. A missing or other
        // value, including a different case such as "red", leaves 0 and a transparent background.
        int count = 0;
        if (jobDetails.get("BWColour") != null) {
            if (jobDetails.get("BWColour").equals("Red")) {
                count++;
            }
            if (jobDetails.get("BWColour").equals("Orange")) {
                count = +2;
            }
            if (jobDetails.get("BWColour").equals("Green")) {
                count = +3;
            }
        }

        if (count == 0) {
            colour.setBackgroundResource(android.R.color.transparent);
        } else if (count == 3) {
            colour.setBackgroundResource(R.drawable.bg_circle_green);
        } else if (count == 2) {
            colour.setBackgroundResource(R.drawable.bg_circle_orange);
        } else if (count == 1) {
            colour.setBackgroundResource(R.drawable.bg_circle_red);
        }

        // The listeners read jobDetails when tapped, not when bound, so they use whatever map is
        // current at click time.
        llTapTarget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The map is collapsed back into one string because the details screen receives it
                // through a Bundle string argument.
                args.putString("_jobDetails", ConnectionHelper.collapseExpandedResponse(jobDetails));

                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS, args);
            }
        });
        actions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("_jobNumber", jobDetails.get("Order Number"));

                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_JOB_MENU, args);
            }
        });

        jobPack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing happens when the job has no "Job Pack" value. Otherwise handlePDF
                // decides whether to open a local copy or download one.
                if (jobDetails.get("Job Pack") != null) {
                    handlePDF(jobDetails.get("Job Pack"));
                }
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                intent.putExtra("_jobNumber", jobDetails.get("Order Number"));
                // Opens the photo screen for this order number with _autoQueue set to true.
                intent.putExtra("_autoQueue", true);
                startActivity(intent);
            }
        });

        tvDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDetails();
            }
        });

        tvContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showContacts();
            }
        });

        tvDates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDates();
            }
        });

        tvNotice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showNotice();
            }
        });

        tvPhotos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showImageFragment();
            }
        });

        String orderNumber = jobDetails.get("Order Number");

        // The order number picks the database row, and the result chooses between the save and
        // remove menu items on the rebuild that follows.
        savedLocally = dbc.haveDataForJobNumber(orderNumber);

        ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Adds only the contact fields the job has, under display labels, so "Gang" appears as
     * "Gangs". An empty list still opens the dialog.
     */
    private void showContacts() {
        ArrayList<JobDetailListDialog.JobDetailItem> items = new ArrayList<JobDetailListDialog.JobDetailItem>();

        if (jobDetails.containsKey("HWAuth")) {
            items.add(new JobDetailListDialog.JobDetailItem("Highways Authority", jobDetails.get("HWAuth")));
        }
        if (jobDetails.containsKey("Agent")) {
            items.add(new JobDetailListDialog.JobDetailItem("Agent", jobDetails.get("Agent")));
        }
        if (jobDetails.containsKey("Gang")) {
            items.add(new JobDetailListDialog.JobDetailItem("Gangs", jobDetails.get("Gang")));
        }
        if (jobDetails.containsKey("Planner Contact")) {
            items.add(new JobDetailListDialog.JobDetailItem("Planner Contact", jobDetails.get("Planner Contact")));
        }

        showJobDetailListDialog("Contacts", items);
    }

    private void showDetails() {
        ArrayList<JobDetailListDialog.JobDetailItem> items = new ArrayList<JobDetailListDialog.JobDetailItem>();

        // Each key listed here that exists in the job is shown in this order, with the key itself
        // as the label. The same pattern is used for dates and notice.
        String[] availableItems = new String[] { "NGA", "TM", "Job Pack", "Permit Pack", "Solo Status", "IxraVio Status", "Survey", "Survey Status", "Work Items" };

        for (String item : availableItems) {
            if (jobDetails.containsKey(item)) {
                items.add(new JobDetailListDialog.JobDetailItem(item, jobDetails.get(item)));
            }
        }

        showJobDetailListDialog("Details", items);
    }

    private void showDates() {
        ArrayList<JobDetailListDialog.JobDetailItem> items = new ArrayList<JobDetailListDialog.JobDetailItem>();

        String[] availableItems = new String[] { "Date Received", "ARBD", "Eng Comp", "Wbout Start Date", "Wbouts End Date", "Wbouts New Start", "Wbouts Ongoing" };

        for (String item : availableItems) {
            if (jobDetails.containsKey(item)) {
                items.add(new JobDetailListDialog.JobDetailItem(item, jobDetails.get(item)));
            }
        }

        showJobDetailListDialog("Dates", items);
    }

    private void showNotice() {
        ArrayList<JobDetailListDialog.JobDetailItem> items = new ArrayList<JobDetailListDialog.JobDetailItem>();

        String[] availableItems = new String[] { "Notice Type", "NoticeRef", "PermitRef", "Notice Start", "Notice End", "Days to Expire", "Permit Status" };

        for (String item : availableItems) {
            if (jobDetails.containsKey(item)) {
                items.add(new JobDetailListDialog.JobDetailItem(item, jobDetails.get(item)));
            }
        }

        showJobDetailListDialog("Notice", items);
    }

    /**
     * Shows a frameless list dialog as a child of this fragment. The title and the items travel in
     * its arguments.
     */
    private void showJobDetailListDialog(String title, ArrayList<JobDetailListDialog.JobDetailItem> items) {
        JobDetailListDialog jobDetailListDialog = new JobDetailListDialog();
        jobDetailListDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);

        Bundle args = new Bundle();
        args.putString("_title", title);
        args.putSerializable("_items", items);
        jobDetailListDialog.setArguments(args);

        jobDetailListDialog.show(getChildFragmentManager(), "_LISTDIALOG");


    }

    /**
     * Does nothing unless the job has "Take/Use Photo". The value is split on ", " and entries
     * without "/" are dropped. Relative entries lose all their spaces, while entries starting with
     * "/" keep them, and each result is prefixed with the base string. For example, "a/b c.jpg, x"
     * yields one URI ending "a/bc.jpg".
     */
    private void showImageFragment() {
        if (jobDetails.containsKey("Take/Use Photo")) {

            ArrayList<Uri> uris = new ArrayList<Uri>();

            String photoPaths = jobDetails.get("Take/Use Photo");

            for (String photoPath : photoPaths.split(", ")) {
                if (photoPath.contains("/")) {
                    if (!photoPath.startsWith("/")) {
                        photoPath = photoPath.replace(" ", "");
                    }
                    uris.add(Uri.parse("portal.example"+photoPath));
                }
            }

            Bundle args = new Bundle();
            args.putSerializable("_uris", uris);

            ImageViewerDialog imageViewerDialog = ImageViewerDialog.newInstance(args);
            imageViewerDialog.setArguments(args);
            imageViewerDialog.show(getChildFragmentManager(), "_IMAGEVIEWER");
        }
    }

    /**
     * Stores the job and records whether the insert succeeded. It then queues every non-null value
     * ending in ".pdf" and starts the download chain only when something is queued.
     */
    private void onSaveJob() {
        savedLocally = dbc.insertJobDetails(jobDetails);
        getActivity().supportInvalidateOptionsMenu();

        for (Map.Entry<String, String> entry : jobDetails.entrySet()) {
            if (entry.getValue() != null && entry.getValue().endsWith(".pdf")) {
                pdfsToDownload.add(entry.getValue());
            }
        }

        if (pdfsToDownload.size() > 0) {
            Toast.makeText(getActivity(), "Downloading resources", Toast.LENGTH_LONG).show();
            downloadNextPDF();
        }
    }

    /**
     * savedLocally becomes the inverse of the removal result, so a failed removal keeps the remove
     * item showing.
     */
    private void onRemoveJob() {
        if (jobDetails == null) {
            return;
        }

        String orderNumber = jobDetails.get("Order Number");
        savedLocally = !dbc.removeJobDetails(orderNumber);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Downloads the queue one file at a time. Each completion callback calls this method again
     * until the queue is empty. Connectivity is checked before every file, and when offline it
     * shows an alert and stops, leaving the remaining URLs in the queue.
     */
    private void downloadNextPDF() {
        if (!ConnectionHelper.isNetworkAvailable(getActivity())) {
            new SimpleAlertDialog.Builder(getActivity())
                    .setTitle("No connection")
                    .setMessage("Could not download some resources because you are not " +
                            "connected to the internet.")
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).build().show(getChildFragmentManager(), "_ALERTDIALOG");

            return;
        }

        if (pdfsToDownload.size() > 0) {
            String pdfUrl = pdfsToDownload.get(0);
            // The head is removed before the download starts, so the completion callback's next
            // call picks up the following URL.
            pdfsToDownload.remove(0);

            new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
                public void onDownloadComplete(File file) {
                    downloadNextPDF();
                }
            }).execute(pdfUrl);
        }

    }

    private File getPDFLocation() {
        // This is the app-specific external files directory. The platform returns null when shared
        // storage is unavailable.
        return getActivity().getExternalFilesDir(null);
    }

    /**
     * Hands the file to a PDF viewer through a content URI. Opening a local file this way needs
     * the provider authority, which is the package name plus ".provider".
     */
    private void openPDF (File file) {
        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            // Another app can read the file only through the app's FileProvider, with a read grant.
            target.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file), "application/pdf");
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(target);

        } catch (ActivityNotFoundException ex) {
            // user doesn't have pdf viewing app
           new AlertDialog.Builder(getActivity())
               .setTitle(getString(R.string.pdf_error_title))
               .setMessage(getString(R.string.pdf_error_message))
               .setPositiveButton(getString(R.string.pdf_install), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Intent target = new Intent(Intent.ACTION_VIEW,
                               Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
                       startActivity(target);

                       dialog.dismiss();
                    }
               })
               .setNegativeButton(getString(R.string.pdf_later), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               }).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Ignores URLs that don't end in ".pdf". Every "../" is replaced with the server base. The
     * local copy's name is the URL path with each "/" turned into "-", so "/docs/a.pdf" becomes
     * "-docs-a.pdf" in the PDF directory.
     */
    private void handlePDF (String pdfUrl) {
        if (pdfUrl.endsWith(".pdf")) {
            if (pdfUrl.startsWith("../")) {
                // Resolve relative path against the server base
                pdfUrl = pdfUrl.replace("../", "https://portal.example/");
            }

            Uri pdfUri = Uri.parse(pdfUrl);
            final File testFile = new File(getPDFLocation().getAbsoluteFile() + "/" +pdfUri.getPath().replace("/", "-"));
            // Existing copy while online: ask whether to reuse it or download again. Existing copy
            // while offline: open it directly. No copy while online: download, then open. No copy
            // while offline: show an alert.
            if (testFile.exists()) {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    // A final copy is needed so that the anonymous listener can capture the URL,
                    // which was reassigned above.
                    final String downloadUrl = pdfUrl;

                    // Open dialog, giving option to download again
                    DownloadConflictDialog downloadConflictDialog = new DownloadConflictDialog();
                    downloadConflictDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);

                    Bundle args = new Bundle();
                    // The file's last-modified time is passed so that the dialog can show the age
                    // of the existing copy.
                    args.putLong("_fileDate", testFile.lastModified());
                    downloadConflictDialog.setArguments(args);
                    downloadConflictDialog.setOnOptionSelectedListener(new DownloadConflictDialog.OnOptionSelectedListener() {
                        public void onExistingSelected() {
                            openPDF(testFile);
                        }

                        public void onDownloadSelected() {
                            startDownloadingPDF(downloadUrl);
                        }
                    });
                    downloadConflictDialog.show(getChildFragmentManager(), "_DOWNLOADCONFLICTDIALOG");
                } else {
                    openPDF(testFile);
                }
            } else {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    startDownloadingPDF(pdfUrl);
                } else {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle("Cannot download")
                            .setMessage("This file could not be downloaded, there is no connection to the internet.")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).build().show(getChildFragmentManager(), "_ALERTDIALOG");
                }
            }
        }
    }

    /**
     * Downloads a single file outside the save queue and opens whatever file the completion
     * callback returns.
     */
    private void startDownloadingPDF (String pdfUrl) {
        new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
            public void onDownloadComplete(File file) {
                openPDF(file);
            }
        }).execute(pdfUrl);
    }


}
