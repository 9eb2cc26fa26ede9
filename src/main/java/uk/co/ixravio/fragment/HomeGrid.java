/*
 * Home screen drawn as a grid of tiles whose targets depend on the role stored under "_UserRole"
 * in the default shared preferences. Each tile holds a title, an icon, a screen id and optional
 * navigation arguments. The adapter reads the fragment's gridOptions list directly, so the list
 * must be refilled before the adapter is notified. Tapping a tile navigates the hosting
 * FragmentHolder to its screen, except tiles set to SCREEN_CASS_HOME. Kitbag and upload queue
 * buttons and a menu item for the Home screen sit alongside the grid.
 */
package uk.co.ixravio.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

public class HomeGrid extends Fragment{
    /**
     * Returned by toString, so this fragment prints as this constant.
     */
    public static final String FRAG_IDENTITY = "_HOME_GRID";

    //List of home screen options
    private ArrayList<HomeOption> gridOptions = new ArrayList<>();
    /**
     * Built with the fragment rather than in onCreateView, so the adapter and the list it reads
     * outlive any recreated view.
     */
    private HomeGridAdapter adapter = new HomeGridAdapter();

    private GridView gvItems;
    private ProgressBar pbLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_cass_home,container,false);

        gvItems = (GridView)v.findViewById(R.id.gvItems);
        pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);

        gvItems.setAdapter(adapter);

        // The click position indexes gridOptions directly, which works because the adapter shows
        // the list in the same order.
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Get the information about the option selected
                HomeOption homeOption = gridOptions.get(i);
                // Tiles set to HomeGrid do nothing when tapped. In both role layouts these are
                // safety first, library and timesheets.
                if(homeOption != null && homeOption.getScreen() != FragmentHolder.SCREEN_CASS_HOME){//Make sure the option is not null before accessing it
                    ((FragmentHolder)getActivity()).navigate(homeOption.getScreen(),homeOption.getArgs());
                }
            }
        });

        //Kitbag access
        v.findViewById(R.id.ibKitbag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_KITBAG,null);
            }
        });

        //Upload queue
        v.findViewById(R.id.ibUploadQueue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_UPLOAD_QUEUE,null);
            }
        });

        // Runs after the adapter is attached, so the invalidation at the end of setup reaches this
        // GridView.
        setupHomeScreenOptions();

        ((FragmentHolder)getActivity()).hideKeyboard();

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.app_name),null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home_new, menu);

        // Switches to the Home fragment's screen.
        menu.findItem(R.id.action_legacy_home).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_HOME,null);
                return true;
            }
        });

    }

    private void setupHomeScreenOptions(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when no role has been stored.
        String role = prefs.getString("_UserRole",null);

        //Clear the grid
        gridOptions.clear();

        // The list was cleared above, so a null role leaves the grid empty. The clear also stops
        // tiles doubling when onCreateView runs again for the same fragment instance.
        if(role != null){
            // Role "961" differs from the others only in two screens: my work is the CASS job list
            // instead of the pre-site one, and fleet/plant the pre-site menu, not the CASS one.
            if(role.equals("961")){
                gridOptions.add(new HomeOption(getString(R.string.home_cass_my_work),R.drawable.ic_home_work,FragmentHolder.SCREEN_CASS_JOB_LIST));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_search),R.drawable.ic_home_search, FragmentHolder.SCREEN_CASS_JOB_SEARCH));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_fleet_plant),R.drawable.ic_home_fleet, FragmentHolder.SCREEN_PRE_FLEET_PLANT_MENU));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_safety_first),R.drawable.ic_home_safety, FragmentHolder.SCREEN_CASS_HOME));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_library),R.drawable.ic_home_library, FragmentHolder.SCREEN_CASS_HOME));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_timesheets),R.drawable.ic_home_timesheets, FragmentHolder.SCREEN_CASS_HOME));
            }else {
                gridOptions.add(new HomeOption(getString(R.string.home_cass_my_work),R.drawable.ic_home_work,FragmentHolder.SCREEN_PRE_JOBLIST));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_search),R.drawable.ic_home_search, FragmentHolder.SCREEN_CASS_JOB_SEARCH));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_fleet_plant),R.drawable.ic_home_fleet, FragmentHolder.SCREEN_CASS_PRE_FLEET_PLANT_MENU));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_safety_first),R.drawable.ic_home_safety, FragmentHolder.SCREEN_CASS_HOME));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_library),R.drawable.ic_home_library, FragmentHolder.SCREEN_CASS_HOME));
                gridOptions.add(new HomeOption(getString(R.string.home_cass_timesheets),R.drawable.ic_home_timesheets, FragmentHolder.SCREEN_CASS_HOME));
            }
        }
        // Makes the GridView query the count again and rebuild its tiles from the refilled list.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public String toString() {
        return FRAG_IDENTITY;
    }

    /**
     * Count and items come straight from gridOptions, and each item's id is simply its position.
     */
    private class HomeGridAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return gridOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return gridOptions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // A new tile view gets its holder stored as the tag. A recycled view reuses it, so
            // findViewById runs once per view, not once per bind.
            if(view == null){
                holder = new Holder();
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_cass_home_item,viewGroup,false);
                holder.image = (ImageView)view.findViewById(R.id.sivIcon);
                holder.title = (TextView)view.findViewById(R.id.tvTitle);
                view.setTag(holder);
            }else{
                holder = (Holder)view.getTag();
            }

            HomeOption option = gridOptions.get(i);

            // Icon and title are set on every bind so that a recycled view never keeps another
            // tile's content.
            holder.image.setImageResource(option.getDrawableResource());
            holder.title.setText(option.getTitle());

            return view;
        }

        private class Holder{
            ImageView image;
            TextView title;
        }
    }

    //Simple Object for the home screen grid
    private class HomeOption{
        //Title of the option
        private String title;
        //The resource number of the drawable we want to use
        private int drawableResource;
        //A defined screen of the application so we can FragmentHolder.navigate() there
        private int screen;
        //Arguments for navigating to a different fragment
        private Bundle args;

        /**
         * Leaves args null. Every tile built above uses this form, so navigate receives null
         * arguments.
         */
        public HomeOption(String title, int drawableResource, int screen){
            this.title = title;
            this.drawableResource = drawableResource;
            this.screen = screen;
        }

        /**
         * Besides setArgs, this is the only way to give a tile arguments for navigate.
         */
        public HomeOption(String title, int drawableResource, int screen, Bundle args){
            this.title = title;
            this.drawableResource = drawableResource;
            this.screen = screen;
            this.args = args;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getDrawableResource() {
            return drawableResource;
        }

        public void setDrawableResource(int drawableResource) {
            this.drawableResource = drawableResource;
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
