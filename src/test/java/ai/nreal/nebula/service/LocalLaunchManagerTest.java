/*
 * Tests LocalLaunchManager against a fake launch service reached only through parcels.
 * installService installs a package with that service, adds a launchable activity to resolve, and
 * makes bindService return a binder that forwards transactions to FakeLaunchService. Through the
 * listener it captures, the fake plays the service's callbacks. A Recorder, registered both as the
 * manager's callback and in DisplayService.displayCallbackList, logs every event in order. Every
 * request and every injected event the manager makes is recorded on the fake and checked against
 * expected strings, display ids and event fields.
 */
package ai.nreal.nebula.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.display.DisplayService;
import ai.nreal.nebula.display.IDisplayCallback;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.HardwareBuffer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalLaunchManagerTest {
    /**
     * The package and service the manager binds to; installService registers both.
     */
    private static final String SERVICE_PACKAGE = "ai.nreal.nebula.launcher";
    /**
     * The app to launch, given the MAIN/LAUNCHER filter so that its package resolves to this
     * component.
     */
    private static final ComponentName APP = new ComponentName("com.example.app", "com.example.app.Main");

    /** The launch service of the other app. */
    static class FakeLaunchService extends ILaunchManager.Stub {
        /**
         * Set when the manager registers, and used by the test to send launch, frame and close
         * callbacks.
         */
        ILaunchListener listener;
        final List<String> calls = new ArrayList<>();
        final List<InputEvent> events = new ArrayList<>();
        /**
         * Holds the display id for each entry of events, at the same index.
         */
        final List<Integer> eventDisplays = new ArrayList<>();

        @Override public void registerLaunchListener(ILaunchListener l) { listener = l; }
        /**
         * Records the component in short form and the size, for example "request
         * com.example.app/.Main 1920x1080".
         */
        @Override public void request(ComponentName c, int w, int h, Surface s) { calls.add("request " + c.flattenToShortString() + " " + w + "x" + h); }
        @Override public void requestIntent(Intent i, int w, int h, Surface s) { calls.add("requestIntent"); }
        @Override public void requestLaunch(Intent i, int w, int h) { calls.add("requestLaunch"); }
        @Override public void requestCloseActivity(ComponentName c) { calls.add("close " + c.flattenToShortString()); }
        @Override public void turnOn(String p) { calls.add("on " + p); }
        @Override public void turnOff(String p) { calls.add("off " + p); }
        @Override public boolean injectEvent(InputEvent e, int displayId) {
            events.add(e);
            eventDisplays.add(displayId);
            return true;
        }
    }

    /**
     * Implements both the display callback and the launch callback, so one list shows the order of
     * events across both.
     */
    static class Recorder extends IDisplayCallback.Stub implements LaunchCallback {
        final List<String> seen = new ArrayList<>();
        @Override public void onAppLaunched(String p) { seen.add("appLaunched " + p); }
        @Override public void onAppLaunchFailed(String p) { seen.add("appLaunchFailed " + p); }
        @Override public void onAppClosed(String p) { seen.add("appClosed " + p); }
        @Override public void onDisplayAdded(int id) { seen.add("added " + id); }
        @Override public void onDisplayRemoved(int id) { seen.add("removed " + id); }
        @Override public void onDisplaySizeChanged(int id) { seen.add("size " + id); }
        @Override public void onDisplayUpdate(int id) { seen.add("update " + id); }
        @Override public void onActivityLaunched(ComponentName c, int id) { seen.add("service launched " + c.getPackageName() + " " + id); }
        @Override public void onActivityClosed(ComponentName c) { seen.add("service closed " + c.getPackageName()); }
    }

    private FakeLaunchService installService(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = SERVICE_PACKAGE;
        service.name = "ai.nreal.nebula.service.LaunchService";
        info.services = new ServiceInfo[]{service};
        // Installing the package is what makes isServiceInstalled true.
        shadowOf(pm).installPackage(info);

        shadowOf(pm).addActivityIfNotPresent(APP);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(APP, launcher);

        FakeLaunchService fake = new FakeLaunchService();
        // The service lives in another process: its binder is reached through parcels only.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // A plain Binder has no attached interface, so the manager gets a proxy and every
                // call is marshalled through parcels to the stub.
                return fake.onTransact(code, data, reply, flags);
            }
        };
        // Any bindService for this component receives the forwarding binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(SERVICE_PACKAGE, "ai.nreal.nebula.service.LaunchService"), remote);
        return fake;
    }

    @Test
    public void anAppLaunchedByTheServiceStreamsToTheCallbacksAndTakesInput() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeLaunchService service = installService(activity);
        LocalLaunchManager manager = new LocalLaunchManager(activity);
        Recorder recorder = new Recorder();
        manager.setCallback(recorder);
        DisplayService.displayCallbackList.register(recorder);
        // Runs the bind's connection callback, in which the manager registers its listener on the
        // fake.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isServiceInstalled());
        assertNotNull(service.listener);

        assertTrue(manager.requestLaunchApp("com.example.app", 1920, 1080));
        assertEquals("request com.example.app/.Main 1920x1080", service.calls.get(0));

        // Reports the app as launched on display 7 at 1920x1080; the manager then counts the
        // package as running.
        service.listener.onActivityLaunched(7, APP, 1920, 1080, true);
        assertTrue(manager.isRunning("com.example.app"));
        HardwareBuffer frame = HardwareBuffer.create(1920, 1080, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        service.listener.onImageUpdate(7, frame);
        manager.update();
        // update() consumes the frame sent by onImageUpdate and closes the hardware buffer.
        assertTrue(frame.isClosed());

        manager.touch(7, 10, 20, MotionEvent.ACTION_DOWN);
        manager.scroll(7, 0f, 5f);
        manager.pressBackButton(7);
        // The touch is the first injected event, with the given x of 10.
        MotionEvent touch = (MotionEvent) service.events.get(0);
        assertEquals(10f, touch.getX(), 0f);
        MotionEvent scroll = (MotionEvent) service.events.get(1);
        assertEquals(MotionEvent.ACTION_SCROLL, scroll.getAction());
        // The scroll is at x 960, half the 1920 width, with 5 on the vertical axis.
        assertEquals(960f, scroll.getX(), 0f);
        assertEquals(5f, scroll.getAxisValue(MotionEvent.AXIS_VSCROLL), 0f);
        // pressBackButton adds events at indices 2 through 5, the last of which is the back key,
        // for six events in all.
        KeyEvent back = (KeyEvent) service.events.get(5);
        assertEquals(KeyEvent.KEYCODE_BACK, back.getKeyCode());
        assertEquals(6, service.events.size());
        // Every injected event was sent to display 7.
        for (int displayId : service.eventDisplays) {
            assertEquals(7, displayId);
        }

        manager.turnOff("com.example.app");
        assertTrue(!manager.isRunning("com.example.app"));
        service.listener.onActivityClosed(7);

        // The display callbacks come before the launch callback for the same step, and the close
        // is reported as display removed, then service closed, then app closed.
        assertEquals(List.of("added 7", "service launched com.example.app 7", "update 7",
                "removed 7", "service closed com.example.app", "appClosed com.example.app"), recorder.seen);
        DisplayService.displayCallbackList.unregister(recorder);
        manager.stopService();
        manager.stopService();
        // The second stopService does not unbind again, so only one connection is recorded as
        // unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutTheServiceAndCallbackRequestsFailQuietly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalLaunchManager manager = new LocalLaunchManager(activity);
        // With nothing installed or bound and a null callback, the V2 launch returns false and
        // turnOff and turnOn return without throwing.
        assertFalse(manager.requestLaunchAppV2("com.example.app", 1920, 1080, null));
        manager.turnOff("com.example.app");
        manager.turnOn("com.example.app");
    }
}
