/*
 * Collects a measure-up record for a job: the measure type, a material type loaded from the
 * server, one photo and a comment. It packs them into an UploadQueueItem for a registered
 * listener. When the dialog is created online, a background task fills the material spinner while
 * the content is hidden behind a progress bar; offline, the spinner gets no adapter. The photo
 * buttons check runtime permissions by API level, and when a permission is missing the tap only
 * requests it and starts nothing. The photo path lives in photoFilePath, which the take button
 * sets and onActivityResult clears or replaces.
 */
package uk.co.ixravio.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.adapter.ServerOptionAdapter;
import uk.co.ixravio.adapter.SimpleSpinnerAdapter;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.helper.PhotoHelper;

public class MeasureUpDialog extends DialogFragment
{
    /**
     * Argument key for the job number that is attached to the submitted record.
     */
    public static final String ARG_JOB_NUMBER = "_jobNumber";

    /**
     * One request code is shared by every permission request in this dialog, whether it comes from
     * the take button or the choose button.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1988;

    private ConnectionHelper connectionHelper;
    private ProgressBar pbLoading;
    private LinearLayout llContent;
    /**
     * Set before the camera intent is launched so the target file is known when the result comes
     * back. It stays null until a photo is taken or picked.
     */
    private String photoFilePath;
    private String jobNumber;

    private OnDialogSubmitListener onDialogSubmitListener;

    private View rootView;
    private Spinner spnMeasureType;
    private Spinner spnMaterialType;
    private LinearLayout llFinalMeasure;
    private Button btnTake;
    private Button btnChoose;
    private EditText etComments;

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private final int REQUEST_CODE_TAKE = 1710;
    private final int REQUEST_CODE_PICK = 1017;

    private Button btnCancel;
    private Button btnSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Removes the dialog's title bar. The window feature has to be requested before any
        // content is added to the window, which is why it is done before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        connectionHelper = new ConnectionHelper(getActivity());
        rootView = inflater.inflate(R.layout.dialog_measure_up, container, false);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        llContent = (LinearLayout) rootView.findViewById(R.id.llContent);
        spnMeasureType = (Spinner) rootView.findViewById(R.id.spnMeasureType);
        spnMaterialType = (Spinner) rootView.findViewById(R.id.spnMaterialType);
        llFinalMeasure = (LinearLayout) rootView.findViewById(R.id.llFinalMeasure);
        btnTake = (Button) rootView.findViewById(R.id.btnTake);
        btnChoose = (Button) rootView.findViewById(R.id.btnChoose);
        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        etComments = (EditText) rootView.findViewById(R.id.etComments);

        if (getArguments() != null)
        {
            // Without arguments jobNumber stays null, and the submitted record then carries a null
            // job number.
            jobNumber = getArguments().getString(ARG_JOB_NUMBER);
        }

        // Index 0 is the interim measure and index 1 the final measure. The selection listener and
        // the submit check both rely on this order.
        ArrayList<String> measureTypes = new ArrayList<>();
        measureTypes.add("Interim Measure");
        measureTypes.add("Final Measure");
        spnMeasureType.setAdapter(new SimpleSpinnerAdapter(getActivity(), measureTypes));
        spnMeasureType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 hides the final-measure section. Position 1 shows it, animated on
                // KitKat and later.
                if (position == 0)
                {
                    llFinalMeasure.setVisibility(View.GONE);
                }
                if (position == 1)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        TransitionManager.beginDelayedTransition((ViewGroup) rootView);
                    }
                    llFinalMeasure.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        btnTake.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // From Android 13, both READ_MEDIA_IMAGES and CAMERA must be granted before a
                // capture is started. The request also asks for audio and video media access.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    if((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
                    {
                        PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_TAKE);
                        photoFilePath = bundle.getFilePath();
                        // Nothing is launched unless both the path and the intent exist.
                        if (photoFilePath != null && bundle.getIntent() != null) MeasureUpDialog.this.startActivityForResult(bundle.getIntent(), REQUEST_CODE_TAKE);
                    }
                    else
                    {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                {
                    // From Android 6 up to Android 12, a missing camera or write-storage grant
                    // triggers a request for both. Below Android 6 the else branch runs without
                    // any check.
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
                }
                else
                {
                    PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_TAKE);
                    photoFilePath = bundle.getFilePath();
                    if (photoFilePath != null && bundle.getIntent() != null) MeasureUpDialog.this.startActivityForResult(bundle.getIntent(), REQUEST_CODE_TAKE);
                }
            }
        });

        btnChoose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Choosing a photo needs only media or storage read access, not the camera.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    {
                        PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_CHOOSE);
                        // Unlike the take path, this launch does not check that the helper
                        // returned an intent.
                        MeasureUpDialog.this.startActivityForResult(bundle.getIntent(), REQUEST_CODE_PICK);
                    }
                    else
                    {
                        requestPermissions(new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO }, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    // Runs below Android 6, where permissions are granted at install, or when
                    // write storage is already granted.
                    PhotoHelper.PhotoHelperBundle bundle = PhotoHelper.getPhotoIntent(getContext(), PhotoHelper.PHOTO_TYPE_CHOOSE);
                    MeasureUpDialog.this.startActivityForResult(bundle.getIntent(), REQUEST_CODE_PICK);
                }
                else
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The interim measure cannot be submitted: the user gets a toast and the dialog
                // stays open.
                if (spnMeasureType.getSelectedItemPosition() == 0)
                {
                    Toast.makeText(getActivity(), "Cannot submit Interim Measure data in this version", Toast.LENGTH_LONG).show();
                    return;
                }

                // With no listener nothing is built, but the dialog is still dismissed below.
                if (onDialogSubmitListener != null)
                {
                    UploadQueueItem uploadQueueItem = new UploadQueueItem("_DEBUG");
                    uploadQueueItem.setJobNumber(jobNumber);
                    // Offline, the material spinner never gets an adapter, so the selected item is
                    // null. Its items are ServerOptions, whose value is sent.
                    ServerOption materialType = (ServerOption) spnMaterialType.getSelectedItem();
                    uploadQueueItem.addItem(new Postdata("materialtype", materialType != null ? materialType.getValue() : null));
                    // The photo path is null when no photo was taken or picked, or when a capture
                    // was cancelled.
                    uploadQueueItem.addItem(new Postphoto(photoFilePath, "-1", jobNumber, "999", etComments.getText().toString()));
                    onDialogSubmitListener.onSubmit(uploadQueueItem);
                }

                dismiss();
            }
        });

        // Material options are only loaded when a network is available at creation time, and this
        // is never retried later.
        if (ConnectionHelper.isNetworkAvailable(getActivity()))
        {
            new GetServerData().execute();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed capture clears the path so the file prepared for the camera is not
        // submitted.
        if (requestCode == REQUEST_CODE_TAKE)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                photoFilePath = null;
            }
        }

        if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK)
        {
            // A pick replaces any earlier photo path, whether it came from a capture or a pick. A
            // cancelled pick keeps it.
            photoFilePath = PhotoHelper.getPhotoFilePathFromChooseIntent(getActivity(), data);
        }
    }

    /**
     * Must be set before Submit is tapped, because the listener is read at that moment.
     */
    public void setOnDialogSubmitListener(OnDialogSubmitListener listener)
    {
        this.onDialogSubmitListener = listener;
    }

    /**
     * Sets no arguments, so the caller must call setArguments with ARG_JOB_NUMBER to attach a job
     * number.
     */
    public static MeasureUpDialog newInstance()
    {
        MeasureUpDialog fragment = new MeasureUpDialog();
        fragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        return fragment;
    }

    public static abstract class OnDialogSubmitListener
    {
        public abstract void onSubmit(UploadQueueItem queueItem);
    }

    /**
     * Loads the material options off the main thread. The content stays hidden from onPreExecute
     * until onPostExecute has filled the spinner.
     */
    private class GetServerData extends AsyncTask<Void, Void, Void>
    {
        ArrayList<ServerOption> materialTypes;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            llContent.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Blocking server call made on the background thread. It passes a procedure name, a
            // fallback entry string and a null extra argument.
            materialTypes = connectionHelper.getOptions("i2_proc_MaterialTypes", "-1|Could not retrieve", null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // A dialog closed meanwhile has no activity for the adapter.
            if (!isAdded())
            {
                return;
            }
            // The spinner gets its adapter before the content is shown, so the user never sees an
            // empty material list once loading is done.
            spnMaterialType.setAdapter(new ServerOptionAdapter(getActivity(), materialTypes));
            pbLoading.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);
        }
    }
}
