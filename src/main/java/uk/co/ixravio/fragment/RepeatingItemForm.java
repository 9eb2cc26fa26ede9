package uk.co.ixravio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.dialog.SubmissionDialog;
import uk.co.ixravio.repeatable.FormItem;

/**
 * Builds a form from the FormItem list passed in its arguments and adds each item's view to a
 * container. On submit, it sends every item's data to one server page as a single queue item.
 * Validation runs over all items before anything is sent. SubmitForm then sends in the background
 * behind a SubmissionDialog and calls the registered OnSubmissionListener when it finishes.
 */
public class RepeatingItemForm extends Fragment {
    /**
     * ARG_ITEMS must hold a serializable ArrayList of FormItem. ARG_SERVER_PAGE names the page
     * used as the queue item's script.
     */
    public static final String ARG_ITEMS = "_formItems";
    public static final String ARG_SERVER_PAGE = "_serverPage";

    private ArrayList<FormItem> items;
    private ConnectionHelper connectionHelper;
    private LinearLayout llContainer;
    private Button btnSubmit;
    private String serverPage;

    private View v;
    private OnSubmissionListener onSubmissionListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_repeating_item_form, container, false);

        llContainer = v.findViewById(R.id.llContainer);
        btnSubmit = v.findViewById(R.id.btnSubmit);

        connectionHelper = new ConnectionHelper(getActivity());

        if (getArguments() != null){
            serverPage = getArguments().getString(ARG_SERVER_PAGE);
            items = (ArrayList<FormItem>) getArguments().getSerializable(ARG_ITEMS);
        }

        // When no items were passed, no views are added.
        if (items != null){
            for (FormItem formItem : items){
                llContainer.addView(formItem.getView(getActivity()));
            }
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean goodToSubmit = true;
                UploadQueueItem uploadQueueItem = new UploadQueueItem(serverPage);

                // The loop does not stop at the first invalid item, so validate runs on every
                // item. Postdata gathered from the valid items is discarded unless all of them
                // pass.
                for (FormItem item : items){
                    boolean itemValid = item.validate();

                    if (itemValid){
                        for (Postdata pd : item.getPostdata()){
                            uploadQueueItem.addItem(pd);
                        }
                    } else {
                        goodToSubmit = false;
                    }
                }

                // Sending happens only when every item validated. Otherwise the user sees one
                // generic error, and nothing is sent.
                if (goodToSubmit){
                    SubmitForm submitForm = new SubmitForm();
                    submitForm.execute(uploadQueueItem);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Not all fields have been completed. Please check and try again.")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        });

        return v;
    }

    public void setOnSubmissionListener(OnSubmissionListener onSubmissionListener) {
        this.onSubmissionListener = onSubmissionListener;
    }

    /**
     * Optional callback. When none is set, SubmitForm finishes without notifying anyone.
     */
    public static abstract class OnSubmissionListener {
        public abstract void onSubmit();
    }

    private class SubmitForm extends AsyncTask<UploadQueueItem, Void, Void>{
        SubmissionDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown on the main thread before doInBackground starts, and it stays up
            // until onPostExecute.
            dialog = SubmissionDialog.newInstance(null);
            dialog.show(getChildFragmentManager(), "_SUBMISSIONDIALOG");
        }

        @Override
        protected Void doInBackground(UploadQueueItem... items) {
            // Only the first argument is sent. No result is read from sendQueueItem, so
            // onPostExecute runs the same way whatever the send outcome.
            connectionHelper.sendQueueItem(items[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The listener is called after the dialog is dismissed.
            dialog.dismiss();

            if (onSubmissionListener != null){
                onSubmissionListener.onSubmit();
            }
        }
    }
}
