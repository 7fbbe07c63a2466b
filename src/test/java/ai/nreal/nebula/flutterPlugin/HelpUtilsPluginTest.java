/*
 * Checks the help_util channel calls that reach the system: opening app and Wi-Fi settings,
 * starting the controller screen, counting attached glasses over USB, detecting an external
 * display, writing diagnostics to the log and killing the process. Each test builds a set-up
 * Activity and attaches a HelpUtilsPlugin to an engine made from it. It then reads each outcome
 * from Robolectric shadows.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpUtilsPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/help_util";
    private Application app;
    private Activity activity;
    private BinaryMessenger dart;

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        engine.getPlugins().add(new HelpUtilsPlugin(activity));
        dart = engine.getDartExecutor();
    }

    @Test
    public void settingsScreensAndTheControllerScreen() {
        dart.invokeFromDart(CHANNEL, "goToSetting", null);
        // The settings screens are read from the application's shadow. The app details intent
        // points at this app's own package through a package: URI.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:ai.nreal.nebula.universal", details.getDataString());
        dart.invokeFromDart(CHANNEL, "goToWifiSetting", null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        dart.invokeFromDart(CHANNEL, "showNioControl", null);
        // The controller screen is started from the activity itself, and the activity then
        // finishes, as the isFinishing assertion shows.
        Intent nio = shadowOf(activity).getNextStartedActivity();
        assertEquals("ai.nreal.nebula.universal", nio.getComponent().getPackageName());
        assertEquals("ai.nreal.blecontrollib.view.NioBluetoothActivity", nio.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void devicesDisplaysLogAndProcess() throws Exception {
        // With no USB device attached the count is 0; adding one glasses device from the test rig
        // raises it to 1.
        assertEquals(0, dart.invokeFromDart(CHANNEL, "deviceSize", null).value);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(GlassesTestRig.device(GlassesTestRig.AIR_VID, GlassesTestRig.AIR_PID), false);
        assertEquals(1, dart.invokeFromDart(CHANNEL, "deviceSize", null).value);

        // getDisplayPort is false with only the default display, and true once a second display
        // named HDMI Screen is added.
        assertEquals(false, dart.invokeFromDart(CHANNEL, "getDisplayPort", null).value);
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        shadowOf(displays.getDisplay(id)).setName("HDMI Screen");
        assertEquals(true, dart.invokeFromDart(CHANNEL, "getDisplayPort", null).value);

        dart.invokeFromDart(CHANNEL, "writeLogToFile", null);
        // The log line is looked for under the tag nebula_ followed by the plugin's TAG, and it
        // must contain the Build.MODEL entry.
        assertTrue(ShadowLog.getLogsForTag("nebula_" + HelpUtilsPlugin.TAG).stream()
                .anyMatch(item -> item.msg.contains("Build.MODEL=")));

        dart.invokeFromDart(CHANNEL, "killProcess", null);
        // Robolectric records the kill for the current pid instead of ending the test run, so the
        // result can be asserted.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
