/*
 * Handles the push library's callbacks: whether push is on, which Notification to post, and what
 * to do when a message arrives. getNotification builds a high-priority, auto-cancelling
 * notification on the message's channel; tapping it opens the activity named in the message, or
 * MainActivity, with message_id as an extra. onMessageReceive passes the message to analytics.
 */
package ai.nreal.nebula.util.notification;

import ai.nreal.analytics_push.IPushMessageHandler;
import ai.nreal.analytics_push.PushMessage;
import ai.nreal.log.Log;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.R;
import ai.nreal.nebula.flutterPlugin.AnalyticsUtil;
import ai.nreal.nebula.util.DebugSetting;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class PushMessageHandler implements IPushMessageHandler {
    private static final String TAG = "PushMessageHandler";

    @Override
    public boolean isPushEnable(Context context) {
        // The switch is read fresh on each call, so a change takes effect for the next message.
        DebugSetting debugSetting = new DebugSetting(context);
        return debugSetting.pushSwitch();
    }

    @Override
    public Notification getNotification(Context context, PushMessage message) {
        Log.d(TAG, "getNotification: " + message.getMessageId());
        Intent intent;
        // An empty activity name targets MainActivity. If the named class is not found, the intent
        // also targets MainActivity and still carries message_id.
        if (TextUtils.isEmpty(message.getActivity())) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent();
            try {
                // Class.forName resolves the fully qualified class name carried in the message.
                intent.setClass(context, Class.forName(message.getActivity()));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                intent.setClass(context, MainActivity.class);
            }
        }
        intent.putExtra("message_id", message.getMessageId());
        // The request code is derived from the message id, so each message keeps its own
        // PendingIntent and message_id.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, String.valueOf(message.getMessageId()).hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // The large icon is decoded from resources each time a notification is built.
        Bitmap btm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, message.getChannelId())
                .setContentTitle(message.getTitle())
                .setContentText(message.getText())
                .setSmallIcon(R.drawable.notification_logo)
                .setLargeIcon(btm)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();
    }

    @Override
    public void onMessageReceive(PushMessage message) {
        Log.d(TAG, "onMessageReceive: messageId = " + message.getMessageId());
        // Records receipt of the message in analytics; no notification is built here.
        AnalyticsUtil.getInstance().pushReceived(message);
    }
}
