/*
 * Runs as a bound service that makes itself a foreground service whenever a client binds: onBind
 * builds a blank notification, registers a low-importance channel on Android O and later, calls
 * startForeground and returns a binder with no methods. onDestroy takes the service out of the
 * foreground and removes that notification. The public native method passes a MediaProjection,
 * with a handle, into native code.
 */
package ai.nreal.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class MediaProjectionService extends Service {
    /**
     * Has no methods of its own, so a bound client gets a live connection but nothing to call
     * through it.
     */
    public class LocalBinder extends Binder {
    }

    static final String TAG = "MediaProjectionService";

    /**
     * Implemented in native code; this class loads no library itself, so the library that provides
     * it must already be loaded when it is called.
     */
    public native void HWEncoderSetMediaProjection(long handle, MediaProjection mediaProjection);

    public MediaProjectionService() { }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Runs on every bind, so each bind posts the notification again under the same id, which
        // replaces the earlier one rather than adding another.
        createNotificationChannel();
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Starting by intent adds nothing here; the superclass return value is kept.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Passing true also removes the notification posted by createNotificationChannel.
        stopForeground(true);
    }

    private void createNotificationChannel() {
        // Stays -1 if the package lookup below fails, since the exception is only printed.
        int i_icon = -1;
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        try {
            i_icon = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        builder.setContentTitle("")//设置通知栏标题
                .setContentText("") //设置通知栏显示内容
                .setSmallIcon(i_icon) //设置通知小ICON
                .setContentText("")
                .setWhen(System.currentTimeMillis());
        // Channels exist only from Android O; from there on a notification needs a channel id to
        // be shown, and before it the builder is used without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_ID = "notification_id";
            String NOTIFICATION_NAME = "notification_name";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists reuses it, so repeated binds keep a
            // single channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(NOTIFICATION_ID);
        }
        Notification notification = builder.build();
        // The id posted here is the one stopForeground in onDestroy takes down.
        startForeground(110, notification);
    }
}
