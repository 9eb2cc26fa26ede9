/*
 * Lists the kitbag categories fetched from the server and opens the chosen one. onCreateView
 * starts a fetch on a worker thread, whose result is posted back through a main-thread Handler
 * into the items list before CategoryAdapter is told to redraw. A tap passes the category's id and
 * title as the arguments that DynamicGangPack reads for its document list.
 */
package uk.co.ixravio.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.json.KitbagCategoryResponse;
import uk.co.ixravio.widget.TextView;

public class DynamicGangPackCategories extends Fragment {

    private View v;
    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;

    private CategoryAdapter adapter;
    /**
     * Changed only on the main thread, by the posted fetch result, so the adapter always reads it
     * there.
     */
    private ArrayList<KitbagCategoryResponse.KitbagCategory> items = new ArrayList<KitbagCategoryResponse.KitbagCategory>();
    private ConnectionHelper connectionHelper;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_gangpack, container, false);
        connectionHelper = new ConnectionHelper(getActivity());
        // Created here on the main thread, so the fetch result posted to it also runs on the main
        // thread.
        handler = new Handler();

        lvItems = (ListView) v.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        tvEmptyNotice = (TextView) v.findViewById(R.id.tvEmptyNotice);

        tvEmptyNotice.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        lvItems.setVisibility(View.VISIBLE);

        // The posted result cannot run before this method returns, so the adapter is assigned by
        // then.
        setupDocumentList();

        adapter = new CategoryAdapter();
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                KitbagCategoryResponse.KitbagCategory category = items.get(i);
                // A non-negative id opens the document list with the category id
                // and title as arguments. A negative id opens GangPackBrowser, with no arguments.
                if(category.getId() >= 0) {
                    Bundle args = new Bundle();
                    // The key constants come from DynamicGangPack, so the id and title land where
                    // that fragment looks for them.
                    args.putInt(DynamicGangPack.ARG_CATEGORY_ID, category.getId());
                    args.putString(DynamicGangPack.ARG_TITLE, category.getTitle());
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_KITBAG_DOCUMENTS, args);
                } else {
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GANG_BROWSER, null);
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Kitbag", null);
    }

    public void setupDocumentList() {
        // Clearing first keeps a repeated call from adding the fetched categories after the old
        // ones.
        items.clear();
        getDocumentsFromNetwork();
    }

    private void getDocumentsFromNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, kept off the main thread.
                final KitbagCategoryResponse response = connectionHelper.getKitbagDocumentCategories();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed, null or empty response leaves the list empty; the empty notice
                        // and the progress bar stay hidden.
                        if(response != null && response.isSuccess() && response.getData() != null && response.getData().length > 0) {
                            KitbagCategoryResponse.KitbagCategory[] categories = response.getData();

                            for(KitbagCategoryResponse.KitbagCategory category : categories) {
                                items.add(category);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();

    }

    private class CategoryAdapter extends BaseAdapter {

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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Only one row layout is used, so any recycled view can be reused without a type
            // check.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_kitbag_document_category, parent, false);
            }

            ((TextView)view).setText(items.get(i).getTitle());
            return view;
        }
    }
}
