/*
 * Tests how LaunchSpaceAcrivity starts in its own process and hosts a UnityPlayer. setUp makes
 * each of its three services bind to a forwarding binder, so calls travel through parcels.
 * tearDown releases the analytics and log-dump proxies the activity sets. With a trigger the
 * activity binds, runs the player, relays keyboard state, sends back to home and stops on pause.
 * With no trigger, or a launch from recents, it finishes toward MainActivity. When only its own
 * process is listed it finishes and kills that process without binding.
 */
package ai.nreal.nebula.space;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.nebula.service.InputDetectService;
import ai.nreal.nebula.service.InputDetectServiceTest;
import ai.nreal.nebula.service.InputStateListener;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = InputDetectServiceTest.AcceptingTextShadow.class)
public class LaunchSpaceAcrivityTest {
    private Application app;

    /** The activity runs in :space, its services in other processes: each bind hands it a remote binder. */
    @Before
    public void setUp() {
        // Each service is built once here; later binds get a binder forwarding to it.
        app = RuntimeEnvironment.getApplication();
        bindRemote(InputDetectService.class);
        bindRemote(AnalyticsService.class);
        bindRemote(LogDumpService.class);
    }

    @After
    public void tearDown() {
        // The proxies are static, so they are released to keep one test's binding out of the next.
        AnalyticsProxy.release();
        LogDumpServiceProxyHelper.release();
    }

    @Test
    public void withATriggerItHostsUnityWithItsServices() {
        // A trigger extra, with multiResumeMode false, is what lets the activity host Unity.
        Intent intent = space().putExtra("trigger", "trigger").putExtra("multiResumeMode", false);
        ActivityController<LaunchSpaceAcrivity> controller = Robolectric.buildActivity(LaunchSpaceAcrivity.class, intent).setup();
        LaunchSpaceAcrivity activity = controller.get();
        idle();
        UnityPlayer player = activity.mUnityPlayer;
        assertTrue(player.isRunning());
        // One connection each for the input, analytics and log-dump services.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());

        // The log dump proxy is set: an option written through it reads back.
        LogDumpServiceProxyHelper.LogWriteOption("mode", "space_test", "3d");
        // A value written through the proxy reads back, which shows the log-dump binding is live.
        assertEquals("3d", LogDumpServiceProxyHelper.LogReadOption("mode", "space_test", "none"));

        List<String> calls = new ArrayList<>();
        activity.setInputStateListener(new InputStateListener() {
            @Override
            public void onInputKeyboardShow() {
                calls.add("show");
            }

            @Override
            public void onInputKeyboardHide() {
                calls.add("hide");
            }
        });
        EditText text = new EditText(activity);
        player.addView(text);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(text, 0);
        idle();
        assertEquals(List.of("show"), calls);
        assertTrue(activity.isInputActive());

        // Back goes home; the key still reaches Unity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Back starts the home intent and also passes the key event on to the player.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(player.getInjectedEvents().contains(back));

        controller.pause();
        List<String[]> sent = UnityPlayer.getSentMessages();
        // On pause the last message to Unity sets SetMultiResumeBackground to "true", and the
        // player stops.
        assertArrayEquals(new String[]{"NRNativeMediator", "SetMultiResumeBackground", "true"}, sent.get(sent.size() - 1));
        assertFalse(player.isRunning());
        // Destroyed: the player is gone and Unity's listener is no longer told.
        controller.stop().destroy();
        // Destroying the activity removes the player's child views.
        assertEquals(0, player.getChildCount());
        ((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(null, 0);
        idle();
        assertEquals(List.of("show"), calls);
    }

    @Test
    public void withoutTriggerOrFromRecentsItGoesBackToTheLauncher() {
        // No trigger: back to the launcher, after the binds.
        LaunchSpaceAcrivity noTrigger = Robolectric.buildActivity(LaunchSpaceAcrivity.class, space()).setup().get();
        assertLeftForTheLauncher(noTrigger);
        // The activity without a trigger still binds all three services before it leaves.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());

        // From the recents list: back to the launcher before any bind.
        Intent recent = space().putExtra("trigger", "trigger").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertLeftForTheLauncher(Robolectric.buildActivity(LaunchSpaceAcrivity.class, recent).setup().get());
        // The count stays at three because a launch from recents leaves before binding anything.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Robolectric lists the app's main process for each ActivityManager made; here it is gone. */
    @Implements(ActivityManager.class)
    public static class MainProcessGoneShadow extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
            // Lists only the ":space" process with the test's own pid, so no main process is
            // found.
            String space = RuntimeEnvironment.getApplication().getPackageName() + ":space";
            return List.of(new ActivityManager.RunningAppProcessInfo(space, Process.myPid(), null));
        }
    }

    @Test
    @Config(shadows = MainProcessGoneShadow.class)
    public void withoutTheMainProcessItEndsItsOwn() {
        LaunchSpaceAcrivity alone = Robolectric.buildActivity(LaunchSpaceAcrivity.class, space().putExtra("trigger", "trigger")).setup().get();
        // Without the main process the activity finishes and kills its own pid.
        assertTrue(alone.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The check runs before any bind, so no connection is recorded.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Finishing, with no player made, and the next started activity must be MainActivity.
     */
    private void assertLeftForTheLauncher(LaunchSpaceAcrivity activity) {
        assertTrue(activity.isFinishing());
        assertNull(activity.mUnityPlayer);
        assertEquals("ai.nreal.nebula.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent space() {
        return new Intent(app, LaunchSpaceAcrivity.class);
    }

    private void bindRemote(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        // The service is created and bound locally, and its binder is what the forwarding binder
        // calls.
        IBinder local = Robolectric.buildService(type, intent).create().get().onBind(intent);
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // transact marshals each call through parcels into the local binder, as a call
                // from another process would be.
                return local.transact(code, data, reply, flags);
            }
        };
        // Binds made with an intent for this component get the forwarding binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), remote);
    }

    private static void idle() {
        // Half a second lets bind callbacks and input checks posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
