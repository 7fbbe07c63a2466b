/*
 * Drives a whole XR session under Robolectric by launching each activity from the intent the
 * previous one started. NRXRActivity asks for the overlay permission and then starts
 * UnityPlayerActivity on the phone. Unity then starts NRFakeActivity on the glasses display as a
 * mirror that holds the Unity player. The tests play glasses displays coming, going and being
 * swapped, Unity going to the background, quitting and calling the session's static API. They read
 * the outcome from started intents, finishing flags, overlay windows and the messages the player
 * records. Shared state is the NRXRApp singleton, rebuilt before each test, and the main looper,
 * which the tests idle to deliver display events and timeouts.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
        // setUp sets this property for each test; clearing it lets other test classes build
        // activities the default way.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void sessionRunsUnityOnThePhoneAndItsMirrorOnTheGlasses() {
        int glasses = addGlassesDisplay();
        // The entry intent carries a trigger extra, a forwarded intent and service params; the
        // assertions on Unity's start show which of them get through.
        Intent forward = new Intent("forward.action");
        // As WaitDisplayActivity starts it.
        Intent entry = new Intent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                .putExtra("trigger", "trigger")
                .putExtra(Intent.EXTRA_INTENT, forward)
                .putExtra("common_service_params", "params");
        ActivityController<NRXRActivity> xr = Robolectric.buildActivity(NRXRActivity.class, entry).setup();

        // No overlay permission yet: it is asked for, and Unity waits.
        IntentForResult ask = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:" + app.getPackageName(), ask.intent.getDataString());
        assertNull(nextStarted());
        // Refused: asked again.
        xr.pause();
        shadowOf(xr.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        xr.resume();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().intent.getAction());
        assertNull(nextStarted());
        // The result stays RESULT_CANCELED, yet Unity now starts: what decides is whether overlays
        // can be drawn, not the result code.
        ShadowSettings.setCanDrawOverlays(true);
        xr.pause();
        shadowOf(xr.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        xr.resume();

        // Unity's start keeps the params and the forwarded intent, drops trigger, adds
        // multiResumeMode and has NEW_TASK as its only flag, so the entry's MULTIPLE_TASK is gone;
        // it opens on the phone's default display.
        IntentForResult unityStart = nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), unityStart.intent.getComponent().getClassName());
        assertTrue(unityStart.intent.getBooleanExtra("multiResumeMode", false));
        assertEquals("params", unityStart.intent.getStringExtra("common_service_params"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, unityStart.intent.getFlags());
        assertFalse(unityStart.intent.hasExtra("trigger"));
        assertEquals("forward.action",
                ((Intent) unityStart.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Display.DEFAULT_DISPLAY, launchDisplayId(unityStart));
        assertNull(nextStarted());

        // Once up, Unity starts the mirror on the glasses display added at the start, and the
        // entry activity finishes when it stops.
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
        // The last message sent to Unity tells it that it runs in the background under
        // multi-resume.
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertArrayEquals(new String[]{"NRNativeMediator", "SetMultiResumeBackground", "true"},
                sent.get(sent.size() - 1));
        ViewGroup mirror = fake.get().findViewById(android.R.id.content);
        // The player sits in a container inside the mirror's content view, so it has moved from
        // the phone to the glasses.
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

    @Test
    public void withoutGlassesDisplayInTheWaitUnityIsFinished() {
        Session session = startSession(false);
        assertNull(nextStarted());
        assertEquals(-1, NRXRApp.getNrealGlassesDisplayId());
        // Unity is finished after 5000 ms of main-looper time, not before: it still runs at 4900
        // ms, and 100 ms more ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(session.unity.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(session.unity.get().isFinishing());
    }

    @Test
    public void glassesDisplayAddedInTheWaitGetsTheMirror() {
        Session session = startSession(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A 1280x720 HDMI display is not glasses and starts nothing; the 1920x1080 one added after
        // it gets the mirror.
        ShadowDisplayManager.addDisplay("w1280dp-h720dp", "HDMI Screen");
        int glasses = addGlassesDisplay();
        IntentForResult fakeStart = nextStarted();
        assertEquals(NRFakeActivity.class.getName(), fakeStart.intent.getComponent().getClassName());
        assertEquals(glasses, launchDisplayId(fakeStart));
        // That makes 6000 ms in all, past the 5000 ms that ends Unity when no glasses come, yet
        // Unity is not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(session.unity.get().isFinishing());
    }

    @Test
    public void glassesDisplaySwapParksTheMirrorOnAVirtualDisplayAndBringsItBack() {
        Session session = startSession(true);
        // Records the listener's calls in order as strings, so the whole sequence can be compared
        // at the end.
        List<String> heard = new ArrayList<>();
        NRXRApp.setXRDisplayListener(new IXRDisplayListener() {
            @Override
            public void onXRDisplayAdded(int displayId, int width, int height) {
                heard.add("added " + displayId + " " + width + "x" + height);
            }

            @Override
            public void onXRDisplayRemoved(int displayId) {
                heard.add("removed " + displayId);
            }
        });
        // Unlike the unplug test, glasses stay on USB here (1155 with 22336, an Ella pair in
        // GlassesTypeUtil) and Unity announces the switch first; with both, losing the display
        // parks the mirror instead of ending the session.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                GlassesDetectionTest.usbDevice(1155, 22336), true);

        // Unity announces the switch, then the cable is swapped.
        NRXRApp.broadcastDynamicSwitchDP();
        ShadowDisplayManager.removeDisplay(session.glasses);
        idle();
        // The mirror restarts on a private virtual display. readyForDynamicSwitchDP turns true
        // only once that mirror is launched, and readyForRestartSession stays false until glasses
        // come back.
        IntentForResult parked = nextStarted();
        assertEquals(NRFakeActivity.class.getName(), parked.intent.getComponent().getClassName());
        Display virtual = displayManager.getDisplay(launchDisplayId(parked));
        assertTrue((virtual.getFlags() & Display.FLAG_PRIVATE) != 0);
        assertFalse(NRXRApp.readyForDynamicSwitchDP());
        launch(NRFakeActivity.class, parked);
        assertTrue(NRXRApp.readyForDynamicSwitchDP());
        assertFalse(NRXRApp.readyForRestartSession());

        // A new glasses display takes the mirror back and the virtual display is released; the
        // listener hears the old id removed and the new one added at 1920x1080.
        int glasses = addGlassesDisplay();
        IntentForResult back = nextStarted();
        assertEquals(glasses, launchDisplayId(back));
        assertNull(displayManager.getDisplay(virtual.getDisplayId()));
        launch(NRFakeActivity.class, back);
        assertTrue(NRXRApp.readyForRestartSession());
        assertEquals(Arrays.asList("removed " + session.glasses, "added " + glasses + " 1920x1080"), heard);
        assertFalse(NRXRApp.getInstance().isQuiting());
    }

    @Test
    public void glassesUnpluggedEndsTheSession() {
        Session session = startSession(true);
        // With no glasses on USB and no switch announced, losing the display finishes the mirror,
        // marks the app as quitting and starts nothing.
        ShadowDisplayManager.removeDisplay(session.glasses);
        idle();
        assertTrue(session.fake.get().isFinishing());
        assertTrue(NRXRApp.getInstance().isQuiting());
        assertNull(nextStarted());

        // Destroying the mirror finishes Unity, and destroying Unity then exits the process with
        // status 0, which exitStatus catches.
        session.fake.pause().stop().destroy();
        assertTrue(session.unity.get().isFinishing());
        assertEquals(0, exitStatus(() -> session.unity.pause().stop().destroy()));
    }

    @Test
    public void unityCallsOnTheSession() {
        Session session = startSession(true);
        assertEquals(session.glasses, NRXRApp.getNrealGlassesDisplayId());
        assertTrue(NRXRApp.isNrealDisplay(displayManager.getDisplay(session.glasses), false));
        assertFalse(NRXRApp.isNrealDisplay(displayManager.getDisplay(Display.DEFAULT_DISPLAY), false));
        // Brings Unity's task to the front; Robolectric's task manager keeps no record of it.
        NRXRApp.getInstance().onWindowFocusChangedForActivity(session.fake.get(), true);

        // moveToBackOnNR starts NRShadowActivity in a new task.
        NRXRApp.moveToBackOnNR();
        IntentForResult shadowStart = nextStarted();
        assertEquals(NRShadowActivity.class.getName(), shadowStart.intent.getComponent().getClassName());
        assertTrue((shadowStart.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<NRShadowActivity> shadow = launch(NRShadowActivity.class, shadowStart);

        // Unity quits: the mirror and the shadow go with their tasks.
        session.unity.pause().stop().destroy();
        assertTrue(session.fake.get().isFinishing());
        assertTrue(shadow.get().isFinishing());
    }

    @Test
    public void saveBitmapToFileWritesAPicture() {
        // The picture goes into the app's external Pictures folder; a name under a folder that
        // does not exist there fails and returns false.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(NRXRApp.saveBitmapToFile(app, bitmap, "shot.png"));
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.png");
        assertTrue(file.length() > 0);
        assertFalse(NRXRApp.saveBitmapToFile(app, bitmap, "missing/shot.png"));
    }

    @Test
    public void unityOutsideMultiResumePausesItsPlayer() {
        ActivityController<UnityPlayerActivity> unity =
                Robolectric.buildActivity(UnityPlayerActivity.class, new Intent()).setup();
        UnityPlayer player = unity.get().mUnityPlayer;
        int sent = UnityPlayer.getSentMessages().size();
        assertTrue(player.isRunning());
        unity.pause();
        assertFalse(player.isRunning());
        assertEquals(sent, UnityPlayer.getSentMessages().size());
    }

    /**
     * What startSession leaves behind: the glasses display id, which stays 0 when none was added,
     * the Unity controller and, with glasses, the mirror's controller.
     */
    private static class Session {
        int glasses;
        ActivityController<UnityPlayerActivity> unity;
        ActivityController<NRFakeActivity> fake;
    }

    // The overlay permission granted, NRXRActivity starts Unity; its mirror goes to the glasses
    // display when there is one.
    private Session startSession(boolean withGlasses) {
        Session session = new Session();
        if (withGlasses) {
            session.glasses = addGlassesDisplay();
        }
        ShadowSettings.setCanDrawOverlays(true);
        // NRXRActivity is only set up; the Unity start it records is then launched, and with
        // glasses so is the mirror start that Unity records.
        Robolectric.buildActivity(NRXRActivity.class).setup();
        session.unity = launch(UnityPlayerActivity.class, nextStarted());
        if (withGlasses) {
            session.fake = launch(NRFakeActivity.class, nextStarted());
        }
        return session;
    }

    // The session ends with System.exit: here the exit is refused and its status read.
    private static int exitStatus(Runnable run) {
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // checkPermission allows everything, so only the exit is refused; the status stays -1 when
        // run never calls for an exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("exit " + exitStatus);
            }
        });
        try {
            run.run();
        } catch (RuntimeException refused) {
            // the exit, refused
        } finally {
            // The previous security manager is put back even when run throws something other than
            // a RuntimeException.
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /**
     * Idles the main looper so that display listeners on the main thread have heard of the new
     * display before the caller goes on.
     */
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
            // Only TYPE_APPLICATION_OVERLAY windows count, which leaves out the activities' own
            // windows.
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

    /**
     * Takes the oldest start not yet read, or null when none is left, so each call consumes one.
     */
    private IntentForResult nextStarted() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    /**
     * -1 when the start carried no options and so chose no display; otherwise the display id those
     * options name.
     */
    private static int launchDisplayId(IntentForResult started) {
        return started.options == null ? -1 : ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> cls, IntentForResult started) {
        // Built from the recorded intent and options, so the activity gets the launch display that
        // its starter chose.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started.intent, started.options).create();
        int displayId = launchDisplayId(started);
        if (displayId > 0) {
            // The system gives an activity the bounds of its display; Robolectric, the phone's.
            Point size = new Point();
            displayManager.getDisplay(displayId).getRealSize(size);
            controller.get().getResources().getConfiguration().windowConfiguration.setMaxBounds(0, 0, size.x, size.y);
        }
        // The rest of the lifecycle runs after the bounds are set, so starting and resuming see
        // the glasses display's size.
        return controller.start().postCreate(null).resume().visible();
    }
}
