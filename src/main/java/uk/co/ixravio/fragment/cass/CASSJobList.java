/*
 * Shows the user's jobs from the server in a swipeable list. Tapping a row opens the job details,
 * the row's more button opens the job menu, and its job pack button opens the pack PDF. getJobs
 * fetches on a worker thread, replaces jobs with the expanded response, and posts back to show
 * either the list or the empty notice. handlePDF chooses between a cached copy, a fresh download
 * through PDFHelper, or an offline alert. Both the cached and the download paths end in openPDF,
 * which hands the file to a viewer app through FileProvider and offers a store page if no viewer
 * exists.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.DownloadConflictDialog;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class CASSJobList extends Fragment {

    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;

    private JobListAdapter adapter;
    private ConnectionHelper connectionHelper;

    private ImageView ivBranding;

    /**
     * Bound to the looper of the thread that builds the fragment. The worker thread posts its view
     * changes through it.
     */
    private Handler handler = new Handler();

    /**
     * One map per job, keyed by column names such as "Order Number", "Location" and "Job Pack".
     * The whole list is replaced after a successful fetch.
     */
    private ArrayList<HashMap<String, String>> jobs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_cass_joblist, container, false);

        lvItems = (ListView) view.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        tvEmptyNotice = (TextView) view.findViewById(R.id.tvEmptyNotice);

        connectionHelper = new ConnectionHelper(getActivity());

        adapter = new JobListAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The job map is flattened back into a single string with collapseExpandedResponse
                // and passed under "_jobDetails".
                HashMap<String, String> job = jobs.get(position);

                Bundle args = new Bundle();
                args.putString("_jobDetails", ConnectionHelper.collapseExpandedResponse(job));

                // Screen 4: order detail
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS, args);
            }
        });

        // Fetches only when the list is empty. A recreated view with jobs already loaded reuses
        // them without a network call, while an empty result refetches each time the view is
        // built.
        if (jobs.size() == 0)
            getJobs();

        return view;
    }

    @Override
    public void onResume() {
        // Sets the title on every resume, so it is restored when the user returns from another
        // screen.
        super.onResume();

        ((FragmentHolder)getActivity()).setTitle(getString(R.string.home_cass_my_work), null);
    }

    /**
     * Hides both the list and the empty notice, so only the spinner shows while loading.
     */
    private void getJobs() {
        lvItems.setVisibility(View.GONE);
        tvEmptyNotice.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking call with argument 0, run off the main thread.
                String response = connectionHelper.getUserJobs(0);

                // A null response leaves jobs as it was. Since getJobs runs only when jobs is
                // empty, this ends in the empty notice.
                if (response != null)
                    jobs = ConnectionHelper.expandFlatResponse(response);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of the list or the empty notice becomes visible, depending
                        // on whether any jobs were loaded.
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
     * Acts only on URLs ending in ".pdf"; any other URL is ignored.
     */
    private void handlePDF(String url) {
        if (url.endsWith(".pdf")) {
            // replace rewrites every occurrence of "../", not just the leading one, onto a fixed
            // absolute base.
            if (url.startsWith("../")) {
                url = url.replace("../", "https://files.example/");
            }

            final Uri uri = Uri.parse(url);
            // The local name is the URL path with slashes turned into dashes, kept in the app's
            // external files directory. For example, path "/jobs/123/pack.pdf" becomes
            // "-jobs-123-pack.pdf".
            final File file = new File(getPDFLocation().getAbsoluteFile() + "/" + uri.getPath().replace("/", "-"));
            // A final copy is needed because url may have been reassigned above and is used inside
            // the listener.
            final String downloadUrl = url;

            // The four cases are: a cached file while online asks the user, a cached file while
            // offline opens it, a missing file while online downloads it, and a missing file while
            // offline shows an alert.
            if (file.exists()) {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    DownloadConflictDialog downloadConflictDialog = new DownloadConflictDialog();
                    downloadConflictDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);

                    Bundle args = new Bundle();
                    // The dialog receives the cached file's last-modified time in milliseconds.
                    args.putLong("_fileDate", file.lastModified());
                    downloadConflictDialog.setArguments(args);

                    downloadConflictDialog.setOnOptionSelectedListener(new DownloadConflictDialog.OnOptionSelectedListener() {
                        @Override
                        public void onExistingSelected() {
                            openPDF(file);
                        }

                        @Override
                        public void onDownloadSelected() {
                            startDownloadingPDF(downloadUrl);
                        }
                    });

                    downloadConflictDialog.show(getChildFragmentManager(), "_DOWNLOADCONFLICTDIALOG");
                } else {
                    openPDF(file);
                }
            } else {
                if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                    startDownloadingPDF(url);
                } else {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle("Cannot download")
                            .setMessage("This file could not be downloaded, there is no connection to the internet.")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    di.dismiss();
                                }
                            })
                            .build()
                            .show(getChildFragmentManager(), "_ALERTDIALOG");
                }
            }


        }
    }

    private File getPDFLocation() {
        return getActivity().getExternalFilesDir(null);
    }

    /**
     * PDFHelper.DownloadPDF is given the URL through execute, and the downloaded file is opened
     * when its listener fires.
     */
    private void startDownloadingPDF(String url) {
        new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(File file) {
                openPDF(file);
            }
        }).execute(url);
    }

    /**
     * A missing PDF viewer raises ActivityNotFoundException, which leads to the install prompt.
     * Other failures, such as getUriForFile rejecting a file outside the provider's configured
     * paths, are only printed.
     */
    private void openPDF(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Another app can read the file only through the app's FileProvider, with a read grant.
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file), "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.pdf_error_title))
                    .setMessage(getString(R.string.pdf_error_message))
                    .setPositiveButton(getString(R.string.pdf_install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // Opens a store listing for a PDF viewer app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
                            startActivity(intent);

                            di.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.pdf_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    })
                    .create();

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BaseSwipeAdapter splits row creation (generateView) from binding (fillValues).
     * getSwipeLayoutResourceId names the swipe layout inside each row.
     */
    private class JobListAdapter extends BaseSwipeAdapter {
        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.slSwipeTarget;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_cass_swipe_job, viewGroup, false);

            // Caches the child views in the row's tag, so fillValues does not look them up again.
            Holder holder = new Holder();
            holder.jobTitle = (TextView) view.findViewById(R.id.tvJobNumber);
            holder.address = (TextView) view.findViewById(R.id.tvJobAddress);
            holder.more = (Button) view.findViewById(R.id.btnJobMore);
            holder.jobPack = (Button) view.findViewById(R.id.btnJobPack);

            view.setTag(holder);
            return view;
        }

        @Override
        public void fillValues(final int i, final View view) {
            Holder holder = (Holder) view.getTag();

            // Both listeners are set again on every bind, so a recycled row acts on the job now
            // shown in it.
            final HashMap<String, String> job = jobs.get(i);
            holder.jobTitle.setText(job.get("Order Number"));
            holder.address.setText(job.get("Location"));

            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    // Sent under "_jobNumber", the key CASSJobMenu reads as ARG_JOB_NUMBER.
                    args.putString("_jobNumber", job.get("Order Number"));
                    // Screen 19: job menu
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_JOB_MENU, args);
                }
            });

            holder.jobPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looked up at click time by position. An empty string means the job has no
                    // pack, and the tap does nothing.
                    String url = jobs.get(i).get("Job Pack");

                    if (!url.equals("")) {
                        handlePDF(url);
                    }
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
            // The position serves as the id, since job maps have no numeric id.
            return i;
        }

        private class Holder {
            private TextView jobTitle;
            private TextView address;
            private Button more;
            private Button jobPack;
        }

    }
}
