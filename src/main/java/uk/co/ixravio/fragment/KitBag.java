/*
 * Lists the jobs saved in the local database, one row per job with its order number, a
 * last-updated time and a remove button. On view creation the fragment wires the list and the gang
 * pack button, then starts GetJobs, which reads the saved jobs off the main thread and copies them
 * into the shared items list that JobAdapter draws from. Tapping a row turns its stored map back
 * into a response string and opens the job details screen with it. Removing a row deletes the job
 * from the database and reloads the whole list.
 */
package uk.co.ixravio.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class KitBag extends Fragment {
    /**
     * Root view inflated in onCreateView and returned to the fragment host.
     */
    private View v;

    // UI Components
    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;
    private Button btnGangPack;

    private JobAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Rows behind the list, refilled in place by GetJobs and read by position in both JobAdapter
     * and the row click listener, so both see the same order. Each map is one saved job's fields,
     * such as "Order Number" and "_LAST_UPDATED_".
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * The "HH" pattern is the 24-hour hour, so 14:05 shows as 14:05.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.UK);
    /**
     * Kept so JobAdapter.getView can inflate rows with the fragment's inflater.
     */
    private LayoutInflater inflater;
    /**
     * A Handler built with no looper binds to the looper of the thread that creates the fragment;
     * the PDF copy callback posts through it.
     */
    private Handler handler = new Handler();
    private DbContext dbc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_jobs, container, false);
        // Must exist before refreshJobs runs, since GetJobs reads from it and each row's delete
        // button writes through it.
        dbc = new DbContext(getActivity());

        // Grab UI Components
        lvItems = (ListView) v.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        tvEmptyNotice = (TextView) v.findViewById(R.id.tvEmptyNotice);
        btnGangPack = (Button) v.findViewById(R.id.btnGangPack);

        adapter = new JobAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When user clicks a cached item, retrieve those results
                HashMap<String, String> item = KitBag.this.items.get(position);
                // These results are stored so that we can simply call up the Job Details Fragment
                Bundle args = new Bundle();
                // The details screen reads the job from the "_jobDetails" argument as a string, so
                // the cached map is collapsed back into that form.
                args.putString("_jobDetails", ConnectionHelper.collapseExpandedResponse(item));
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS, args);
            }
        });

        btnGangPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGangPack();
            }
        });

        // Runs after the adapter is attached, so the reload in onPostExecute reaches the list.
        refreshJobs();

        return v;
    }

    /**
     * Starts a fresh GetJobs task on each call; it is called when the view is created and after a
     * row is deleted.
     */
    private void refreshJobs() {
        new GetJobs().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle("Kitbag", null);
    }

    /**
     * Navigates to Gang Pack
     */
    private void goToGangPack() {
        ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_KITBAG_CATEGORIES, null);
    }

    /**
     * Shows a non-cancelable dialog while PDFHelper copies the named asset into the cache, then
     * hands the copied file to another app through an intent; an error from the copy or from the
     * intent dismisses or follows the dialog with an error alert.
     */
    private void performOpenPDF(final String assetName) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait, preparing file...");
        progressDialog.setCancelable(false);

        PDFHelper.copyAssetToCache(getActivity(), assetName, new PDFHelper.OnAssetCopiedCallback() {
                    @Override
                    public void onAssetError(String message) {
                        progressDialog.dismiss();

                        showErrorDialog(message);
                    }

                    @Override
                    public void onAssetCopied(File destinationFile) {
                        // The dismissal is posted so it runs on the handler's thread, not
                        // necessarily the thread delivering the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });

                        try {
                            PDFHelper.loadFileThroughIntent(getActivity(), destinationFile);
                        } catch (Exception e) {
                            e.printStackTrace();

                            showErrorDialog("No application can open this type of file.");
                        }
                    }
                }
        );


        // Shown after the copy is started; the callbacks are responsible for dismissing it.
        progressDialog.show();
    }

    private void showErrorDialog(String message) {
        SimpleAlertDialog errorDialog = new SimpleAlertDialog();
        errorDialog.setTitle("Error");
        errorDialog.setMessage(message);

        // Shown through the child fragment manager, so the alert belongs to this fragment.
        errorDialog.show(getChildFragmentManager(), "_ALERT");
    }

    /**
     * Loads data into the ListView
     */
    private class GetJobs extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Hides the list and the empty notice while loading, so stale rows or an old notice do not
         * sit beside the spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            lvItems.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
            tvEmptyNotice.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // Runs off the main thread; a null result is handled in onPostExecute.
            return dbc.getSavedJobs();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> values) {
            super.onPostExecute(values);

            // Clearing first means a null result leaves the list empty, which then shows the empty
            // notice.
            items.clear();

            if (values != null) {
                for (HashMap<String, String> value : values)
                    items.add(value);
            }

            // Invalidating makes the list discard its rows and rebuild them from items.
            adapter.notifyDataSetInvalidated();
            lvItems.setVisibility(View.VISIBLE);

            // The notice only appears with zero rows; otherwise it stays hidden from onPreExecute.
            if (items.size() <= 0) tvEmptyNotice.setVisibility(View.VISIBLE);

            pbLoading.setVisibility(View.GONE);
        }
    }

    private class JobAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so views are looked up
            // once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listitem_kitbag_job, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.date = (TextView) convertView.findViewById(R.id.tvDate);
                holder.discard = (ImageView) convertView.findViewById(R.id.ivDelete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Gather data
            final HashMap<String, String> data = items.get(position);
            final String jobNumber = data.get("Order Number");

            // Check data
            // A job with no order number shows none, not a recycled row's.
            holder.title.setText(jobNumber != null ? jobNumber : "");

            // Falls back to the current time, so a job with no "_LAST_UPDATED_" value, or one that
            // does not parse as a number of milliseconds, shows the moment the row was drawn.
            long timestamp = System.currentTimeMillis();
            if (data.containsKey("_LAST_UPDATED_")) {
                try {
                    timestamp = Long.parseLong(data.get("_LAST_UPDATED_"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The listener is replaced on every bind because rows are recycled; each one captures
            // this position's jobNumber.
            holder.discard.setVisibility(View.VISIBLE);
            holder.discard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle("Remove from Kitbag")
                            .setMessage("This job will be removed from your Kitbag, are you sure?")
                            .setPositiveButton(getString(R.string.generic_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by order number, then reloads everything from the
                                    // database instead of removing the row from items directly.
                                    dbc.removeJobDetails(jobNumber);

                                    refreshJobs();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .build()
                            .show(getChildFragmentManager(), "_ALERTDIALOG");
                }
            });

            // The kitbag_date string takes the formatted time as its argument.
            holder.date.setText(getString(R.string.kitbag_date, sdf.format(new Date(timestamp))));

            return convertView;
        }

        /**
         * Holds a row's views in its tag so getView skips findViewById on reused rows.
         */
        private class ViewHolder {
            TextView title, date;
            ImageView discard;
        }
    }
}
