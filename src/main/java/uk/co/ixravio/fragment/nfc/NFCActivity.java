/*
 * Records an action against an asset whose id comes from the arguments. One AsyncTask loads the
 * activity types into the spinner and reveals the form. Another sends the chosen type, order
 * number and comments, then goes back on success or restores the form on failure. Both tasks swap
 * svContent and pbLoading and share the items list through the adapter.
 */
package uk.co.ixravio.fragment.nfc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.json.AssetActivityListResponse;
import uk.co.ixravio.widget.TextView;

public class NFCActivity extends Fragment {
    /**
     * NFCStart stores the id read from a tag under this key.
     */
    public static final String ARG_ASSET_ID = "_assetId";

    private ScrollView svContent;
    private ProgressBar pbLoading;

    private Spinner spnActivities;
    private EditText etOrderNumber, etComments;
    private Button btnSubmit;

    /**
     * Replaced wholesale by LoadActivites; the adapter reads this field on each call, so
     * notifyDataSetChanged picks up the new list.
     */
    private ArrayList<AssetActivityListResponse.AssetActivityItem> items = new ArrayList<AssetActivityListResponse.AssetActivityItem>();
    private ActivityAdapter adapter = new ActivityAdapter();

    private ConnectionHelper connectionHelper;

    /**
     * -1 stands for no asset id.
     */
    private int assetId = -1;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_nfc_activity, container, false);

        svContent = (ScrollView) rootView.findViewById(R.id.svContent);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        spnActivities = (Spinner) rootView.findViewById(R.id.spnActivities);

        etOrderNumber = (EditText) rootView.findViewById(R.id.etOrderNumber);
        etComments = (EditText) rootView.findViewById(R.id.etComments);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);

        connectionHelper = new ConnectionHelper(getActivity());

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_ASSET_ID)) {
                assetId = getArguments().getInt(ARG_ASSET_ID);
            }
        }

        // Going back does not end this method: the rest still runs, the view is returned and the
        // load still starts.
        if (assetId == -1) {
            getActivity().onBackPressed();
        }

        Log.e("ASSET", "Id: " + assetId);

        // This new instance, not the one from the field initializer, is the one attached to the
        // spinner and notified after loading.
        adapter = new ActivityAdapter();
        spnActivities.setAdapter(adapter);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the order number is required; comments may be empty.
                if (etOrderNumber.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "You must provide an Order Number", Toast.LENGTH_LONG).show();
                } else {
                    new SendAction().execute();
                }
            }
        });

        new LoadActivites().execute();
        return rootView;
    }

    private class ActivityAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.spinneritem_simple, parent, false);
            }

            TextView tvText = (TextView) convertView;
            tvText.setText(items.get(position).getName());

            return convertView;
        }
    }

    private class LoadActivites extends AsyncTask<Void, Void, AssetActivityListResponse> {
        @Override
        protected AssetActivityListResponse doInBackground(Void... params) {
            return connectionHelper.getAssetActivityTypes();
        }

        @Override
        protected void onPostExecute(AssetActivityListResponse response) {
            super.onPostExecute(response);

            // On a null or failed response, or when the fragment is detached, nothing changes and
            // the progress bar stays shown.
            if (response != null && response.isSuccess() && isAdded()) {
                items = response.getData();
                adapter.notifyDataSetChanged();

                svContent.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    private class SendAction extends AsyncTask<Void, Void, Boolean> {
        private int activityId = -1;
        private String orderNumber = null;
        private String comments = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            svContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);

            // Values are read from the views on the UI thread so doInBackground touches no views.
            activityId = ((AssetActivityListResponse.AssetActivityItem) spnActivities.getSelectedItem()).getId();
            orderNumber = etOrderNumber.getText().toString();
            comments = etComments.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return connectionHelper.performAssetAction(assetId, activityId, orderNumber, comments);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // As in LoadActivites, a screen left meanwhile has no activity for the toast or back.
            if (!isAdded()) {
                return;
            }
            if (success) {
                // On success, a toast is shown and the screen is left; on failure, the form is
                // shown again for a retry.
                Toast.makeText(getActivity(), "Successfully submitted Action", Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            } else {
                Toast.makeText(getActivity(), "Failed to submit Action", Toast.LENGTH_LONG).show();
                svContent.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }
}
