/*
 * Shows the documents of one kitbag category as a list grouped under section headers, and opens
 * the chosen document. onCreateView reads the category id and title from the arguments, starts a
 * background fetch whose result is posted back through a main-thread Handler into the shared items
 * list, then binds DocumentAdapter to that list. A tap routes the document's filename by its form:
 * bundled asset PDFs are copied out, web PDFs are opened from a stored copy or downloaded, and
 * other links go to the gang browser screen or an external app. A long press on a web PDF that is
 * already stored offers to delete it and fetch it again.
 */
package uk.co.ixravio.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.KitBagDocument;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.json.KitbagDocumentResponse;
import uk.co.ixravio.widget.TextView;

public class DynamicGangPack extends Fragment {

    /**
     * Values returned by getItemViewType; they must stay between 0 and getViewTypeCount() minus
     * one, so 0 and 1 for the two row kinds.
     */
    private final int TYPE_HEADER = 0, TYPE_DOCUMENT = 1;

    /**
     * Request code passed to requestPermissions for both the media permission set and the storage
     * permission set.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1000;

    private ListView lvItems;
    private ProgressBar pbLoading;
    private TextView tvEmptyNotice;
    private LayoutInflater inflater;

    private View v;

    private DocumentAdapter adapter;
    /**
     * Flat list of header and document rows in display order; it is only changed on the main
     * thread, by the posted fetch result, so the adapter always reads it there.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    private ProgressDialog progressDialog;
    private DbContext dbc;
    private ConnectionHelper connectionHelper;
    private Handler handler;
    /**
     * Stays 1 when there are no arguments or they lack the category id.
     */
    private int categoryId = 1;
    /**
     * Null unless supplied in the arguments; onResume sets the screen title only when it is
     * non-null.
     */
    private String title = null;

    public static final String ARG_CATEGORY_ID = "_categoryId", ARG_TITLE = "_title";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_gangpack, container, false);
        dbc = new DbContext(getActivity());
        connectionHelper = new ConnectionHelper(getActivity());
        // Created here on the main thread, so runnables posted to it from the fetch thread run on
        // the main thread.
        handler = new Handler();

        if(getArguments() != null) {
            categoryId = getArguments().getInt(ARG_CATEGORY_ID, categoryId);
            title = getArguments().getString(ARG_TITLE);
        }

        lvItems = (ListView) v.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        tvEmptyNotice = (TextView) v.findViewById(R.id.tvEmptyNotice);

        tvEmptyNotice.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        lvItems.setVisibility(View.VISIBLE);

        // The fetch posts its result to the main thread, which is busy with this method until it
        // returns, so the adapter below is assigned before the result uses it.
        setupDocumentList();

        adapter = new DocumentAdapter();
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows ignore taps; only document rows carry a filename.
                if(items.get(i).getItemType() == TYPE_DOCUMENT) {
                    String path = ((DocumentItem) items.get(i)).getDocument().getFilename();
                    // A null filename comes back from fixPDFPath as null, and the check below then
                    // does nothing.
                    path = fixPDFPath(path);

                    if(path != null) {
                        // PDFs are split by scheme: assets are copied out and opened, while
                        // http(s) links are downloaded or opened from cache. A PDF with any other
                        // scheme does nothing. The gang.html path opens GangPackBrowser. Everything
                        // else goes to an external viewer.
                        if(path.endsWith(".pdf")) {
                            if(path.startsWith("assets://")) {
                                performOpenPDF(path.replace("assets://", ""));
                            } else if(path.startsWith("http://") || path.startsWith("https://")) {
                                downloadPDF(path);
                            }
                        } else if(path.endsWith("gangpack/gang.html")) {
                            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_GANG_BROWSER, null);
                        } else {
                            try {
                                // ACTION_VIEW lets the system choose an app for the URI; when none
                                // is found startActivity throws, and the error dialog names the
                                // URL.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                                startActivity(browserIntent);
                            } catch(Exception e) {
                                new SimpleAlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.generic_error))
                                        .setMessage("There are no apps on your device which can open the URL: " + path)
                                        .build().show(getChildFragmentManager(), "_ERROR");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows and non-web paths return false, leaving the long press unhandled.
                if(items.get(i).getItemType() == TYPE_DOCUMENT) {
                    String path = ((DocumentItem)items.get(i)).getDocument().getFilename();
                    path = fixPDFPath(path);

                    if(path == null || (!path.startsWith("http://") && !path.startsWith("https://"))) {
                        return false;
                    }

                    // The place where PDFHelper keeps the stored copy of this URL; when there is
                    // no such file there is nothing to replace, so the press falls through to
                    // false.
                    final File f = PDFHelper.getPDFLocation(path, getActivity());
                    final String filePath = path;

                    if(f != null && f.exists()) {
                        new SimpleAlertDialog.Builder(getActivity())
                                .setTitle("Re-download document")
                                .setMessage("Are you sure you wish to delete the local copy of this document and re-download?")
                                .setPositiveButton("Download again", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        try {
                                            // The stored copy is removed first so that downloadPDF
                                            // does not find and open it instead of fetching the
                                            // file again.
                                            f.delete();
                                            downloadPDF(filePath);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).build().show(getChildFragmentManager(), "_REDOWNLOAD_DIALOG");
                        // Consumes the long press once the confirmation dialog is shown.
                        return true;
                    }
                }
                return false;
            }
        });
        return v;
    }

    // Encodes spaces so the path can be used as a URL
    private String fixPDFPath(String path) {
        try {
            path = path.replace(" ", "%20");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(title != null) {
            ((FragmentHolder)getActivity()).setTitle(title, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("categoryId", categoryId);
        outState.putString("title", title);
    }

    public void setupDocumentList() {
        // Clearing first keeps a repeated call from appending the fetched rows after the old ones.
        items.clear();
        getDocumentsFromNetwork();
    }

    private void getDocumentsFromNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, kept off the main thread.
                final KitbagDocumentResponse response = connectionHelper.getKitbagCategoryDocuments(categoryId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed, null or empty response adds no rows, so the list stays empty
                        // and the empty notice stays hidden.
                        if(response != null && response.isSuccess() && response.getData() != null && response.getData().length > 0) {
                            KitBagDocument[] documents = response.getData();
                            String previousHeader = "";
                            for(KitBagDocument document : documents) {
                                // A header row is added only when the header differs from the
                                // previous document's, so headers A, A, B, A give rows A, doc,
                                // doc, B, doc, A, doc. A null header adds no row and keeps the
                                // last header for the next comparison.
                                if(document.getHeader() != null && !document.getHeader().equals(previousHeader)) {
                                    items.add(new HeaderItem(document.getHeader()));
                                    previousHeader = document.getHeader();
                                }
                                items.add(new DocumentItem(document));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();

    }

    private void downloadPDF(String filePath) {
        // On API 33 and up, missing media permissions are requested and the method still goes on.
        // On API 23 to 32, a missing write permission is requested and the call ends without
        // opening or downloading anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // Request permissions
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request permissions
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
                return;
            }
        }

        // A stored copy is opened directly, even offline; only a missing copy needs the network.
        final File pdf = PDFHelper.getPDFLocation(filePath, getActivity());

        if(pdf != null && pdf.exists()) {
            openPDF(pdf);
        } else {
            if(!ConnectionHelper.isNetworkAvailable(getActivity())) {
                showErrorDialog("Could not access this PDF, please connect to the internet and try again.");
            } else {
                new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(File pdf) {
                        // The download can finish after the fragment is detached, when getActivity
                        // no longer returns the host, so the result is dropped then.
                        if(!isAdded()) {
                            return;
                        }

                        openPDF(pdf);
                    }
                }).execute(filePath);
            }
        }
    }

    private void performOpenPDF(String filePath) {
        // Not cancelable, so the user waits until the copy succeeds or reports an error.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait, preparing file...");
        progressDialog.setCancelable(false);
        PDFHelper.OnAssetCopiedCallback callback = new PDFHelper.OnAssetCopiedCallback() {
            @Override
            public void onAssetError(String cause) {
                progressDialog.dismiss();
                showErrorDialog(cause);
            }

            @Override
            public void onAssetCopied(File destFile) {
                // Dismissal goes through the handler so that it runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                openPDF(destFile);
            }
        };
        PDFHelper.copyAssetToCache(getActivity(), filePath, callback);
        // Shown after the copy has been started; both callbacks dismiss it.
        progressDialog.show();
    }

    private void openPDF(File pdf) {
        try {
            // Any exception from handing the file to another app, such as no app for the type,
            // ends in the error dialog instead of propagating.
            PDFHelper.loadFileThroughIntent(getActivity(), pdf);
        } catch(Exception e) {
            e.printStackTrace();
            showErrorDialog("No application can open this type of file.");
        }

    }

    private void showErrorDialog(String message) {
        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setTitle("Error");
        dialog.setMessage(message);
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        dialog.show(getChildFragmentManager(), "_ALERT");
    }

    /**
     * Reads the shared items list directly, so notifyDataSetChanged must follow every change to
     * that list.
     */
    private class DocumentAdapter extends BaseAdapter {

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
        public int getItemViewType(int position) {
            return items.get(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts, header and document, so ListView recycles each row only into a row
            // of the same kind.
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            final int itemType = getItemViewType(i);
            // A recycled view is reused as it is; getItemViewType and getViewTypeCount ensure it
            // already has the layout this row needs.
            if (view == null) {
                if (itemType == TYPE_DOCUMENT) {
                    view = inflater.inflate(R.layout.listitem_gang_item, parent, false);
                } else {
                    view = inflater.inflate(R.layout.listitem_gang_header, parent, false);
                }
            }

            String title;
            if(itemType == TYPE_DOCUMENT) {
                title = ((DynamicGangPack.DocumentItem)items.get(i)).getDocument().getTitle();
            } else {
                title = ((DynamicGangPack.HeaderItem)items.get(i)).getTitle();
            }
            ((TextView)view).setText(title);
            return view;
        }
    }

    /**
     * Row holding one fetched document; its filename decides what a tap opens.
     */
    private class DocumentItem implements ListItem {

        private KitBagDocument document;

        public DocumentItem(KitBagDocument document) {
            this.document = document;
        }

        public KitBagDocument getDocument() {
            return document;
        }

        @Override
        public int getItemType() {
            return TYPE_DOCUMENT;
        }
    }

    /**
     * Section row showing the header text shared by the documents that follow it.
     */
    private class HeaderItem implements ListItem {

        private String title;

        public HeaderItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int getItemType() {
            return TYPE_HEADER;
        }
    }

    /**
     * Lets items hold both row kinds; getItemType returns TYPE_HEADER or TYPE_DOCUMENT.
     */
    private interface ListItem {
        public int getItemType();
    }
}
