/*
 * Loads the signed-in user's jobs from the network and shows them as a list, opening a job's
 * details screen when a row is tapped. onCreateView restores a saved list or starts a fetch, and
 * the refresh menu action also starts one. GetJobs downloads and parses the jobs in the
 * background, then swaps them into the shared items list on the UI thread. JobAdapter draws rows
 * straight from that list. The isUpdating flag stops a second fetch from starting while one is
 * running, and the list is saved in the instance state so a recreated fragment can skip the
 * network.
 */
package uk.co.ixravio.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.widget.TextView;

public class JobList extends Fragment {

    /**
     * Kept so JobAdapter.getView can inflate row layouts long after onCreateView has returned.
     */
    private LayoutInflater inflater;
    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvMessage;

    private ConnectionHelper connectionHelper;

    /**
     * Backing list for both the adapter and the row click handler. It is replaced wholesale after
     * each fetch and saved under "items" in the instance state, which is why JobItem must be
     * Serializable.
     */
    private ArrayList<JobItem> items = new ArrayList<JobItem>();
    /**
     * The adapter reads the fragment's items field on every call, so assigning a new list and
     * notifying the adapter is enough to redraw the rows.
     */
    private JobAdapter adapter = new JobAdapter();

    /**
     * True from onPreExecute until onPostExecute, both of which run on the UI thread, so
     * refreshJobs ignores refresh taps while a fetch is in flight.
     */
    private boolean isUpdating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_joblist, container, false);

        this.inflater = inflater;
        connectionHelper = new ConnectionHelper(getActivity());
        lvItems = (ListView) v.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        tvMessage = (TextView) v.findViewById(R.id.tvMessage);

        adapter = new JobAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Open the job's page with the job's details
                Bundle args = new Bundle();
                // Position i indexes items directly because the adapter shows items in order. The
                // details screen receives the job's whole field map collapsed back into one
                // string, not just the three fields shown in the row.
                args.putString("_jobDetails", items.get(i).getJobItemString());
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS, args);
            }
        });

        // After recreation, the saved list comes back here, so a non-empty one is shown without a
        // network fetch.
        if (savedInstanceState != null) {
            items = (ArrayList<JobItem>) savedInstanceState.getSerializable("items");
        }
        // An empty list, whether fresh or restored empty, triggers a fetch. A non-empty one is
        // shown at once, with the spinner and the message hidden.
        if (items.size() == 0) {
            refreshJobs();
        } else {
            lvItems.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
        }

        // Without this, onCreateOptionsMenu is never called and the refresh action never appears.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle(getString(R.string.home_my_jobs), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the list lets a rotation show the same jobs without fetching again.
        outState.putSerializable("items", items);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_joblist, menu);
        menu.findItem(R.id.action_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                refreshJobs();
                return true;
            }
        });
    }

    /**
     * Start the GetJobs AsyncTask to handle the retrieval of the user's jobs.
     * Ensures that the current list isn't being updated.
     */
    private void refreshJobs() {
        // A new GetJobs is created for each refresh, because an AsyncTask instance can only be
        // executed once.
        if (!isUpdating) {
            new GetJobs().execute();
        }
    }

    /**
     * AsyncTask to handle the downloading of jobs.
     * Will display the pbLoading spinner and then update the
     * ListView's contents
     */
    private class GetJobs extends AsyncTask<Void, Void, ArrayList<JobItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before doInBackground starts, so a refresh tap arriving in
            // between is already blocked.
            isUpdating = true;

            pbLoading.setVisibility(View.VISIBLE);
            lvItems.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<JobItem> doInBackground(Void... voids) {

            // If no network is available, skip the attempt to connect
            if (!ConnectionHelper.isNetworkAvailable(getActivity())) {
                // Null here means "offline", which is kept separate from an empty list so
                // onPostExecute can pick the offline message.
                return null;
            }

            ArrayList<JobItem> newItems = new ArrayList<JobItem>();
            // If the network is up but the response is null, newItems stays empty, so the user
            // sees the empty-list message rather than the offline one.
            String flatResponse = connectionHelper.getUserJobs(0);

            if (flatResponse != null) {
                ArrayList<HashMap<String, String>> jobs = ConnectionHelper.expandFlatResponse(flatResponse);

                for (HashMap<String, String> job : jobs) {
                    // Each map is one job, read by key; a missing key gives null. The colour
                    // string is mapped by JobItem; for example, "Orange" becomes ORANGE (2).
                    JobItem item = new JobItem(job.get("Order Number"), job.get("ExchArea"), job.get("BWColour"));
                    // The full map is collapsed back into one string and stored on the item, so
                    // the details screen can receive every field.
                    item.setJobItemString(ConnectionHelper.collapseExpandedResponse(job));
                    newItems.add(item);
                }
            }

            return newItems;
        }

        @Override
        protected void onPostExecute(final ArrayList<JobItem> jobs) {
            super.onPostExecute(jobs);

            // The fetch has ended either way, so a later refresh (on coming back) can start another.
            isUpdating = false;

            // Once the fragment is detached, getString and the views cannot be used, so the result
            // is dropped.
            if (isAdded()) {
                // If the response is populated (and this fragment hasn't been destroyed)
                if (jobs != null) {
                    // A shallow copy, so items becomes a different list object from the task's
                    // result.
                    items = (ArrayList<JobItem>) jobs.clone();
                    adapter.notifyDataSetInvalidated();
                    // With zero jobs, the ListView stays GONE from onPreExecute and only the empty
                    // message is shown.
                    if (items.size() > 0) {
                        lvItems.setVisibility(View.VISIBLE);
                    } else {

                        tvMessage.setText(getString(R.string.joblist_empty));
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvMessage.setText(getString(R.string.joblist_offline));
                    tvMessage.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden in all three outcomes: jobs shown, empty, or offline.
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One row's data. It is Serializable so the whole items list can be put in the instance-state
     * Bundle.
     */
    public static class JobItem implements Serializable {
        private static final long serialVersionUID = 8109683557763115247L;

        public static final int WHITE = 0;
        public static final int RED = 1;
        public static final int ORANGE = 2;
        public static final int GREEN = 3;

        private String jobNumber = null;
        private String jobArea = null;
        /**
         * The default 0 equals WHITE, so a null colour string leaves the item WHITE.
         */
        private int colour = 0;
        private String jobPack = null;
        /**
         * After GetJobs has built the item, this holds the job's full collapsed record for the
         * details screen.
         */
        private String jobItemString = "";

        public JobItem(String jobNumber, String jobArea, String colour) {
            construct(jobNumber, jobArea, colour, null);
        }

        public JobItem(String jobNumber, String jobArea, String colour, String jobPack) {
            construct(jobNumber, jobArea, colour, jobPack);
        }

        /**
         * Colour matching is exact and case-sensitive. For example, "Red" gives RED (1), while
         * "red" or any other text gives WHITE (0). A null string skips the block and keeps the
         * default 0.
         */
        private void construct(String jobNumber, String jobArea, String colour, String jobPack) {
            this.jobNumber = jobNumber;
            this.jobArea = jobArea;
            this.jobPack = jobPack;
            if (colour != null) {
                if (colour.equals("Red")) {
                    this.colour = RED;
                } else if (colour.equals("Orange")) {
                    this.colour = ORANGE;
                } else if (colour.equals("Green")) {
                    this.colour = GREEN;
                } else {
                    this.colour = WHITE;
                }
            }
        }

        public String getJobNumber() {
            return jobNumber;
        }
        public void setJobNumber(String jobNumber) {
            this.jobNumber = jobNumber;
        }
        public String getJobArea() {
            return jobArea;
        }
        public void setJobArea(String jobArea) {
            this.jobArea = jobArea;
        }
        public int getColour() {
            return colour;
        }
        public void setColour(int colour) {
            this.colour = colour;
        }
        public String getJobPack() {
            return jobPack;
        }
        public void setJobPack(String jobPack) {
            this.jobPack = jobPack;
        }
        public String getJobItemString() {
            return jobItemString;
        }

        public void setJobItemString(String jobItemString) {
            this.jobItemString = jobItemString;
        }
    }

    /**
     * Adapter over the fragment's items list; it keeps no copy of its own.
     */
    private class JobAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are just positions, so they do not stay tied to a job across refreshes.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            JobHolder holder;
            View v = null;

            // A new row is inflated only when there is no view to recycle. The holder caches the
            // view lookups in the tag, so recycled rows reuse them.
            if (convertView == null) {
                holder = new JobHolder();

                v = inflater.inflate(R.layout.listitem_job, viewGroup, false);
                holder.jobNumber = (TextView) v.findViewById(R.id.tvJobNumber);
                holder.exchArea = (TextView) v.findViewById(R.id.tvArea);
                holder.ivCircle = (ImageView) v.findViewById(R.id.ivCircle);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (JobHolder) v.getTag();
            }

            JobItem item = items.get(i);
            holder.jobNumber.setText(item.getJobNumber());
            // The area is passed as a format argument to the joblist_excharea string.
            holder.exchArea.setText(getString(R.string.joblist_excharea, item.getJobArea()));

            Drawable d = null;
            // WHITE, or any value not listed, matches no case and leaves d null.
            switch(item.getColour()) {
                case JobItem.RED:
                    d = getResources().getDrawable(R.drawable.bg_circle_red);
                    break;
                case JobItem.ORANGE:
                    d = getResources().getDrawable(R.drawable.bg_circle_orange);
                    break;
                case JobItem.GREEN:
                    d = getResources().getDrawable(R.drawable.bg_circle_green);
                    break;
            }

            if (d != null) {
                holder.ivCircle.setImageDrawable(d);
                holder.ivCircle.setVisibility(View.VISIBLE);
            } else {
                // Hiding the circle is needed because a recycled row may still show the previous
                // item's circle.
                holder.ivCircle.setVisibility(View.GONE);
            }

            return v;
        }

        private class JobHolder {
            public TextView jobNumber;
            public TextView exchArea;
            public ImageView ivCircle;
        }
    }
}
