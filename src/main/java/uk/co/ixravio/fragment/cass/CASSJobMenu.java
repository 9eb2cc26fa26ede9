/*
 * Shows a grid of actions for one job, built from a fixed set of entries. Each entry's target
 * screen depends on whether a job number and a vehicle id were passed in. A tap ignores an entry
 * set to screen 16, starts PhotoActivity for the photos entry, and otherwise asks FragmentHolder
 * to navigate to the entry's screen with its arguments. The branding container is hidden unless
 * the user's role equals one specific value.
 */
package uk.co.ixravio.fragment.cass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.widget.SquareTextView;

public class CASSJobMenu extends Fragment {

    public static final String ARG_JOB_NUMBER = "_jobNumber";
    public static final String ARG_VEHICLE_ID = "_vehicleId";

    private GridView gvItems;
    private FrameLayout flBrandingContainer;
    private ImageView ivBranding;

    private JobMenuAdapter adapter;

    /**
     * Built once and kept across view recreation, so arguments read on a later creation do not
     * rebuild the entries.
     */
    private ArrayList<JobItem> jobItems = new ArrayList<>();
    private String jobNumber = null;
    private String vehicleId = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_cass_job_menu, container, false);

        gvItems = (GridView) view.findViewById(R.id.gvItems);
        flBrandingContainer = (FrameLayout) view.findViewById(R.id.flBrandingContainer);
        ivBranding = (ImageView) view.findViewById(R.id.ivBranding);

        // The arguments are read before setupGridItems, because the entries' target screens depend
        // on them.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_JOB_NUMBER))
                jobNumber = getArguments().getString(ARG_JOB_NUMBER);

            if (getArguments().containsKey(ARG_VEHICLE_ID))
                vehicleId = getArguments().getString(ARG_VEHICLE_ID);
        }

        // Builds only when empty, so entries are not duplicated when the view is recreated for the
        // same fragment instance.
        if (jobItems.size() == 0)
            setupGridItems();

        adapter = new JobMenuAdapter();
        gvItems.setAdapter(adapter);

        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JobItem item = jobItems.get(position);

                // Screen 16: not yet implemented
                if (item.getScreen() == 16)
                    return;

                // REQUEST_CODE_PHOTO_ACTIVITY: photos, opened in its own activity
                if (item.getScreen() == FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY) {
                    Intent photosIntent = new Intent(getActivity(), PhotoActivity.class);
                    // The photos screen gets the job number, which may be null, and "_autoQueue"
                    // set to true.
                    photosIntent.putExtra("_jobNumber", jobNumber);
                    photosIntent.putExtra("_autoQueue", true);
                    startActivity(photosIntent);
                } else {
                    ((FragmentHolder)getActivity()).navigate(item.getScreen(), item.getArgs());
                }
            }
        });

        // Apply user branding
        String userRole = AuthenticationHelper.getUserRole(getActivity());

        // A null role leaves branding hidden; only the exact string "961" shows it.
        boolean showBranding = false;
        if (userRole != null)
            if (userRole.equals("961"))
                showBranding = true;

        if (!showBranding) {
            flBrandingContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder)getActivity()).setTitle(getString(R.string.jobmenu_title), null);
    }

    private void setupGridItems() {
        // This bundle carries the job number, possibly null, to the survey selection.
        Bundle args = new Bundle();
        args.putString(ARG_JOB_NUMBER, jobNumber);

        // Surveys open the survey selection only with a job number; otherwise the entry is inert.
        int surveyScreen = jobNumber != null ? FragmentHolder.SCREEN_CASS_SURVEY_SELECT : 16;
        jobItems.add(new JobItem(getString(R.string.jobmenu_surveys), surveyScreen, args));
        // Entries built without a bundle keep args null.
        jobItems.add(new JobItem(getString(R.string.jobmenu_audits), 16));

        Bundle inspectionArgs = new Bundle();
        inspectionArgs.putString(ARG_VEHICLE_ID, vehicleId);
        // Inspections open the inspection selection only when a vehicle id was given.
        int inspectionScreen = vehicleId != null ? FragmentHolder.SCREEN_PRE_INSPECTION_SELECT : 16;
        jobItems.add(new JobItem(getString(R.string.jobmenu_inspections), inspectionScreen, inspectionArgs));

        jobItems.add(new JobItem(getString(R.string.jobmenu_worklog), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_risk_assessments), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_stores), 16));
        jobItems.add(new JobItem(getString(R.string.jobmenu_close_call), 16));
        // The photos entry stores REQUEST_CODE_PHOTO_ACTIVITY as its screen value, which the tap
        // handler turns into an activity start instead of navigation.
        jobItems.add(new JobItem(getString(R.string.jobmenu_photos), FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY));
        jobItems.add(new JobItem(getString(R.string.jobmenu_measures), 16));
    }

    /**
     * Returns a fixed tag in place of the default class name and hash.
     */
    @Override
    public String toString() {
        return "_CASS_JOB_MENU";
    }

    /**
     * Serves jobMenu entries as square title cells, reusing recycled views through a tagged
     * Holder. The item id is the position.
     */
    private class JobMenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobItems.size();
        }

        @Override
        public Object getItem(int i) {
            return jobItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // Only a new view is inflated and tagged; a recycled view already carries its Holder.
            if (view == null) {
                holder = new Holder();
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_cass_job_menu_item, viewGroup, false);

                holder.title = (SquareTextView) view.findViewById(R.id.tvTitle);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            JobItem item = jobItems.get(i);
            holder.title.setText(item.getTitle());

            return view;
        }

        private class Holder {
            SquareTextView title;
        }

    }

    /**
     * Holds an entry's title, the screen value passed to navigate (or 16, or
     * REQUEST_CODE_PHOTO_ACTIVITY), and an optional argument bundle.
     */
    private class JobItem {
        private String title;
        private int screen;
        private Bundle args;

        public JobItem(String title, int screen) {
            this.title = title;
            this.screen = screen;
        }

        public JobItem(String title, int screen, Bundle args) {
            this.title = title;
            this.screen = screen;
            this.args = args;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getScreen() {
            return screen;
        }

        public void setScreen(int screen) {
            this.screen = screen;
        }

        public Bundle getArgs() {
            return args;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }
    }
}
