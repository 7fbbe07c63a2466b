/*
 * Receives Firebase Cloud Messaging deliveries and turns them into PushMessage objects for the
 * handler from PushMessageHandlerFactory. onCreate registers a high-importance notification
 * channel and fetches that handler once. Every incoming intent passes through handleIntent, which
 * forwards message content to the handler. The Firebase base class then dispatches to
 * onMessageReceived or onNewToken, but only while the handler reports push as enabled.
 * onMessageReceived has the handler build a notification when the message carries a notification
 * part, and posts it under an ID taken from the clock.
 */
package ai.nreal.analytics_push.push;

import ai.nreal.analytics_push.IPushMessageHandler;
import ai.nreal.analytics_push.PushMessage;
import ai.nreal.analytics_push.PushMessageHandlerFactory;
import ai.nreal.log.Log;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class NebulaMessagingService extends FirebaseMessagingService {
  private static final String TAG = NebulaMessagingService.class.getSimpleName();
  private NotificationManager notificationManager;
  private static final String CHANNEL_ID = "ai.nreal.nebula.messaging";
  private static final String CHANNEL_NAME = "Nebula";
  private IPushMessageHandler pushMessageHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // Creating the channel on every onCreate does no harm, because Android keeps an existing
    // channel with the same ID instead of adding a second one. The channel must exist before
    // notify posts to it.
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel =
            new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setShowBadge(true);
    notificationManager.createNotificationChannel(notificationChannel);
    // Fetched once per service instance. handleIntent and sendNotification both call it without a
    // null check, so they depend on onCreate having run first.
    pushMessageHandler = PushMessageHandlerFactory.getPushMessageHandler();
  }

  @Override
  public void onNewToken(@NonNull String token) {
      Log.i(TAG, "Refreshed token received");
      super.onNewToken(token);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    Log.i(TAG, "NebulaMessagingService: onMessageReceived");
    Log.i(TAG, "From: " + message.getFrom());
    Log.i(TAG, "MessageId: " + message.getMessageId());
    Log.i(TAG, "MessageType: " + message.getMessageType());
    Log.i(TAG, "data: " + mapToString(message.getData()));
    Log.i(TAG, "getNotification: " + message.getNotification());
    Log.i(TAG, "Priority: " + message.getPriority());
    Log.i(TAG, "Ttl: " + message.getTtl());
    Log.i(TAG, "SentTime: " + message.getSentTime());
    Log.i(TAG, "CollapseKey: " + message.getCollapseKey());
    // A data-only message has no notification part to show.
    if (message.getNotification() != null) {
      sendNotification(message);
    }
  }

  /**
   * Joins entries as "key: value" pairs separated by commas and drops the last comma. For example,
   * {a=1, b=2} logs as "a: 1,b: 2", and an empty map gives an empty string.
   */
  private String mapToString(Map<String, String> map) {
    StringBuilder sb = new StringBuilder();
    for (String key : map.keySet()) {
      sb.append(key).append(": ").append(map.get(key)).append(",");
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  @Override
  protected Intent getStartCommandIntent(Intent intent) {
      Log.i(TAG, "NebulaMessagingService: getStartCommandIntent");
      return super.getStartCommandIntent(intent);
  }

  @Override
  public boolean handleIntentOnMainThread(Intent intent) {
      Log.i(TAG, "NebulaMessagingService: handleIntentOnMainThread");
      return super.handleIntentOnMainThread(intent);
  }

  @Override
  public void handleIntent(@NonNull Intent intent) {
    Bundle bundle = intent.getExtras();
    StringBuilder sb = new StringBuilder();
    for (String key : bundle.keySet()) {
      sb.append(key).append(":").append(bundle.get(key)).append(",");
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    Log.i(TAG, "NebulaMessagingService: handleIntent action: " + intent.getAction() + "   extras: " + sb.toString());

    // Skips token-refresh intents and deleted-messages notices. Everything else reaches the
    // handler before the enable check, so the handler learns of messages even while push is
    // disabled. Title and text are null when the payload has no notification keys.
    if (!"com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())
        && !"deleted_messages".equals(bundle.getString("message_type"))) {
      PushMessage pushMessage = new PushMessage();
      pushMessage.setMessageId(bundle.getString("google.message_id"));
      pushMessage.setTitle(bundle.getString("gcm.notification.title"));
      pushMessage.setText(bundle.getString("gcm.notification.body"));
      pushMessage.setChannelId(CHANNEL_ID);
      pushMessageHandler.onMessageReceive(pushMessage);
    }

    // Only let Firebase display/dispatch the message when push is enabled
    if (pushMessageHandler.isPushEnable(this)) {
      // Token refreshes also go through this call, so while push is disabled onNewToken is not
      // called either.
      super.handleIntent(intent);
    }
  }

  /**
   * Called only after onMessageReceived has confirmed that getNotification is non-null, which the
   * two getNotification calls below rely on.
   */
  private void sendNotification(@NonNull RemoteMessage message) {
    PushMessage pushMessage = new PushMessage();
    pushMessage.setMessageId(message.getMessageId());
    pushMessage.setTitle(message.getNotification().getTitle());
    pushMessage.setText(message.getNotification().getBody());
    pushMessage.setChannelId(CHANNEL_ID);
    Notification notification = pushMessageHandler.getNotification(this, pushMessage);
    notificationManager.notify(createID(), notification);
  }

  private int createID() {
    Date now = new Date();
    // The ID is the day, hour, minute and second digits: the 25th at 14:03:09 gives 25140309, and
    // the largest, 31235959, fits in an int. Two notifications in the same second share an ID, so
    // the later one replaces the earlier, and IDs repeat every month. Locale.US keeps the digits
    // ASCII so parseInt can read them.
    return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
  }
}
