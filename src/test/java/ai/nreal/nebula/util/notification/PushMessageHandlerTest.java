/*
 * Feeds push intents to NebulaMessagingService and checks what PushMessageHandler records and
 * shows. The analytics service is bound in the same process and set as the AnalyticsProxy, so
 * received events reach FirebaseAnalytics, where receivedIds reads them back. Each message is
 * expected to be recorded as nebula_push_received. A notification appears only when the message
 * has a title and body and the flutter.PUSH_MODE preference is on. The notification's tap intent
 * opens MainActivity and carries the message id.
 */
package ai.nreal.nebula.util.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.analytics_push.push.NebulaMessagingService;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.util.NotificationUtil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushMessageHandlerTest {

    /**
     * Builds a RECEIVE intent; with a notification it gets title and body extras, otherwise only a
     * data extra. For example, message("m-2", false) carries just "topic".
     */
    private static Intent message(String id, boolean withNotification) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("google.message_id", id);
        intent.putExtra("from", "sender");
        if (withNotification) {
            intent.putExtra("gcm.notification.title", "Title " + id);
            intent.putExtra("gcm.notification.body", "Body " + id);
        } else {
            intent.putExtra("topic", "data only");
        }
        return intent;
    }

    private static List<String> receivedIds() {
        List<String> ids = new ArrayList<>();
        // Collects the messageId parameter of each nebula_push_received event, in the order the
        // events were logged.
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(null).getEvents()) {
            if (e.name.equals("nebula_push_received")) {
                ids.add(e.params.getString("messageId"));
            }
        }
        return ids;
    }

    private static void setPushSwitch(Context context, boolean on) {
        // commit writes synchronously, so the switch is in place before the next handleIntent
        // runs.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.PUSH_MODE", on).commit();
    }

    @Test
    public void aPushIsRecordedAndShownOnlyWithTheSwitchOn() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsPushInitializer.preInit(app, "key", "secret", "channel", PushMessageHandler.class);
        Intent bind = new Intent(app, AnalyticsService.class);
        // Installing the in-process service's binder as the proxy lets the analytics calls made
        // while a push is handled be served by that service.
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(
                Robolectric.buildService(AnalyticsService.class, bind).create().get().onBind(bind)));
        NebulaMessagingService service = Robolectric.buildService(NebulaMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        setPushSwitch(app, true);
        service.handleIntent(message("m-1", true));
        // A frequency of exactly 1 shows that the message is recorded once, not twice.
        assertEquals(1, Collections.frequency(receivedIds(), "m-1"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("ai.nreal.nebula.messaging", shown.getChannelId());
        // The saved content intent is what a tap would deliver; NotificationUtil is expected to
        // recognise it as a click and read back "m-1".
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(NotificationUtil.isNotificationClick(opens));
        assertEquals("m-1", NotificationUtil.getMessageId(opens));

        // A data-only message has nothing to show and must not stop the service.
        service.handleIntent(message("m-2", false));
        assertTrue(receivedIds().contains("m-2"));
        // There is still one notification: the data-only message was recorded but not shown.
        assertEquals(1, notifications.size());

        setPushSwitch(app, false);
        service.handleIntent(message("m-3", true));
        assertTrue(receivedIds().contains("m-3"));
        // With the switch off, the message is still recorded, but no notification is added.
        assertEquals(1, notifications.size());
    }
}
