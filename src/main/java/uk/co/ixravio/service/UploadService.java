/*
 * A bound service that drains the stored upload queue. A client binds, obtains the instance
 * through the binder, registers listeners and calls beginUpload. That call starts one worker
 * thread unless a pass is already running. The worker goes foreground with a notification, sends
 * each queued item and deletes only those that succeed, so failures wait for a later pass. It then
 * posts a completion callback to the listeners on the main thread. With no network, nothing is
 * sent and listeners are not called.
 */
package uk.co.ixravio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.UploadQueueItem;

public class UploadService extends Service {

    public final String TAG = "UPLOAD-SERVICE";

    /**
     * The notification id passed to startForeground, which requires it to be non-zero.
     */
    private final int NOTIFICATION_UPLOAD = 1;

    /**
     * Created in onCreate, which runs on the main thread, so everything posted to it runs there.
     */
    private Handler handler;

    private DbContext dbc;
    private ConnectionHelper connectionHelper;

    private UploadServiceBinder binder = new UploadServiceBinder();
    /**
     * volatile so that the worker thread's reset to false is seen by later beginUpload calls.
     */
    private volatile boolean isUploading = false;
    /**
     * Listeners are called in the order they were added, and any that throw are dropped.
     */
    private ArrayList<OnServiceCompleteListener> onServiceCompleteListeners = new ArrayList<>();

    // Service callback

    public abstract static class OnServiceCompleteListener {
        public abstract void onServiceComplete();
    }

    // Binder, Service, Override stuff

    public class UploadServiceBinder extends Binder {
        /**
         * Returns the running instance, so a bound client in the same process calls its methods
         * directly.
         */
        public UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbc = new DbContext(this);
        connectionHelper = new ConnectionHelper(this);
        handler = new Handler();
    }

    // Upload stuff

    public void beginUpload() {
        // A call during a running pass returns at once and does not schedule another pass, so
        // items queued meanwhile wait for the next call.
        if (isUploading) return;

        isUploading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                startUpdate();
            }
        }).start();
    }

    private void startUpdate() {
        Log.i(TAG, "Starting upload process...");

        // Without a network the method skips the notification as well as the uploads.
        if (ConnectionHelper.isNetworkAvailable(this)) {
            startForeground(NOTIFICATION_UPLOAD, createUploadNotification());

            // loop through the queue items and upload them
            for (UploadQueueItem queueItem : dbc.getUploadQueue()) {
                Log.i(TAG, "Uploading UploadQueueItem " + queueItem.getDbId() + "...");
                // A failed send is just skipped; the item stays in the database and is not retried
                // in this pass.
                if (connectionHelper.sendQueueItem(queueItem)) {
                    Log.i(TAG, "Uploaded successfully. Removing item " + queueItem.getDbId());
                    dbc.removeUploadQueue(queueItem);
                }
            }

            // Call back onto the listeners. Includes an error
            // check in case the listener has gone.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < onServiceCompleteListeners.size(); i++) {
                        try {
                            onServiceCompleteListeners.get(i).onServiceComplete();
                        } catch (Exception e) {
                            Log.e("LISTENER", "Listener encountered error. Removing listener...");
                            onServiceCompleteListeners.remove(i);
                            // Stepping i back after removal makes the loop revisit the same index,
                            // which now holds the next listener. For example, if B throws in [A,
                            // B, C], B is removed, i returns to 1 and C is called next.
                            i--;
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Log.i(TAG, "Did not upload any data, not connected to the network.");
        }

        // Runs in both branches. true also removes the upload notification.
        stopForeground(true);
        isUploading = false;
    }

    private Notification createUploadNotification() {
        Intent backIntent = new Intent(getApplicationContext(), FragmentHolder.class);
        // Tapping the notification opens FragmentHolder. FLAG_IMMUTABLE marks the PendingIntent as
        // unchangeable by other apps, which recent Android versions require to be stated.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, backIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new NotificationCompat.Builder(this, "ixravio_channel_caas_id").setContentTitle(getString(R.string.upload_service_noti_title))
                            .setContentText(getString(R.string.upload_service_noti_desc)).setContentIntent(pIntent)
                            .setSmallIcon(R.drawable.ic_notification_generic)
                            .build();

        // Before Honeycomb the builder's content intent is also written straight into the
        // notification field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            notif.contentIntent = pIntent;

        return notif;
    }

    public void addOnServiceCompleteListener(OnServiceCompleteListener listener) {
        onServiceCompleteListeners.add(listener);
    }

    public void removeOnServiceCompleteListener(OnServiceCompleteListener listener) {
        // Removal is by equals. Removing a listener that was never added has no effect.
        onServiceCompleteListeners.remove(listener);
    }
}
