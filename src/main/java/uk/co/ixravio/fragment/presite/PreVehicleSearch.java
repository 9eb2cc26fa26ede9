/*
 * Lets the user search vehicles by keyword and pick one to open its job menu. A search tap passes
 * non-empty text to performSearch, which fetches newline-separated rows from
 * ConnectionHelper.getPreVehicles on a worker thread. Each row is parsed into a VehicleItem, and
 * the new list is posted back through handler, where it replaces items and refreshes the swipe
 * adapter. The adapter reads the shared items field on every call, so swapping the reference and
 * calling notifyDataSetChanged is enough to show new results. isSearching is shared by the click
 * path and the posted runnable and allows only one search at a time.
 */
package uk.co.ixravio.fragment.presite;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.widget.TextView;

public class PreVehicleSearch extends Fragment {

    private EditText etSearch;
    private ListView lvItems;
    private ProgressBar pbLoading;

    private VehicleAdapter adapter;

    private ConnectionHelper connectionHelper;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructs it; the views are updated there.
     */
    private Handler handler = new Handler();
    private boolean isSearching = false;

    /**
     * Each finished search replaces this list rather than changing it; the adapter reads it for
     * counts, items and rows.
     */
    private ArrayList<VehicleItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pre_vehicle_search, container, false);

        etSearch = (EditText) v.findViewById(R.id.etSearch);
        lvItems = (ListView) v.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

        connectionHelper = new ConnectionHelper(getActivity());

        adapter = new VehicleAdapter();
        lvItems.setAdapter(adapter);

        v.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text starts no search; whitespace-only text is still sent.
                if(!etSearch.getText().toString().equals(""))
                    performSearch(etSearch.getText().toString());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Select Vehicle", null);
    }

    private void performSearch(final String keyword)
    {
        // A tap during a running search is dropped, not queued.
        if(isSearching)
            return;
        isSearching = true;

        ((FragmentHolder)getActivity()).hideKeyboard();

        // The list stays hidden and the spinner shows until the posted result arrives.
        lvItems.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. An empty response splits into a single empty string,
                // which the loop skips, giving an empty list.
                String[] rawItems = connectionHelper.getPreVehicles(keyword).split("\n");
                final ArrayList<VehicleItem> newItems = new ArrayList<VehicleItem>();

                for(String rawItem : rawItems)
                {
                    if(!rawItem.equals(""))
                        newItems.add(new VehicleItem(rawItem));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Views are touched only while the fragment is attached, but the flag is
                        // cleared either way so later searches are not blocked.
                        if(isAdded()) {
                            items = newItems;
                            adapter.notifyDataSetChanged();
                            lvItems.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.GONE);
                        }

                        isSearching = false;
                    }
                });
            }
        }).start();
    }

    private class VehicleAdapter extends BaseSwipeAdapter {
        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.slSwipeTarget;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.listitem_pre_vehicle_item_swipe, viewGroup, false);

            Holder holder = new Holder();
            holder.title = (TextView) v.findViewById(R.id.tvTitle);
            holder.jobMenu = (Button) v.findViewById(R.id.btnJobMore);
            v.setTag(holder);
            return v;
        }

        @Override
        public void fillValues(int i, View view) {
            // Each row's button captures its own item and sends its id as a string under
            // "_vehicleId".
            final VehicleItem item = items.get(i);

            Holder holder = (Holder) view.getTag();
            holder.title.setText(item.getRegistration() + " - " + item.getManufacturer());
            holder.jobMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("_vehicleId", String.valueOf(item.getId()));
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_JOB_MENU, bundle);
                }
            });
        }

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
            // The position doubles as the id.
            return i;
        }

        private class Holder {
            TextView title;
            Button jobMenu;
        }
    }

    private class VehicleItem
    {
        private int id;
        private String registration;
        private String vehicleType;
        private String manufacturer;

        public VehicleItem(String rawItem)
        {
            // Rows are pipe-separated; field 0 is parsed as the id, field 2 is the registration,
            // and fields 16 and 17 fill vehicleType and manufacturer.
            String[] rawData = rawItem.split("\\|");
            // Fields are assigned in order, so a short row keeps what was set before the failing
            // index. A row with 10 fields gets an id and registration but a null manufacturer, so
            // its title reads "registration - null". A non-numeric first field leaves id 0 and
            // every string null.
            try {
                id = Integer.parseInt(rawData[0]);
                registration = rawData[2];
                vehicleType = rawData[16];
                manufacturer = rawData[17];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getId() {
            return id;
        }

        public String getRegistration() {
            return registration;
        }

        public String getVehicleType() {
            return vehicleType;
        }

        public String getManufacturer() {
            return manufacturer;
        }
    }
}
