/*
 * Checks how PlaceholderActivity moves the app onto a second display and when it ends. With a
 * glasses display present, launching MainActivity starts a placeholder on that display. Once a
 * placeholder exists, tryShowInGlasses starts nothing more. A placeholder started with an action
 * hands that action to MainActivity on display 0. It finishes when the glasses display is removed
 * or the glasses are unplugged. The static currentActivityExist flag outlives each test, so setUp
 * clears it before every test.
 */
package ai.nreal.nebula.activity;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.AppHost;
import ai.nreal.nebula.GlassesNebulaTestApp;
import ai.nreal.nebula.MainActivity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class PlaceholderActivityTest {
    private Application app;
    private int glassesDisplay;

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
        // The flag is static and would otherwise carry over from an earlier test, which would make
        // tryShowInGlasses start nothing from the outset.
        PlaceholderActivity.currentActivityExist = false;
        // The display is added with a 3840dp × 1080dp size and the name "HDMI"; its returned id is
        // what the launch checks compare against.
        glassesDisplay = ShadowDisplayManager.addDisplay("w3840dp-h1080dp", "HDMI");
        // Idling lets the display-added callbacks run before any activity is started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int launchDisplay(ShadowActivity.IntentForResult started) {
        // The target display is read from the ActivityOptions bundle attached to the recorded
        // start.
        return ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    @Test
    public void mainActivityMovesOntoTheGlassesDisplay() throws Exception {
        AppHost.serveBoundServices(app);
        ActivityController<? extends Activity> main = AppHost.launch(app);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PlaceholderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The default is true, so this fails both when the extra is absent and when it is true.
        assertFalse(started.intent.getBooleanExtra(PlaceholderActivity.OPEN_MAIN_ACTIVITY, true));
        assertEquals(glassesDisplay, launchDisplay(started));

        Robolectric.buildActivity(PlaceholderActivity.class, started.intent).setup();
        // Setting up the placeholder raises the static flag that tryShowInGlasses consults.
        assertTrue(PlaceholderActivity.currentActivityExist);
        shadowOf(main.get()).clearNextStartedActivities();
        PlaceholderActivity.tryShowInGlasses(main.get(), new Intent());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void itHandsBackToMainActivityAndEndsWithTheDisplayOrTheGlasses() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        Intent intent = new Intent(app, PlaceholderActivity.class).setAction("ai.nreal.nebula.space.common_service");
        ActivityController<PlaceholderActivity> placeholder = Robolectric.buildActivity(PlaceholderActivity.class, intent).setup();
        ShadowActivity.IntentForResult main = shadowOf(placeholder.get()).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals("ai.nreal.nebula.space.common_service", main.intent.getAction());
        // MainActivity is started on display 0, the default display, not on the glasses.
        assertEquals(0, launchDisplay(main));

        // Removing the glasses display must finish the running placeholder once posted callbacks
        // run.
        ShadowDisplayManager.removeDisplay(glassesDisplay);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(placeholder.get().isFinishing());

        // This second placeholder is only created, not resumed; unplugging the glasses is the
        // other condition that must finish it.
        ActivityController<PlaceholderActivity> again = Robolectric.buildActivity(PlaceholderActivity.class, intent).create();
        GlassesTestRig.plugOut(app, glasses);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.get().isFinishing());
    }
}
