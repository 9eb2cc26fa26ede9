/*
 * Collects one photo plus its reference number, client, photo type and comments, and hands them
 * back to the calling activity as result extras, optionally queuing an upload first. onCreate
 * reads the launch extras, and each value supplied there hides its input row. onSubmit later uses
 * a row's visibility to decide whether to read that value from the screen. The camera and picker
 * buttons launch external activities, and onActivityResult turns their results into
 * savedPhotoPath. Spinner choices come from built-in default lists when offline, or from
 * getServerOptions, which loads them on a worker thread and fills the spinners on the UI thread
 * through handler.
 */
package uk.co.ixravio.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.ixravio.adapter.ServerOptionAdapter;
import uk.co.ixravio.application.IxraVioApplication;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.DefaultData;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.helper.PhotoHelper;
import uk.co.ixravio.service.UploadService;

public class PhotoActivity extends AppCompatActivity {
    /**
     * Extra keys shared by the launch intent and the result intent built by createOutIntent;
     * ARG_IMAGE_URI carries a file path, not a URI.
     */
    public final static String ARG_JOB_NUMBER = "_jobNumber";
    public final static String ARG_PHOTO_TYPE = "_photoType";
    public final static String ARG_JOB_CLIENT = "_jobClient";
    public final static String ARG_COMMENT = "_comment";
    public final static String ARG_FILTER = "_filter";
    public final static String ARG_IMAGE_URI = "_imageUri";
    public final static String ARG_RETURN_ID = "_returnId";
    public final static String ARG_AUTO_QUEUE = "_autoQueue";
    public final static String ARG_SERVICE_PAGE = "_service_page";
    public final static String ARG_REQUIRED_JOB_NUMBER = "_requireJobNumber";
    public static final String ARG_OFFLINE = "_offline";
    public static final String ARG_REPORT_ID = "_reportId";
    public static final String ARG_REPORT_DB_KEY = "_reportDbKey";

    /**
     * One permission request code serves both buttons, while REQUEST_TAKE_PHOTO and
     * REQUEST_USER_PHOTO tell the two activity results apart in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1988;

    private final int REQUEST_TAKE_PHOTO = 1989;
    private final int REQUEST_USER_PHOTO = 1990;

    private Button btnTakePhoto;
    private Button btnUseExisting;
    private Button btnSubmit;
    private Button btnCancel;
    private EditText etReferenceNumber;
    private EditText etComments;
    private Spinner spnClient;
    private Spinner spnPhotoType;

    /**
     * File path of the chosen photo; it stays null until a camera or picker result succeeds, and
     * onSubmit will not finish while it is null.
     */
    private String savedPhotoPath;
    /**
     * The camera's target file while the camera is open; it becomes savedPhotoPath once the camera
     * reports a photo taken.
     */
    private String cameraPhotoPath;
    private boolean isOffline = false;
    private ServerOptionAdapter photoTypeAdapter;
    private ServerOptionAdapter clientAdapter;
    private UploadService uploadService;
    private ConnectionHelper connectionHelper;
    private ProgressBar pbLoading;
    private LinearLayout llContent;

    /**
     * Values returned to the caller; each is set either from launch extras in onCreate or from the
     * form in onSubmit.
     */
    private String jobNumber;
    private String clientId;
    private String photoType;
    private String comments;
    private String filter = null;
    /**
     * reportId and reportDbKey together decide whether onSubmit records a ReportData row; -1 and
     * null mean no row is written.
     */
    private int reportId = -1;
    private String reportDbKey = null;
    /**
     * Defaults to true, so without the extra the reference row stays visible and must be filled
     * in.
     */
    private boolean requiresJobNumber = true;

    private DbContext dbc;
    private ArrayList<ServerOption> clientOptions;
    private ArrayList<ServerOption> photoTypeOptions;

    /**
     * When true, onSubmit also stores an upload queue entry before returning.
     */
    private boolean autoQueue = false;
    private int returnId = -1;

    /**
     * Created while the activity is built on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Server page for the queued upload; null makes onSubmit fall back to its default page.
     */
    private String servicePage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_photo);
        // May be null; onSubmit checks it before starting an upload.
        uploadService = ((IxraVioApplication) getApplication()).getUploadService();
        dbc = new DbContext(this);

        connectionHelper = new ConnectionHelper(this);

        llContent = (LinearLayout) findViewById(R.id.llContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        etReferenceNumber = (EditText) findViewById(R.id.etReferenceNumber);
        etComments = (EditText) findViewById(R.id.etComments);
        spnClient = (Spinner) findViewById(R.id.spnClient);
        spnPhotoType = (Spinner) findViewById(R.id.spnPhotoType);
        btnTakePhoto = (Button) findViewById(R.id.btnTake);
        btnUseExisting = (Button) findViewById(R.id.btnChoose);

        // With no extras, every field keeps its default and every input row stays shown.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(ARG_REQUIRED_JOB_NUMBER))
                requiresJobNumber = extras.getBoolean(ARG_REQUIRED_JOB_NUMBER);

            // A supplied job number wins; otherwise, when the extras say none is required, N/A is
            // used. In both cases the row is hidden, so onSubmit neither reads nor checks the
            // empty field.
            if (extras.containsKey(ARG_JOB_NUMBER)) {
                jobNumber = extras.getString(ARG_JOB_NUMBER);
                findViewById(R.id.llReferenceNo).setVisibility(View.GONE);
            } else if (!requiresJobNumber) {
                jobNumber = "N/A";
                findViewById(R.id.llReferenceNo).setVisibility(View.GONE);
            }

            if (extras.containsKey(ARG_JOB_CLIENT)) {
                clientId = extras.getString(ARG_JOB_CLIENT);
                findViewById(R.id.llClient).setVisibility(View.GONE);
            }

            if (extras.containsKey(ARG_PHOTO_TYPE)) {
                photoType = extras.getString(ARG_PHOTO_TYPE);
                findViewById(R.id.llPhotoType).setVisibility(View.GONE);
            }

            if (extras.containsKey(ARG_FILTER))
                filter = extras.getString(ARG_FILTER);

            if (extras.containsKey(ARG_SERVICE_PAGE))
                servicePage = extras.getString(ARG_SERVICE_PAGE);

            // The getInt and getBoolean defaults keep returnId and reportId at -1 and the flags
            // false when these extras are absent.
            returnId = extras.getInt(ARG_RETURN_ID, -1);
            autoQueue = extras.getBoolean(ARG_AUTO_QUEUE, false);
            isOffline = extras.getBoolean(ARG_OFFLINE, false);
            reportId = extras.getInt(ARG_REPORT_ID, -1);

            if (extras.containsKey(ARG_REPORT_DB_KEY))
                reportDbKey = extras.getString(ARG_REPORT_DB_KEY);
        }

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permissions checked depend on the API level: media reading from Android 13,
                // external storage writing from Android 6, and none at runtime below that. When
                // any is missing, this click only requests them and the camera is not started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(PhotoActivity.this,
                            Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(PhotoActivity.this,
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    else {
                        PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                                PhotoHelper.PHOTO_TYPE_TAKE);
                        // The target path is kept aside while the camera is open. onActivityResult
                        // makes it the photo only when the camera reports a photo taken.
                        cameraPhotoPath = photoIntent.getFilePath();
                        // The camera is launched only when both the target file path and the
                        // intent exist; otherwise the click does nothing.
                        if (cameraPhotoPath != null && photoIntent.getIntent() != null)
                            PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_TAKE_PHOTO);
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(PhotoActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    else {
                        PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                                PhotoHelper.PHOTO_TYPE_TAKE);
                        cameraPhotoPath = photoIntent.getFilePath();
                        if (cameraPhotoPath != null && photoIntent.getIntent() != null)
                            PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_TAKE_PHOTO);
                    }
                } else {
                    PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                            PhotoHelper.PHOTO_TYPE_TAKE);
                    cameraPhotoPath = photoIntent.getFilePath();
                    if (cameraPhotoPath != null && photoIntent.getIntent() != null)
                        PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_TAKE_PHOTO);
                }
            }
        });

        btnUseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same API-level split as the camera button, but without the camera permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(PhotoActivity.this,
                            Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    else {
                        // PHOTO_TYPE_CHOOSE opens the picker. The path is filled in later by
                        // onActivityResult.
                        PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                                PhotoHelper.PHOTO_TYPE_CHOOSE);
                        PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_USER_PHOTO);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(PhotoActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    else {
                        PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                                PhotoHelper.PHOTO_TYPE_CHOOSE);
                        PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_USER_PHOTO);
                    }
                } else {
                    PhotoHelper.PhotoHelperBundle photoIntent = PhotoHelper.getPhotoIntent(PhotoActivity.this,
                            PhotoHelper.PHOTO_TYPE_CHOOSE);
                    PhotoActivity.this.startActivityForResult(photoIntent.getIntent(), REQUEST_USER_PHOTO);
                }
            }
        });

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes with RESULT_CANCELED and no data.
                returnToParent(RESULT_CANCELED, null);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_camera));

        // Offline mode or a missing network skips the server and fills both spinners at once from
        // fixed option strings. Otherwise the content is hidden behind a progress bar until
        // getServerOptions finishes.
        if (isOffline || !ConnectionHelper.isNetworkAvailable(this)) {
            ArrayList<ServerOption> photoTypeOptions = ServerOption.parseIntoOptionsArray(DefaultData.PHOTO_OPTIONS_DEFAULT);
            photoTypeAdapter = new ServerOptionAdapter(this, photoTypeOptions);
            spnPhotoType.setAdapter(photoTypeAdapter);

            ArrayList<ServerOption> clientOptions = ServerOption.parseIntoOptionsArray("5|Client Alpha|\n2|Client Bravo|\n4|Client Charlie|\n3|Client Delta|");
            clientAdapter = new ServerOptionAdapter(this, clientOptions);
            spnClient.setAdapter(clientAdapter);
        } else {
            getServerOptions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The up arrow is treated like Cancel; every item is reported as handled.
        if (item.getItemId() == android.R.id.home)
            returnToParent(RESULT_CANCELED, null);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A photo taken with the camera is in the file named before launch; a cancelled camera
        // leaves the earlier photo, if any. A picked image arrives as a content URI and is turned
        // into a file path.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK)
            savedPhotoPath = cameraPhotoPath;

        if (requestCode == REQUEST_USER_PHOTO && resultCode == RESULT_OK) {
            // The returned URI is queried for MediaStore's DATA column, whose value becomes the
            // photo's path.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // A provider that finds no row (or gives no cursor) leaves the photo as it was.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                savedPhotoPath = cursor.getString(columnIndex);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null)
                cursor.close();
        }
    }

    private void onSubmit() {
        String error = null;

        // Checks run in order and each later failure overwrites error, so only the last one is
        // shown. For example, with no photo and an empty reference number, the dialog reads Please
        // enter a Reference Number.
        if (savedPhotoPath == null) {
            error = "Please take or select a photo";
        }

        // A hidden row means the value came from the launch extras; a visible row means it must be
        // read from the form.
        if (findViewById(R.id.llReferenceNo).getVisibility() == View.VISIBLE) {
            jobNumber = etReferenceNumber.getText().toString();
            if (jobNumber.equals(""))
                error = "Please enter a Reference Number";
        }

        if (findViewById(R.id.llClient).getVisibility() == View.VISIBLE) {
            // Takes the value of the selected ServerOption rather than its displayed text.
            clientId = ((ServerOption) spnClient.getSelectedItem()).getValue();
        }

        if (findViewById(R.id.llPhotoType).getVisibility() == View.VISIBLE) {
            photoType = ((ServerOption) spnPhotoType.getSelectedItem()).getValue();
        }

        comments = etComments.getText().toString();

        if (error != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(error)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
            // The activity stays open so the user can correct the input, and nothing is queued or
            // returned.
            return;
        }

        if (autoQueue) {
            // The queue entry holds one Postphoto built from the photo path and the form values,
            // sent to servicePage or, when that is null, to the default page.
            UploadQueueItem uploadItem = new UploadQueueItem("");
            uploadItem.setJobNumber(jobNumber);

            // Queue for uploading
            Postphoto postAddPhoto = new Postphoto(savedPhotoPath, clientId, jobNumber, photoType, comments);
            if (servicePage != null)
                uploadItem.setServerPage(servicePage);
            else
                uploadItem.setServerPage("uploadPhoto.aspx");
            uploadItem.addItem(postAddPhoto);

            // The entry is stored in the database first. Uploading starts now only when there is a
            // network and the application supplied an UploadService; otherwise the entry waits in
            // the queue.
            dbc.addUploadQueue(uploadItem);

            if (ConnectionHelper.isNetworkAvailable(this) && uploadService != null)
                uploadService.beginUpload();
        }

        // A row is written only when the report id is positive and a key was given.
        if (reportId > 0 && reportDbKey != null) {
            ReportData reportData = new ReportData(reportId, reportDbKey, "1");
            dbc.insertReportData(reportData);
        }

        // Every successful submit returns the collected values, whether or not anything was
        // queued.
        returnToParent(RESULT_OK, createOutIntent());
    }

    /**
     * When this activity is embedded in a parent activity, the result is set on the parent
     * instead; either way this activity then finishes.
     */
    private void returnToParent(int resultCode, Intent intent) {
        if (getParent() == null)
            setResult(resultCode, intent);
        else
            getParent().setResult(resultCode, intent);

        finish();
    }

    /**
     * Packs the final values under the same keys used for launching, with savedPhotoPath under
     * ARG_IMAGE_URI and returnId echoed back so the caller can match the result.
     */
    private Intent createOutIntent() {
        Intent intent = new Intent();
        intent.putExtra(ARG_JOB_NUMBER, jobNumber);
        intent.putExtra(ARG_PHOTO_TYPE, photoType);
        intent.putExtra(ARG_JOB_CLIENT, clientId);
        intent.putExtra(ARG_COMMENT, comments);
        intent.putExtra(ARG_FILTER, filter);
        intent.putExtra(ARG_IMAGE_URI, savedPhotoPath);
        intent.putExtra(ARG_RETURN_ID, returnId);
        return intent;
    }

    private void getServerOptions() {
        // Switches to the loading view, then reads the spinners' visibility here on the UI thread
        // so the worker never touches views.
        pbLoading.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.GONE);
        final int spnClientVisibilityState = spnClient.getVisibility();
        final int spnPhotoTypeVisibilityState = spnPhotoType.getVisibility();

        // For each spinner whose visibility was VISIBLE, the worker fetches options, passing the
        // same default strings used offline. It writes the lists into the activity fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (spnClientVisibilityState == View.VISIBLE) {
                    clientOptions = connectionHelper.getOptions("i10_SelectAllClients", "5|Client Alpha|\n2|Client Bravo|\n4|Client Charlie|\n3|Client Delta|", null);
                }

                if (spnPhotoTypeVisibilityState == View.VISIBLE) {
                    String[] params = null;
                    String procName;
                    // A filter from the launch extras selects the filtered procedure, with the
                    // filter passed as its intfilter parameter.
                    if (filter != null) {
                        params = new String[]{"intfilter", filter};
                        procName = "i2_proc_PhotoTypes_Filtered";
                    } else
                        procName = "i2_proc_PhotoTypes";

                    photoTypeOptions = connectionHelper.getOptions(procName, DefaultData.PHOTO_OPTIONS_DEFAULT, params);
                }

                // Adapters are set back on the UI thread. The client spinner keeps its adapter
                // when no client options were fetched, while the photo type adapter is replaced
                // every time; then the form is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (clientOptions != null) {
                            clientAdapter = new ServerOptionAdapter(PhotoActivity.this, clientOptions);
                            spnClient.setAdapter(clientAdapter);
                        }
                        photoTypeAdapter = new ServerOptionAdapter(PhotoActivity.this, photoTypeOptions);
                        spnPhotoType.setAdapter(photoTypeAdapter);
                        llContent.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * AsyncTask form of getServerOptions with the same steps split into phases: visibility is read
     * in onPreExecute, options are fetched in doInBackground, and adapters are set in
     * onPostExecute. Its option lists are its own fields, shadowing the activity's.
     */
    @Deprecated
    private class GetServerOptions extends AsyncTask<Void, Void, Void> {
        private ArrayList<ServerOption> clientOptions;
        private ArrayList<ServerOption> photoTypeOptions;
        private int spnClientVisibilityState = View.VISIBLE;
        private int spnPhotoTypeVisibilityState = View.VISIBLE;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            llContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
            spnClientVisibilityState = spnClient.getVisibility();
            spnPhotoTypeVisibilityState = spnPhotoType.getVisibility();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (spnClientVisibilityState == View.VISIBLE) {
                clientOptions = connectionHelper.getOptions("i10_SelectAllClients", "5|Client Alpha|\n2|Client Bravo|\n4|Client Charlie|\n3|Client Delta|", null);
            }

            if (spnPhotoTypeVisibilityState == View.VISIBLE) {
                String[] params = null;
                String procName;
                if (filter != null) {
                    params = new String[]{"intfilter", filter};
                    procName = "i2_proc_PhotoTypes_Filtered";
                } else
                    procName = "i2_proc_PhotoTypes";

                photoTypeOptions = connectionHelper.getOptions(procName, DefaultData.PHOTO_OPTIONS_DEFAULT, params);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            if (clientOptions != null) {
                clientAdapter = new ServerOptionAdapter(PhotoActivity.this, clientOptions);
                spnClient.setAdapter(clientAdapter);
            }
            photoTypeAdapter = new ServerOptionAdapter(PhotoActivity.this, photoTypeOptions);
            spnPhotoType.setAdapter(photoTypeAdapter);
            llContent.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }
}
