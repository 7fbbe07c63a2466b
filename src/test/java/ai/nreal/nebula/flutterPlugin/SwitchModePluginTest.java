/*
 * Drives SwitchModePlugin over its Flutter method channel as Dart would, then checks the
 * activities it starts and the mode GlassSdkManager reports. setUp gives each test a fresh glasses
 * SDK, a 60 percent battery and a new engine with the plugin registered. Each call idles the main
 * looper so that replies posted there arrive before the assertions. Replies are integer codes: 0
 * for a switch that went ahead, 2 with no glasses connected, and 4 for startCloudXR with an empty
 * battery. The first test depends on its order, since each switch starts from the mode the
 * previous one left.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.GlassesNebulaTestApp;
import ai.nreal.nebula.activity.WaitDisplayActivity;
import ai.nreal.nebula.sdk.ConnectedGlasses;
import ai.nreal.nebula.sdk.GlassSdkManager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;


import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class SwitchModePluginTest {
    /**
     * The application from ConnectedGlasses.app(); its shadow queues every activity the plugin
     * starts.
     */
    private Application app;
    /**
     * Calls sent through invokeFromDart arrive at the plugin as if they came from Dart.
     */
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        app = ConnectedGlasses.app();
        // 60 percent passes the battery check; the refusal test lowers it to 0 to get code 4.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 60);
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new SwitchModePlugin());
        dart = engine.getDartExecutor();
    }

    /**
     * The reply can still be pending after the idle when the switch waits for a resume, as in the
     * paused test.
     */
    private BinaryMessenger.Reply call(String method, Object args) {
        BinaryMessenger.Reply reply = dart.invokeFromDart(SwitchModePlugin.methodChannelName, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Pops one intent from the queue, or null when it is empty, so each check reads exactly the
     * next launch.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSwitchStartsItsScreenAndAnswersFlutter() throws Exception {
        // The 2D display's id, removed later to act out the glasses changing to their 3D output.
        int flat = ConnectedGlasses.connect(app);
        GlassSdkManager.getInstance().setActivityResumed(true);
        // Throws away whatever the connection launched, so later started() calls see only the
        // switches' intents.
        started();
        // The glasses report 2D, so that the switch to 3D changes their display.
        assertEquals(0, call("startBigScreen", null).value);

        // Going to 3D first launches WaitDisplayActivity, not the space itself.
        assertEquals(0, call("startSpace", false).value);
        assertTrue(GlassSdkManager.getInstance().is3DMode());
        Intent wait = started();
        assertEquals(WaitDisplayActivity.class.getName(), wait.getComponent().getClassName());
        // The space starts once the waiting screen is up and the glasses' 2D display has gone.
        WaitDisplayActivity waiting = Robolectric.buildActivity(WaitDisplayActivity.class, wait).setup().get();
        // While the 2D display is still there, the waiting screen launches nothing.
        assertNull(shadowOf(waiting).getNextStartedActivity());
        ShadowDisplayManager.removeDisplay(flat);
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp", "HDMI");
        // Delivers the display change to the waiting screen, which then starts the space.
        shadowOf(Looper.getMainLooper()).idle();
        Intent space = shadowOf(waiting).getNextStartedActivity();
        assertEquals("ai.nreal.activitylife.NRXRActivity", space.getComponent().getClassName());
        assertEquals("trigger", space.getStringExtra("trigger"));

        // An arbitrary target; startOtherMR is expected to launch the intent stored on the SDK
        // manager.
        Intent other = new Intent().setClassName("com.example.mr", "com.example.mr.Main");
        GlassSdkManager.getInstance().setOtherMrIntent(other);
        assertEquals(0, call("startOtherMR", null).value);
        assertEquals("com.example.mr.Main", started().getComponent().getClassName());

        // Registers a launcher activity for the streaming package, so the package manager can
        // resolve the launch intent that startCloudXR asks for.
        ResolveInfo cloud = new ResolveInfo();
        cloud.activityInfo = new ActivityInfo();
        cloud.activityInfo.packageName = "com.beltetec.xrstreaming";
        cloud.activityInfo.name = "com.beltetec.xrstreaming.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.beltetec.xrstreaming"), cloud);
        assertEquals(0, call("startCloudXR", null).value);
        assertEquals("com.beltetec.xrstreaming.Main", started().getComponent().getClassName());

        assertEquals(0, call("startBigScreen", null).value);
        // Switching back to the big screen leaves 3D mode.
        assertFalse(GlassSdkManager.getInstance().is3DMode());

        // showHomePage replies at once, with no activity to check.
        assertTrue(call("showHomePage", null).isDone());
        call("goToHome", null);
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void whilePausedTheSwitchWaitsForTheResume() throws Exception {
        ConnectedGlasses.connect(app);
        GlassSdkManager.getInstance().setActivityResumed(false);
        // The activity is paused, so the reply stays pending and the mode is unchanged.
        BinaryMessenger.Reply reply = call("startSpace", false);
        assertFalse(reply.isDone());
        assertFalse(GlassSdkManager.getInstance().is3DMode());

        // Resuming and idling completes the held reply with 0 and only then enters 3D.
        GlassSdkManager.getInstance().setActivityResumed(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reply.value);
        assertTrue(GlassSdkManager.getInstance().is3DMode());
    }

    @Test
    public void withoutGlassesOrBatteryTheSwitchIsRefused() {
        // No glasses were connected in this test, so every switch answers 2.
        assertEquals(2, call("startSpace", true).value);
        assertEquals(2, call("startBigScreen", null).value);
        assertEquals(2, call("startOtherMR", null).value);
        assertEquals(2, call("startCloudXR", null).value);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0);
        // With an empty battery startCloudXR answers 4 rather than 2, so its battery check comes
        // before the glasses check.
        assertEquals(4, call("startCloudXR", null).value);
        // None of the refused calls launched anything.
        assertNull(started());
    }
}
