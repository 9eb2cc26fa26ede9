/*
 * Loads a list of options from a server procedure named in the fragment arguments, shows them in a
 * list, and saves the chosen option's id as report data. onCreateView reads the arguments, sets up
 * the adapter and tap handler, then calls callServerForData. That method fetches on a worker
 * thread, parses the JSON into SelectItem entries in the shared items list, and posts back through
 * handler to show the list. A tap stores the item's id under the report id and report key, and
 * leaves the screen only if the insert returns a positive value.
 */
package uk.co.ixravio.fragment.cass;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.GenericServerResponse;
import uk.co.ixravio.widget.TextView;

public class CASSGenericSingleSelectList extends Fragment {

    public static final String ARG_PROCEDURE_NAME = "_procName";
    public static final String ARG_PROCEDURE_ID_FIELDNAME = "_procFieldNameID";
    public static final String ARG_PROCEDURE_TITLE_FIELDNAME = "_procFieldNameTitle";
    public static final String ARG_PROCEDURE_DATA = "_procData";
    public static final String ARG_REPORT_ID = "_reportId";
    public static final String ARG_REPORT_KEY = "_reportKey";

    private ListView lvItems;
    private ProgressBar pbLoading;

    /**
     * Filled from the arguments in onCreateView. Without arguments the strings stay null and
     * reportId stays 0.
     */
    private String procName;
    private String procFieldNameId;
    private String procFieldNameTitle;
    private int reportId;
    private String reportDataKey;

    /**
     * The worker thread adds to this list, and the adapter and tap handler read it. It is never
     * cleared, so each fetch appends to what is already there.
     */
    private ArrayList<SelectItem> items = new ArrayList<>();
    private ListAdapter adapter;
    private ConnectionHelper connectionHelper;

    /**
     * Bound to the looper of the thread that builds the fragment. The worker uses it to run view
     * updates back on that thread.
     */
    private Handler handler = new Handler();
    private Gson gson = new Gson();
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_cass_generic_single_list, container, false);
        lvItems = (ListView) view.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);

        if (getArguments() != null) {
            procName = getArguments().getString(ARG_PROCEDURE_NAME);
            procFieldNameId = getArguments().getString(ARG_PROCEDURE_ID_FIELDNAME);
            procFieldNameTitle = getArguments().getString(ARG_PROCEDURE_TITLE_FIELDNAME);
            reportId = getArguments().getInt(ARG_REPORT_ID);
            reportDataKey = getArguments().getString(ARG_REPORT_KEY);
        }

        connectionHelper = new ConnectionHelper(getActivity());
        adapter = new ListAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, because the adapter is backed by the same
                // list.
                int resultId = items.get(position).getId();

                // The id is stored as decimal text; for example, id 42 is saved as "42".
                ReportData reportData = new ReportData(reportId, reportDataKey, String.valueOf(resultId));
                DbContext dbContext = new DbContext(getActivity());

                long inserted = dbContext.insertReportData(reportData);
                // If the insert returns zero or less, the user stays on this list.
                if (inserted > 0) {
                    getActivity().onBackPressed();
                }
            }
        });

        callServerForData();

        return view;
    }

    /**
     * Hides the list and shows the spinner before the thread starts, so the user sees loading
     * during the blocking call.
     */
    private void callServerForData() {
        lvItems.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking network call, which is why it runs off the main thread.
                String response = connectionHelper.getProcedureCall(procName, null);

                // If the fragment was detached while waiting, the thread stops here and never
                // touches the views.
                if (!isAdded())
                    return;
                
                if (response != null) {
                    try {
                        GenericServerResponse genericServerResponse = gson.fromJson(response, GenericServerResponse.class);
                        List<Map<String, String>> dataList = genericServerResponse.getData();

                        for (int i = 0; i < dataList.size(); i++) {
                            Map<String, String> item = dataList.get(i);

                            // Entries missing either field are skipped. A non-numeric id such as
                            // "A12" makes parseInt throw, and the inner catch drops only that
                            // entry. A failure of the whole parse is caught outside the loop, and
                            // entries added before it are kept.
                            if (item.containsKey(procFieldNameId) && item.containsKey(procFieldNameTitle)) {
                                try {
                                    SelectItem selectItem = new SelectItem();
                                    selectItem.setId(Integer.parseInt(item.get(procFieldNameId)));
                                    selectItem.setTitle(item.get(procFieldNameTitle));

                                    items.add(selectItem);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Posted even when the response was null or failed to parse, so the spinner is
                // always replaced by the list, which may be empty.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetInvalidated();
                        lvItems.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                });
                
            }
        }).start();
    }

    /**
     * Serves the shared items list, and reports each row's SelectItem id as its item id.
     */
    private class ListAdapter extends BaseAdapter {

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
            return items.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is. The cast below relies on the root of the row layout
            // being the app's TextView.
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_simple_option, viewGroup, false);

            TextView tvTitle = (TextView) view;
            tvTitle.setText(items.get(i).getTitle());

            return view;
        }
    }

    /**
     * Holds one parsed option: the integer id from the id field and the display text from the
     * title field.
     */
    private class SelectItem {
        private int id;
        private String title;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
