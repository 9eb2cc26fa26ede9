/*
 * Lets the user pick one option from a list fetched from the server. The option type, default
 * string and postdata array come from the arguments and are passed to ConnectionHelper.getOptions
 * on a background task, while the list is hidden behind a progress bar. When the fetch finishes,
 * the shared items list is replaced and the inner adapter is redrawn. Tapping a row hands that
 * ServerOption to the listener and dismisses; Cancel dismisses without a callback.
 */
package uk.co.ixravio.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.widget.TextView;

public class ServerOptionDialog extends DialogFragment {
    
    private View v;
    
    private LinearLayout llContent;
    private TextView tvTitle;
    private ProgressBar pbLoading;
    private ListView lvItems;
    private Button btnCancel;
    
    /**
     * Shared between the fetch task, which replaces it, and the adapter and click handler, which
     * read it by position. It starts empty so the list can be drawn before the fetch ends.
     */
    private ArrayList<ServerOption> items = new ArrayList<>();
    /**
     * Inner adapter that reads items directly, so it must be told to redraw after items is
     * replaced.
     */
    private ServerOptionAdapter adapter;
    
    public static final String ARG_TITLE = "_title";
    public static final String ARG_OPTION_TYPE = "_optionType";
    public static final String ARG_DEFAULT_STRING = "_defaultString";
    public static final String ARG_POSTDATA = "_postdata";
    
    private String optionType = null, defaultString = null;
    /**
     * Forwarded unchanged to getOptions, and null when not given.
     */
    private String[] postdata = null;
    
    private OnServerOptionSelectedListener onServerOptionSelectedListener;
    
    private ConnectionHelper connectionHelper;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        v = inflater.inflate(R.layout.dialog_server_option, container, false);
    
        connectionHelper = new ConnectionHelper(getActivity());
    
        llContent = (LinearLayout) v.findViewById(R.id.llContent);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        lvItems = (ListView) v.findViewById(R.id.lvItems);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        
        // Without arguments, the title stays empty and optionType, defaultString and postdata stay
        // null for the fetch.
        if (getArguments() != null) {
            tvTitle.setText(getArguments().getString(ARG_TITLE));
            optionType = getArguments().getString(ARG_OPTION_TYPE);
            defaultString = getArguments().getString(ARG_DEFAULT_STRING);
            postdata = getArguments().getStringArray(ARG_POSTDATA);
        }
        
        adapter = new ServerOptionAdapter();
        
        lvItems.setAdapter(adapter);
        
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i indexes the same items list the adapter draws, so the listener
                // gets the option in the tapped row.
                if (onServerOptionSelectedListener != null) onServerOptionSelectedListener.onServerOptionSelected(items.get(i));
            
                dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    
    
        new GetServerOption().execute();
        
        return v;
    }
    
    public void setOnServerOptionSelectedListener(OnServerOptionSelectedListener onServerOptionSelectedListener) {
        this.onServerOptionSelectedListener = onServerOptionSelectedListener;
    }
    
    public static abstract class OnServerOptionSelectedListener {
        public abstract void onServerOptionSelected(ServerOption server);
    }
    
    
    /**
     * Runs getOptions off the main thread and swaps the result in on the main thread.
     */
    private class GetServerOption extends AsyncTask<Void, Void, Void> {
        
        private ArrayList<ServerOption> tempItems = null;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            tempItems = connectionHelper.getOptions(optionType, defaultString, postdata);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            
            // A null result keeps the previous list, which on the first load is empty.
            if (tempItems != null) items = tempItems;
            
            // Invalidating makes the ListView query getCount and getView again against the new
            // list.
            adapter.notifyDataSetInvalidated();
            
            pbLoading.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);
        }
    }
    
    private class ServerOptionAdapter extends BaseAdapter {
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
            // The row id is simply the position.
            return i;
        }
        
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_simple_option, viewGroup, false);
            }
            
            // The row layout's root must be this TextView widget, since both new and recycled
            // views are cast directly.
            TextView tvGeneric = (TextView) view;
            
            tvGeneric.setText(items.get(i).getText());
            
            return view;
        }
    }
}
