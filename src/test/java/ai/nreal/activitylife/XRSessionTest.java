package ai.nreal.activitylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XRSessionTest {
    private Application app;
    private DisplayManager displayManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        displayManager = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // The session singleton outlives Robolectric's application between tests: start afresh.
        new NRXRApp();
        // Activities get their own display context, as the session asks their displays.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void sessionRunsUnityOnThePhoneAndItsMirrorOnTheGlasses() {
        int glasses = addGlassesDisplay();
        Intent forward = new Intent("forward.action");
        Intent entry = new Intent()
                .putExtra(Intent.EXTRA_INTENT, forward)
                .putExtra("common_service_params", "params");
        ActivityController<NRXRActivity> xr = Robolectric.buildActivity(NRXRActivity.class, entry).setup();

        // No overlay permission yet: it is asked for, and Unity waits.
        IntentForResult ask = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:" + app.getPackageName(), ask.intent.getDataString());
        assertNull(nextStarted());
        ShadowSettings.setCanDrawOverlays(true);
        xr.pause();
        shadowOf(xr.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        xr.resume();

        IntentForResult unityStart = nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), unityStart.intent.getComponent().getClassName());
        assertTrue(unityStart.intent.getBooleanExtra("multiResumeMode", false));
        assertEquals("params", unityStart.intent.getStringExtra("common_service_params"));
        assertEquals("forward.action",
                ((Intent) unityStart.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Display.DEFAULT_DISPLAY, launchDisplayId(unityStart));
        assertNull(nextStarted());

        ActivityController<UnityPlayerActivity> unity = launch(UnityPlayerActivity.class, unityStart);
        IntentForResult fakeStart = nextStarted();
        assertEquals(NRFakeActivity.class.getName(), fakeStart.intent.getComponent().getClassName());
        assertEquals(glasses, launchDisplayId(fakeStart));
        xr.pause().stop();
        assertTrue(xr.get().isFinishing());

        ActivityController<NRFakeActivity> fake = launch(NRFakeActivity.class, fakeStart);
        UnityPlayer player = unity.get().mUnityPlayer;
        assertTrue(player.isRunning());

        // Unity goes to the background on the phone: the player keeps running and is told so, the
        // mirror on the glasses shows it, and a floating control stands on the phone.
        unity.pause().stop();
        assertTrue(player.isRunning());
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertArrayEquals(new String[]{"NRNativeMediator", "SetMultiResumeBackground", "true"},
                sent.get(sent.size() - 1));
        ViewGroup mirror = fake.get().findViewById(android.R.id.content);
        assertSame(mirror, player.getParent().getParent());
        List<View> overlays = overlays();
        assertEquals(1, overlays.size());

        // The floating control brings Unity back; its player returns to it.
        overlays.get(0).performClick();
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().intent.getComponent().getClassName());
        unity.restart().resume();
        assertSame(unity.get().findViewById(android.R.id.content), player.getParent());
        assertTrue(overlays().isEmpty());
    }

    private int addGlassesDisplay() {
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI Screen");
        idle();
        return id;
    }

    // The overlay windows on the phone: the floating control.
    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult nextStarted() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    private static int launchDisplayId(IntentForResult started) {
        return ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> cls, IntentForResult started) {
        return Robolectric.buildActivity(cls, started.intent, started.options).setup();
    }
}
