/*
 * Checks that the running-app notification is built on its own channel with the app logo, a title
 * and a text. The channel is registered with the notification manager, and later calls return the
 * same cached object.
 */
package ai.nreal.glasses.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationTest {
    @Test
    public void runningNotificationIsBuiltOnceOnItsChannel() {
        Context app = RuntimeEnvironment.getApplication();
        // The first call builds the notification and creates its channel.
        Notification first = notification.getNotification(app);
        assertEquals("ai.nreal.glasses.app.Channel", first.getChannelId());
        assertEquals(R.drawable.logo, first.getSmallIcon().getResId());
        // The framework's running-app title, formatted with this app's name.
        assertEquals("AR Glasses is running", first.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(first.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ai.nreal.glasses.app.Channel"));
        // A second call returns the identical object instead of building a new one.
        assertSame(first, notification.getNotification(app));
    }
}
