/*
 * Checks that launch intents and lifecycle changes reach Flutter. HostActivity registers
 * ActivityActionPlugin and ActivityLifecyclePlugin and forwards new intents. The test asks for the
 * launch action over the activity_action channel, then subscribes to the lifecycle event channel.
 * It then starts, resumes, delivers a new intent and pauses. Finally it compares, in order, every
 * message the Java side sent to Dart. Because listen is called after create(), the expected
 * messages begin at onStart.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityActionPluginTest {

    /** Registers the two plugins and hands on new intents as MainActivity does. */
    public static class HostActivity extends FlutterActivity {
        ActivityActionPlugin actionPlugin;

        @Override
        public void configureFlutterEngine(FlutterEngine flutterEngine) {
            // The plugin gets the launch intent at engine setup, so getAction answers ACTION_MAIN
            // before any new intent arrives.
            actionPlugin = new ActivityActionPlugin(getIntent());
            flutterEngine.getPlugins().add(actionPlugin);
            flutterEngine.getPlugins().add(new ActivityLifecyclePlugin(this));
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // The plugin is told about the new intent before setIntent replaces the stored one;
            // later getIntent calls return the newest intent.
            actionPlugin.onNewIntent(intent);
            setIntent(intent);
        }
    }

    @Test
    public void launchIntentsAndLifecycleReachFlutter() {
        ActivityController<HostActivity> controller =
                Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        BinaryMessenger dart = controller.get().getFlutterEngine().getDartExecutor();
        // getAction answers synchronously, so the reply's value can be read at once without
        // pumping the looper.
        assertEquals(Intent.ACTION_MAIN,
                dart.invokeFromDart("ai.nreal.nebula/activity_action", "getAction", null).value);
        dart.listen("ai.nreal.nebula/activity_lifecycle", null);

        controller.start().resume();
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Idling runs posted sends, so the onNewIntent message is recorded before the pause event.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        List<String> sent = new ArrayList<>();
        for (BinaryMessenger.Message m : dart.getSent()) {
            // Each message becomes "channel [name ]value": events have no name, giving
            // "…activity_lifecycle onStart", while the plugin's call gives "…activity_action
            // onNewIntent <action>".
            sent.add(m.channel + " " + (m.name == null ? "" : m.name + " ") + m.value);
        }
        assertEquals(List.of("ai.nreal.nebula/activity_lifecycle onStart",
                "ai.nreal.nebula/activity_lifecycle onResume",
                "ai.nreal.nebula/activity_action onNewIntent " + UsbManager.ACTION_USB_DEVICE_ATTACHED,
                "ai.nreal.nebula/activity_lifecycle onPause"), sent);
    }
}
