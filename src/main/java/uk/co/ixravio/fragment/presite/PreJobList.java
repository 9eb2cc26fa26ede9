/*
 * Shows the user's jobs, fetched from the server, as swipeable rows. Each row has buttons for the
 * job menu, the job pack PDF and photo capture, and tapping a row opens the job details. getJobs
 * builds the rows on a worker thread into a local list and appends them to the shared jobs list
 * only on the UI thread. For a job pack, handlePDF chooses between the cached copy in the app's
 * external files directory, a fresh download through PDFHelper.DownloadPDF, or a warning. The
 * choice depends on whether the file exists and whether a network is available. openPDF then hands
 * the file to a viewer app through the FileProvider.
 */
package uk.co.ixravio.fragment.presite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.DownloadConflictDialog;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.fragment.JobList;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class PreJobList extends Fragment {

    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;

    private JobListAdapter adapter;
    private ConnectionHelper connectionHelper;
    private Handler handler = new Handler();

    /**
     * Backing list for the adapter. It is cleared in getJobs and filled in the posted runnable,
     * both on the UI thread. Because it belongs to the fragment rather than the view, it outlives
     * a recreated view.
     */
    private ArrayList<JobList.JobItem> jobs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_cass_joblist, container, false);
        lvItems = v.findViewById(R.id.lvItems);
        pbLoading = v.findViewById(R.id.pbLoading);
        tvEmptyNotice = v.findViewById(R.id.tvEmptyNotice);

        connectionHelper = new ConnectionHelper(getActivity());

        adapter = new JobListAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Bundle b = new Bundle();
                // Passes the job's whole row, collapsed back into the server's flat string form,
                // so the details screen can rebuild every field without another request.
                b.putString("_jobDetails", jobs.get(pos).getJobItemString());
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS, b);
            }
        });

        // This screen hides the branding image in the job-list layout.
        v.findViewById(R.id.ivBranding).setVisibility(View.GONE);

        // The server is asked only when no jobs are held. A recreated view reuses the rows already
        // loaded, but a list that came back empty is fetched again each time.
        if (jobs.size() == 0) {
            getJobs();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.home_cass_my_work), null);
    }

    private void getJobs() {
        lvItems.setVisibility(View.GONE);
        tvEmptyNotice.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        // Cleared on the UI thread before the worker starts. The worker only appends to a separate
        // list, and that list is merged in later.
        jobs.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null return leaves expandedJobs null, which gives zero rows and shows the
                // empty notice.
                String rawReturn = connectionHelper.getUserJobs(0);
                ArrayList<HashMap<String, String>> expandedJobs = null;
                if (rawReturn != null) {
                    expandedJobs = ConnectionHelper.expandFlatResponse(rawReturn);
                }
                // Rows are built here and handed to the adapter's list on the UI thread.
                final ArrayList<JobList.JobItem> loaded = new ArrayList<>();
                // The null check is part of the loop condition, so a failed fetch skips the loop
                // instead of throwing.
                for (int i = 0; expandedJobs != null && i < expandedJobs.size(); i++) {
                    HashMap<String, String> job = expandedJobs.get(i);
                    // Reads the map fields by their server column names: "Order Number",
                    // "ExchArea", "BWColour" and "Job Pack". A missing column gives a null field.
                    JobList.JobItem jobItem = new JobList.JobItem(job.get("Order Number"), job.get("ExchArea"), job.get("BWColour"), job.get("Job Pack"));
                    // Collapses just this job's map back to a string and keeps it on the item, so
                    // a row tap can forward it.
                    jobItem.setJobItemString(ConnectionHelper.collapseExpandedResponse(job));
                    loaded.add(jobItem);
                }
                // Rows are appended and the adapter is refreshed together on the UI thread, so the
                // list never shows a part-filled set.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        jobs.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        // Exactly one of the list or the empty notice becomes visible, and the
                        // spinner is hidden in both cases.
                        if (jobs.size() > 0) {
                            lvItems.setVisibility(View.VISIBLE);
                        } else {
                            tvEmptyNotice.setVisibility(View.VISIBLE);
                        }
                        pbLoading.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Handles only URIs ending in ".pdf". Any other value does nothing.
     */
    private void handlePDF(String uri) {
        if (uri.endsWith(".pdf")) {
            // A relative path that starts with "../" is turned into an absolute address on the
            // jobs host before it is parsed.
            if (uri.startsWith("../")) {
                uri = uri.replace("../", "http://live.jobs-host.example/");
            }
            Uri source = Uri.parse(uri);
            // The cache name is the URL path with slashes turned into dashes. For example,
            // "/packs/A1/job.pdf" becomes "-packs-A1-job.pdf", so every job pack sits flat in one
            // directory.
            final File existing = new File(getPDFLocation().getAbsoluteFile() + "/" + source.getPath().replace("/", "-"));
            if (existing.exists()) {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    // File exists and network is available - Prompt user what to do
                    DownloadConflictDialog dialog = new DownloadConflictDialog();
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
                    Bundle b = new Bundle();
                    // The cached file's modification time is passed to the dialog under
                    // "_fileDate".
                    b.putLong("_fileDate", existing.lastModified());
                    dialog.setArguments(b);
                    // A final copy is needed because uri was reassigned above, so the anonymous
                    // listener cannot capture it directly.
                    final String downloadUri = uri;
                    dialog.setOnOptionSelectedListener(new DownloadConflictDialog.OnOptionSelectedListener() {
                        @Override
                        public void onExistingSelected() {
                            openPDF(existing);
                        }

                        @Override
                        public void onDownloadSelected() {
                            startDownloadingPDF(downloadUri);
                        }
                    });
                    dialog.show(getChildFragmentManager(), "_DOWNLOADCONFLICTDIALOG");
                } else {
                    // File exists, no network connection - open local file
                    openPDF(existing);
                }
            } else {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    // File doesn't exist but network is available - Start downloading
                    startDownloadingPDF(uri);
                } else {
                    // File doesnt exist and network isn't available - Display a warning
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle("Cannot download")
                            .setMessage("This file could not be downloaded, there is no connection to the internet.")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .build().show(getChildFragmentManager(), "_ALERTDIALOG");
                }
            }
        }
    }

    private File getPDFLocation() {
        return getActivity().getExternalFilesDir(null);
    }

    private void startDownloadingPDF(String uri) {
        // When the download finishes, the listener opens the new file. execute starts the download
        // with the given URI.
        PDFHelper.DownloadPDF downloader = new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(File newFile) {
                openPDF(newFile);
            }
        });
        downloader.execute(uri);
    }

    private void openPDF(File file) {
        try {
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            // Another app can read the file only through the app's FileProvider, with a read grant.
            pdfIntent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file), "application/pdf");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.pdf_error_title))
                    .setMessage(getString(R.string.pdf_error_message))
                    .setPositiveButton(getString(R.string.pdf_install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
                            startActivity(i1);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.pdf_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BaseSwipeAdapter separates creating a row (generateView) from binding it (fillValues).
     * Because the click listeners are set in fillValues, a reused row is rebound to its new
     * position each time.
     */
    private class JobListAdapter extends BaseSwipeAdapter {

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // The ID of the swipe layout inside each row, which the swipe adapter uses to manage
            // that row's swipe state.
            return R.id.slSwipeTarget;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.listitem_pre_swipe_job, viewGroup, false);
            // The holder caches the child views in the row's tag, so fillValues does not search
            // for them again.
            Holder h = new Holder();
            h.jobTitle = v.findViewById(R.id.tvJobNumber);
            h.address = v.findViewById(R.id.tvJobAddress);
            h.actions = v.findViewById(R.id.btnJobMore);
            h.jobPack = v.findViewById(R.id.btnJobPack);
            h.takePhoto = v.findViewById(R.id.btnTakePhoto);
            h.colour = v.findViewById(R.id.vColour);
            v.setTag(h);
            return v;
        }

        @Override
        public void fillValues(int i, View view) {
            Holder h = (Holder)view.getTag();
            // The item is final so that each click listener captures this row's job, not a
            // position that could change later.
            final JobList.JobItem item = jobs.get(i);

            h.jobTitle.setText(item.getJobNumber());
            h.address.setText(getString(R.string.joblist_excharea, item.getJobArea()));
            if (item.getColour() == JobList.JobItem.WHITE) {
                h.colour.setBackgroundResource(android.R.color.transparent);
            } else if (item.getColour() == JobList.JobItem.GREEN) {
                h.colour.setBackgroundResource(R.drawable.bg_circle_green);
            } else if (item.getColour() == JobList.JobItem.ORANGE) {
                h.colour.setBackgroundResource(R.drawable.bg_circle_orange);
            } else if (item.getColour() == JobList.JobItem.RED) {
                h.colour.setBackgroundResource(R.drawable.bg_circle_red);
            }
            h.actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putString("_jobNumber", item.getJobNumber());
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_JOB_MENU, b);
                }
            });

            h.jobPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A job with no pack leaves the button doing nothing.
                    if (item.getJobPack() != null) {
                        handlePDF(item.getJobPack());
                    }
                }
            });

            h.takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the photo screen for this job number, with "_autoQueue" set to true.
                    Intent i = new Intent(getActivity(), PhotoActivity.class);
                    i.putExtra("_jobNumber", item.getJobNumber());
                    i.putExtra("_autoQueue", true);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getCount() {
            return jobs.size();
        }

        @Override
        public Object getItem(int i) {
            return jobs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs are not kept across reloads.
            return i;
        }

        private class Holder {
            private TextView jobTitle;
            private TextView address;
            private Button actions;
            private Button jobPack;
            private Button takePhoto;
            private String jobPackUri;
            private View colour;
        }
    }
}
