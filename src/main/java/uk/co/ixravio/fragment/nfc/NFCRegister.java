/*
 * Registers a new asset. It loads asset types into a spinner, then sends the chosen type id and
 * notes. With a successful response, it turns the returned id into a URI and starts
 * NFCWriterActivity to write it to a tag. The writer's result decides whether the screen is left
 * or the form comes back. The items list is shared by the adapter, the submit check and
 * RegisterAsset.
 */
package uk.co.ixravio.fragment.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.NFCWriterActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.helper.NFCHelper;
import uk.co.ixravio.json.AssetRegisterResponse;
import uk.co.ixravio.json.AssetTypeListResponse;
import uk.co.ixravio.widget.TextView;

public class NFCRegister extends Fragment {
    private ScrollView svContent;
    private ProgressBar pbLoading;

    private Spinner spnAssetType;
    private EditText etAssetNotes;
    private Button btnSubmit;

    /**
     * Replaced by LoadAssetTypes; the adapter reads this field on each call.
     */
    private ArrayList<AssetTypeListResponse.AssetTypeItem> items = new ArrayList<AssetTypeListResponse.AssetTypeItem>();
    private AssetTypeAdapter adapter = new AssetTypeAdapter();

    private ConnectionHelper connectionHelper;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_nfc_asset, container, false);

        svContent = (ScrollView) rootView.findViewById(R.id.svContent);
        spnAssetType = (Spinner) rootView.findViewById(R.id.spnAssetType);
        etAssetNotes = (EditText) rootView.findViewById(R.id.etAssetNotes);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        spnAssetType.setAdapter(adapter);
        // The selection listener only logs; the chosen type is read by position at submit time.
        spnAssetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("SEL", items.get(position).getName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("NOTHING!", "Nothing selected.");
            }
        });

        connectionHelper = new ConnectionHelper(getActivity());

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no asset type listed there is nothing to register.
                if (spnAssetType.getSelectedItemPosition() < 0) {
                    Toast.makeText(getActivity(), "Please select an Asset Type", Toast.LENGTH_LONG).show();
                    return;
                }
                new RegisterAsset().execute();
            }
        });

        new LoadAssetTypes().execute();
        return rootView;
    }

    private class AssetTypeAdapter extends BaseAdapter {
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

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down list uses the same single-text view as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

    private class LoadAssetTypes extends AsyncTask<Void, Void, AssetTypeListResponse> {
        @Override
        protected AssetTypeListResponse doInBackground(Void... params) {
            return connectionHelper.getAssetTypes();
        }

        @Override
        protected void onPostExecute(AssetTypeListResponse response) {
            super.onPostExecute(response);
            // Only a null response counts as failure here; no success flag is checked.
            if (response != null) {
                items = response.getData();
                adapter.notifyDataSetChanged();

                svContent.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            } else {
                // After the toast, the content stays hidden and the progress bar stays shown.
                Toast.makeText(getActivity(), "Could not list Asset Types. Aborting.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class RegisterAsset extends AsyncTask<Void, Void, AssetRegisterResponse> {
        private int id;
        private String notes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            svContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);

            // The selected position indexes straight into items, so it must fall inside the loaded
            // list.
            AssetTypeListResponse.AssetTypeItem item = items.get(spnAssetType.getSelectedItemPosition());
            id = item.getId();
            notes = etAssetNotes.getText().toString();
        }

        @Override
        protected AssetRegisterResponse doInBackground(Void... params) {
            return connectionHelper.registerAsset(id, notes);
        }

        @Override
        protected void onPostExecute(AssetRegisterResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                if (response.isSuccess()) {
                    // The id returned by the server becomes the URI string passed to the writer
                    // under "uri_data".
                    String data = NFCHelper.createIxraVioAssetURI(response.getId());

                    Intent intent = new Intent(getActivity(), NFCWriterActivity.class);
                    intent.putExtra("uri_data", data);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult; code 999 is not checked there.
                    startActivityForResult(intent, 999);
                } else {
                    Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();
                    svContent.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(getActivity(), "Could not register item. Aborting.", Toast.LENGTH_LONG).show();
                svContent.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled write, shows a toast and restores
        // the form so the user can try again.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getActivity(), "Tag was not written.", Toast.LENGTH_LONG).show();
            svContent.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
