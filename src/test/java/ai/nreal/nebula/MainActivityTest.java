/*
 * Launches the app through AppHost with the manifest's services served, and checks two start paths
 * of MainActivity. On a normal start it broadcasts NEBULA_START, leaves the analytics SDK's config
 * untouched until Flutter sends allowPpAndTos, and forwards a USB attach intent to Flutter as an
 * event. With a saved switch preference it instead starts the Bluetooth activity named in the
 * assertion and never broadcasts NEBULA_START.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void consentStartsAnalyticsAndUsbAttachReachesFlutter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.serveBoundServices(app);
        // Captured before launch; assertSame and assertNotSame compare by identity, so analytics
        // counts as started only if the object is replaced.
        SAConfigOptions before = SensorsDataAPI.sharedInstance().getConfigOptions();
        ActivityController<? extends Activity> main = AppHost.launch(app);
        BinaryMessenger dart = ((FlutterActivity) main.get()).getFlutterEngine().getDartExecutor();

        // Searches every broadcast recorded so far for the NEBULA_START action.
        assertTrue(attachedBroadcast(app));
        // Without consent nothing started analytics; Flutter's consent reaches MainActivity's listener.
        assertSame(before, SensorsDataAPI.sharedInstance().getConfigOptions());
        dart.invokeFromDart("ai.nreal.nebula/flavor_platform", "allowPpAndTos", null);
        assertNotSame(before, SensorsDataAPI.sharedInstance().getConfigOptions());

        dart.listen("ai.nreal.nebula/event", null);
        // newIntent delivers the intent to the running activity through onNewIntent, and idling
        // runs anything it posted to the main looper.
        main.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last message sent is checked, so the attach event must be the most recent one.
        BinaryMessenger.Message last = dart.getSent().get(dart.getSent().size() - 1);
        assertEquals("ai.nreal.nebula/event", last.channel);
        assertEquals(MainActivity.ACTION_DEVICE_USB_PLUG_IN, ((Map<?, ?>) last.value).get("action"));
    }

    @Test
    public void savedNioModeHandsOffToTheNioScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.serveBoundServices(app);
        // Written the way Flutter's shared_preferences plugin stores values: in its own file,
        // under a "flutter." prefix, with ints as longs. It is committed before launch so that
        // MainActivity finds it at start.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putLong("flutter.NIO_NREAL_SWITCH", 1).commit();

        AppHost.launch(app);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("ai.nreal.blecontrollib.view.NioBluetoothActivity", next.getComponent().getClassName());
        // When the activity hands off to the Bluetooth screen, no NEBULA_START is broadcast.
        assertFalse(attachedBroadcast(app));
    }

    private static boolean attachedBroadcast(Application app) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.NEBULA_START.equals(i.getAction()));
    }
}
