package uk.co.ixravio.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import uk.co.ixravio.service.UploadService;

/**
 * Binds UploadService for the life of the process, so screens can hand it queued items, and
 * creates the notification channel its upload notification is posted on.
 */
public class IxraVioApplication extends Application {

    /**
     * Channel id used by UploadService's foreground notification.
     */
    private static final String UPLOAD_CHANNEL_ID = "ixravio_channel_caas_id";

    private UploadService uploadService = null;

    private ServiceConnection uploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof UploadService.UploadServiceBinder) {
                uploadService = ((UploadService.UploadServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        createUploadNotificationChannel();

        // BIND_AUTO_CREATE creates the service; the connection arrives asynchronously on the main
        // thread, so getUploadService is null until then.
        bindService(new Intent(this, UploadService.class), uploadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bound service, or null while it is not (yet) connected.
     */
    public UploadService getUploadService() {
        return uploadService;
    }

    private void createUploadNotificationChannel() {
        // Channels exist from Android 8; before that the notification needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(UPLOAD_CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
