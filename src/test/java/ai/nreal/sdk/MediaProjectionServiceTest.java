/*
 * Checks, under Robolectric, that binding the media projection service puts it in the foreground
 * with notification id 110 on channel "notification_id" and the logo as small icon, and that
 * destroying the service removes that notification. The service is created through a controller,
 * bound by calling onBind directly, inspected through shadows, then destroyed through the same
 * controller.
 */
package ai.nreal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaProjectionServiceTest {
    @Test
    public void bindingPutsServiceInForegroundUntilDestroyed() {
        ServiceController<MediaProjectionService> controller = Robolectric.buildService(MediaProjectionService.class).create();
        MediaProjectionService service = controller.get();
        // onBind is called directly instead of through bindService, and the foreground
        // notification is expected to exist right after it returns.
        assertNotNull(service.onBind(new Intent(service, MediaProjectionService.class)));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("notification_id", notification.getChannelId());
        assertEquals(ai.nreal.nebula.R.drawable.logo, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("notification_id"));

        controller.destroy();
        // Destroy must cancel notification 110; the shadow manager returns null for an id it no
        // longer holds.
        assertNull(shadowOf(manager).getNotification(110));
    }
}
