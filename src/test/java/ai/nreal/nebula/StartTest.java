/*
 * Starts the app the way a launcher-icon tap would. Checks that Robolectric's application is the
 * NebulaApplication singleton and that the launched activity is MainActivity. Checks that its
 * Flutter engine has exactly the expected set of channel names.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void iconTapStartsTheApplicationThenMainActivityWithEveryPluginsChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance must return the very object Robolectric created from the manifest, not a
        // second instance.
        assertSame(NebulaApplication.getInstance(), app);
        // Bound services are registered before launch so the activity's binds connect during
        // startup.
        AppHost.serveBoundServices(app);

        ActivityController<? extends Activity> main = AppHost.launch(app);
        assertTrue(main.get() instanceof MainActivity);

        String p = "ai.nreal.nebula/";
        // The expected names go in a TreeSet, so this is set equality: order does not count, but
        // one missing or extra channel fails the test.
        assertEquals(new TreeSet<>(Arrays.asList(p + "OneStore", p + "OneStoreEvent", p + "ReportLogcat",
                p + "activity_action", p + "activity_lifecycle", p + "analytics", p + "auth0_account",
                p + "auth0_account_event", p + "authing_account", p + "authing_account_event",
                p + "cloud_storage", p + "crash_report", p + "device", p + "event", p + "features_sdk",
                p + "flavor_platform", p + "fw_cache", p + "google_play_download", p + "help_util",
                p + "help_util_event", p + "locationManager", p + "packageManager", p + "request_permission",
                p + "space", p + "usb_plug", p + "usb_status", "flutter_plugin")),
                ((FlutterActivity) main.get()).getFlutterEngine().getDartExecutor().getChannels());
    }
}
