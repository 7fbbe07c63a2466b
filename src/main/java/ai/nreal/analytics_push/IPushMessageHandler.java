package ai.nreal.analytics_push;

import android.app.Notification;
import android.content.Context;

/**
 * The app's side of a push message: whether pushes are shown, the notification to show, and what
 * to record on receipt. PushMessageHandlerFactory creates it from the class given to preInit.
 */
public interface IPushMessageHandler {

    boolean isPushEnable(Context context);

    Notification getNotification(Context context, PushMessage message);

    void onMessageReceive(PushMessage message);
}
