/*
 * Collects a site-clear report for one job and hands it to a caller as an upload queue item.
 * onCreateView wires the form and starts a background fetch of reinstatement types, which hides
 * the form behind a progress bar until the spinner is filled. It also sets the photo buttons to
 * check runtime permissions before launching a camera or picker intent. Photo results come back
 * through a listener registered on the hosting FragmentHolder activity, which writes
 * savedPhotoPath. onSubmit then reads the spinners, the comment and that path into Postdata and
 * Postphoto items, passes them to the OnSubmitListener if one is set, and dismisses the dialog.
 */
package uk.co.ixravio.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.adapter.ServerOptionAdapter;
import uk.co.ixravio.adapter.SimpleSpinnerAdapter;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.helper.PhotoHelper;

/**
 * The host activity must be a FragmentHolder, because both photo buttons cast getActivity() to it
 * before launching an intent.
 */
public class SiteClearDialog extends DialogFragment {

    /**
     * Argument key for the job id; onCreateView reads the same text "_jobId" as a literal, so the
     * two must stay equal.
     */
    public static final String ARG_JOB_NUMBER = "_jobId";
    /**
     * Request code shared by every runtime permission request here, from both the take and the
     * choose button.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1988;
    /**
     * Request codes that the result listener uses to tell a gallery pick (1980) from a camera
     * capture (1979).
     */
    protected static final int REQUEST_PICK_PHOTO = 1980;
    protected static final int REQUEST_TAKE_PHOTO = 1979;
    private Button btnChoose;
    private Button btnSubmit;
    private Button btnTake;
    private ConnectionHelper connectionHelper;
    private FragmentHolder.OnActivityResultListener listener;
    private LinearLayout llContent;
    private OnSubmitListener onSubmitListener;
    private ProgressBar pbLoading;
    private View rootView;
    /**
     * Path of the photo to attach. It is set from the helper's file path before the camera starts,
     * cleared if the capture is not OK, and replaced by a pick result; null means no photo is
     * sent.
     */
    private String savedPhotoPath = null;
    private Spinner spnReinstatementType;
    private Spinner spnSiteClear;
    private String jobId = null;
    /**
     * Selected position of the site-clear spinner, 0 for "No" and 1 for "Yes", later sent as text.
     */
    private int siteClear = 0;
    private EditText etComments;
    private String reinstatementType = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The title feature is requested here, before the dialog sets its content view, which
        // requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_site_clear, container, false);
        if (getArguments() != null) {
            // Without arguments jobId stays null, and that null is what gets posted as the job id.
            jobId = this.getArguments().getString("_jobId");
        }
        connectionHelper = new ConnectionHelper(getActivity());
        llContent = (LinearLayout) rootView.findViewById(R.id.llContent);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        spnSiteClear = (Spinner) rootView.findViewById(R.id.spnSiteClear);
        spnReinstatementType = (Spinner) rootView.findViewById(R.id.spnReinstatementType);
        etComments = (EditText) rootView.findViewById(R.id.etComments);
        btnTake = (Button) rootView.findViewById(R.id.btnTake);
        btnChoose = (Button) rootView.findViewById(R.id.btnChoose);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        // The order of this list fixes the values sent: position 0 is No and position 1 is Yes.
        ArrayList<String> options = new ArrayList<>();
        options.add("No");
        options.add("Yes");
        spnSiteClear.setAdapter(new SimpleSpinnerAdapter(getActivity(), options));
        spnSiteClear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                // Stores the position itself, so choosing "Yes" gives siteClear = 1.
                siteClear = i;
            }

            public void onNothingSelected(AdapterView<?> adapterview) {
            }
        });
        // A single listener object serves both photo buttons and is registered on the host
        // activity at each launch; it tells the two results apart by request code.
        listener = new FragmentHolder.OnActivityResultListener() {

            // A pick result is read whatever its result code.
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A cancelled camera capture leaves no photo behind
                if (requestCode == REQUEST_TAKE_PHOTO && resultCode != Activity.RESULT_OK) {
                    savedPhotoPath = null;
                }
                if (requestCode == REQUEST_PICK_PHOTO) {
                    // PhotoHelper turns the picker data into a file path, and that path replaces
                    // any earlier photo, including one taken with the camera.
                    savedPhotoPath = PhotoHelper.getPhotoFilePathFromChooseIntent(getActivity(), data);
                }
            }
        };
        btnTake.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // From API 33, media access is granted through READ_MEDIA_IMAGES instead of
                // WRITE_EXTERNAL_STORAGE. Below API 23, permissions are granted at install, so no
                // runtime check is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later both media-image and camera permission must be granted
                    // before the camera intent is built; otherwise camera and all three media
                    // permissions are requested.
                    if (ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_TAKE);
                        // The path is stored and the listener registered only when the helper
                        // returned both a path and an intent; if either is null this click does
                        // nothing.
                        if (bundle.getFilePath() != null && bundle.getIntent() != null) {
                            savedPhotoPath = bundle.getFilePath();
                            ((FragmentHolder)getActivity()).addOnActivityResultListener(listener);
                            // Started from the activity rather than the fragment, so the result is
                            // delivered to the host activity; this is why the listener is
                            // registered there first.
                            getActivity().startActivityForResult(bundle.getIntent(), REQUEST_TAKE_PHOTO);
                        }
                    } else {
                        requestPermissions(new String[] {
                            "android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"
                        }, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    // Below API 23 this branch runs with no check; from API 23 to 32 it needs both
                    // camera and write-storage permission.
                    PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_TAKE);
                    if (bundle.getFilePath() != null && bundle.getIntent() != null) {
                        savedPhotoPath = bundle.getFilePath();
                        ((FragmentHolder)getActivity()).addOnActivityResultListener(listener);
                        getActivity().startActivityForResult(bundle.getIntent(), REQUEST_TAKE_PHOTO);
                    } else {
                        requestPermissions(new String[] {
                            "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                } else {
                    // Without both permissions only camera and write-storage are requested, and no
                    // photo is taken on this click.
                    requestPermissions(new String[] {
                        "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        });
       btnChoose.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Choosing needs only media-image access on API 33 and later; no camera
                    // permission is checked.
                    if (ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED) {
                        // Unlike the camera path, no file path is stored before launch; it arrives
                        // with the pick result.
                        PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_CHOOSE);
                        ((FragmentHolder)getActivity()).addOnActivityResultListener(listener);
                        getActivity().startActivityForResult(bundle.getIntent(), REQUEST_PICK_PHOTO);
                    } else {
                        requestPermissions(new String[] {
                            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"
                        }, MY_PERMISSIONS_REQUEST_CAMERA);
                    }

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    // On API 23 to 32 choosing needs only write-storage permission; below 23 it
                    // needs none.
                    PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_CHOOSE);
                    ((FragmentHolder)getActivity()).addOnActivityResultListener(listener);
                    getActivity().startActivityForResult(bundle.getIntent(), REQUEST_PICK_PHOTO);
                } else {
                    requestPermissions(new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onSubmit();
            }
        });
        // Runs after every view is bound, since onPreExecute and onPostExecute toggle llContent
        // and pbLoading.
        new GetReinstatementTypes().execute();
        return rootView;
    }

    private void onSubmit() {
        // Sends getValue() of the selected ServerOption as reinsType, so the spinner must already
        // hold the adapter set by GetReinstatementTypes.
        reinstatementType = ((ServerOption)spnReinstatementType.getSelectedItem()).getValue();
        String comment = etComments.getText().toString();
        // Without a listener nothing is queued, yet the dialog still closes.
        if (onSubmitListener != null) {
            // All fields go to the uploadSiteClear.aspx target under these keys; for example,
            // choosing "Yes" posts siteClearYesNo = "1".
            UploadQueueItem uploadQueueItem = new UploadQueueItem("uploadSiteClear.aspx");
            uploadQueueItem.setJobNumber(jobId);
            uploadQueueItem.addItem(new Postdata("jobId", jobId));
            uploadQueueItem.addItem(new Postdata("siteClearYesNo", siteClear + ""));
            uploadQueueItem.addItem(new Postdata("reinsType", reinstatementType));
            uploadQueueItem.addItem(new Postdata("comment", comment));
            // The photo is optional: added only when one was taken.
            if (savedPhotoPath != null)
                uploadQueueItem.addItem(new Postphoto(savedPhotoPath, "-1", jobId, "2", comment));
            onSubmitListener.onSubmit(uploadQueueItem);
        }
        // Reached whether or not a listener received the item.
        dismiss();
    }

    public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }


    /**
     * Receives the finished queue item; the caller decides what happens to it.
     */
    public static abstract class OnSubmitListener
    {

        public abstract void onSubmit(UploadQueueItem queueItem);
    }

    /**
     * Loads the options off the main thread and builds the adapter there too, but installs it on
     * the spinner only in onPostExecute on the UI thread.
     */
    private class GetReinstatementTypes extends AsyncTask<Void, Void, Void>
    {

        private ServerOptionAdapter adapter;

        protected Void doInBackground(Void... voids)
        {
            // Network call, kept in doInBackground so that it does not block the UI thread.
            ArrayList<ServerOption> reinstatementTypes = connectionHelper.getOptions("i2_proc_ReinstatementTypes", "-1|Could not retrieve", null);
            adapter = new ServerOptionAdapter(getActivity(), reinstatementTypes);
            return null;
        }

        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // The form becomes visible only after the spinner has its adapter, so onSubmit can
            // read a selection.
            spnReinstatementType.setAdapter(adapter);
            llContent.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            llContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }

    }

}
