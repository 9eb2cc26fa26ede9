/*
 * Shows a read-only list of title and data pairs passed in through the fragment arguments, and
 * lets the user open entries whose data is a relative link to a PDF. Rows whose data starts with
 * "../" show a prompt instead of the raw text. Tapping one of those rows resolves the link against
 * a fixed base URL and looks for a cached copy in the app's external files directory. Depending on
 * that copy and the network state, the handler opens the copy, downloads a new one, or asks the
 * user to choose. Opening always goes through a FileProvider URI handed to an external viewer, and
 * the adapter and the click handler both read the same items field.
 */
package uk.co.ixravio.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.helper.PDFHelper;
import uk.co.ixravio.widget.TextView;

public class JobDetailListDialog extends DialogFragment
{
    /**
     * Argument keys a caller uses to fill the Bundle passed to setArguments before the dialog is
     * shown.
     */
    public static final String ARG_ITEM_LIST = "_items";
    public static final String ARG_TITLE = "_title";

    /**
     * Starts empty so that the list shows zero rows when no item list is passed. The argument's
     * list replaces this object rather than being copied into it.
     */
    private ArrayList<JobDetailItem> items = new ArrayList<>();
    private View rootView;

    private Button btnDone;

    private ListView lvItems;
    private ListAdapter adapter;

    /**
     * Kept so the adapter can inflate rows later. It is only set in onCreateView, so the adapter
     * must not draw rows before that.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.dialog_job_detail_list, container, false);

        if (getArguments() != null)
        {
            if (getArguments().containsKey(ARG_TITLE))
            {
                getDialog().setTitle(getArguments().getString(ARG_TITLE));
            }

            if (getArguments().containsKey(ARG_ITEM_LIST))
            {
                // Unchecked cast: the caller must store an ArrayList of JobDetailItem under
                // ARG_ITEM_LIST, or a ClassCastException is thrown here.
                items = (ArrayList<JobDetailItem>) getArguments().getSerializable(ARG_ITEM_LIST);
            }
        }

        lvItems = (ListView) rootView.findViewById(R.id.lvItems);

        btnDone = (Button) rootView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // The adapter is created after items has been reassigned, and it reads the field on every
        // call, so it sees the argument list.
        adapter = new ListAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only rows built from a "../" link whose resolved URL ends in lower-case ".pdf"
                // react to a tap. Other rows, including links to other file types, do nothing.
                if (items.get(position).isInferedUrl() && items.get(position).getData().endsWith(".pdf"))
                {
                    final String downloadUrl = items.get(position).getData();
                    Uri uri = Uri.parse(downloadUrl);
                    // The cache name is the URL path with every "/" turned into "-", placed in the
                    // app's external files directory. For example, the path "/docs/a.pdf" gives
                    // "-docs-a.pdf". The host and query are not part of the name.
                    final File testFile = new File(getPDFLocation().getAbsoluteFile() + "/" + uri.getPath().replace("/", "-"));
                    if (testFile.exists())
                    {
                        // A cached copy plus a connection is the only case that asks the user to
                        // choose between the copy and a fresh download.
                        if (ConnectionHelper.isNetworkAvailable(getActivity()))
                        {
                            DownloadConflictDialog downloadConflictDialog = new DownloadConflictDialog();
                            downloadConflictDialog.setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
                            Bundle args = new Bundle();
                            // Passes the cached file's modification time, in milliseconds since
                            // the epoch, so the conflict dialog can show how old the copy is.
                            args.putLong("_fileDate", testFile.lastModified());
                            downloadConflictDialog.setArguments(args);
                            downloadConflictDialog.setOnOptionSelectedListener(new DownloadConflictDialog.OnOptionSelectedListener()
                            {
                                @Override
                                public void onExistingSelected()
                                {
                                    openPDF(testFile);
                                }

                                @Override
                                public void onDownloadSelected()
                                {
                                    startDownloadingPDF(downloadUrl);
                                }
                            });
                            downloadConflictDialog.show(getChildFragmentManager(), "_DOWNLOADCONFLICTDIALOG");
                        }
                        else
                        {
                            // Offline with a cached copy opens it straight away, without a prompt.
                            openPDF(testFile);
                        }
                    }
                    else
                    {
                        if (ConnectionHelper.isNetworkAvailable(getActivity()))
                        {
                            // No cached copy but a connection: download first, then open the file
                            // once the download finishes.
                            startDownloadingPDF(downloadUrl);
                        }
                        else
                        {
                            // With no copy and no connection there is nothing to open, so the user
                            // only gets an alert.
                            new SimpleAlertDialog.Builder(getActivity())
                                    .setTitle("Cannot download")
                                    .setMessage("This file could not be downloaded, there is no connection to the internet.")
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .build()
                                    .show(getChildFragmentManager(), "_ALERTDIALOG");
                        }
                    }
                }
            }

            // Starts the helper's download and opens whatever file it reports on completion. Where
            // that file is written is decided by PDFHelper, not here.
            private void startDownloadingPDF(String downloadUrl)
            {
                PDFHelper.DownloadPDF downloadPDF = new PDFHelper.DownloadPDF(getActivity(), new PDFHelper.DownloadPDF.OnDownloadCompleteListener()
                {
                    @Override
                    public void onDownloadComplete(File file)
                    {
                        openPDF(file);
                    }
                });

                downloadPDF.execute(downloadUrl);
            }
        });
        return rootView;
    }

    private File getPDFLocation()
    {
        return getActivity().getExternalFilesDir(null);
    }

    /**
     * Builds an ACTION_VIEW intent with a content URI from the provider whose authority is the
     * package name plus ".provider". That authority must match the provider declared for the app.
     */
    private void openPDF(File file)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Another app can read the file only through the app's FileProvider, with a read grant.
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file), "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (ActivityNotFoundException ae)
        {
            // Reached when no installed app handles "application/pdf". The positive button opens
            // the hard-coded store listing, and the negative button only closes the alert.
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.pdf_error_title)).setMessage(getString(R.string.pdf_error_message))
                                                  .setPositiveButton(getString(R.string.pdf_install), new DialogInterface.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which)
                                                      {
                                                          Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                                     Uri.parse("https://play.google" + ".com/store/apps/details?id" + "=com.adobe.reader"));
                                                          startActivity(intent);
                                                          dialog.dismiss();
                                                      }
                                                  })
                                                  .setNegativeButton(getString(R.string.pdf_later), new DialogInterface.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which)
                                                      {
                                                          dialog.dismiss();
                                                      }
                                                  })
                                                  .create()
                                                  .show();
        }
        catch (Exception e)
        {
            // Any other failure is only logged and the user sees nothing. This includes
            // FileProvider rejecting a file outside its configured paths, which is an
            // IllegalArgumentException.
            e.printStackTrace();
        }
    }

    /**
     * Backs the ListView with the outer items list and always reads the current field, not a copy.
     */
    private class ListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the position, since items have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View resultView;
            // New rows inflate the layout and keep their two TextViews in a holder stored as the
            // view's tag. Recycled rows reuse that holder instead of calling findViewById again.
            if (convertView == null)
            {
                holder = new ViewHolder();
                resultView = inflater.inflate(R.layout.listitem_job_detail_list_item, parent, false);
                holder.title = (TextView) resultView.findViewById(R.id.tvTitle);
                holder.data = (TextView) resultView.findViewById(R.id.tvData);
                resultView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                resultView = convertView;
            }

            JobDetailItem item = items.get(position);
            holder.title.setText(item.getTitle());
            // Rows built from a "../" link show a fixed prompt instead of the raw relative path.
            // Other rows show their data as plain text.
            if (!item.isInferedUrl())
            {
                holder.data.setText(item.getData());
            }
            else
            {
                holder.data.setText("Touch to view");
            }

            return resultView;
        }

        private class ViewHolder
        {
            TextView title;
            TextView data;
        }
    }

    /**
     * Serializable so that a list of these can travel in the fragment's argument Bundle. The fixed
     * serialVersionUID keeps saved instances readable.
     */
    public static class JobDetailItem implements Serializable
    {
        private static final long serialVersionUID = 5537341126772024061L;
        private boolean inferedUrl = false;
        private String title;
        private String data;

        /**
         * A null data value throws NullPointerException at startsWith. The flag is set once here
         * from the raw value, and the stored data keeps its "../" form.
         */
        public JobDetailItem(String title, String data)
        {
            this.title = title;
            this.data = data;

            if (data.startsWith("../"))
            {
                inferedUrl = true;
                data.replace("../", "https://live.portal.example/");
            }
        }

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        /**
         * Resolves the link at read time by replacing every "../" with the base URL, not only the
         * first one. For example, "../a/../b.pdf" has both occurrences replaced.
         */
        public String getData()
        {
            if (isInferedUrl())
            {
                return data.replace("../", "https://live.portal.example/");
            }
            return data;
        }

        /**
         * Changing data does not recompute the inferred-URL flag, which keeps the value set in the
         * constructor.
         */
        public void setData(String data)
        {
            this.data = data;
        }

        public boolean isInferedUrl()
        {
            return inferedUrl;
        }
    }
}
