/*
 * Tests ApplicationManager's launch entry points against Robolectric's package and display
 * managers. setUp registers one launcher activity for com.example.game, and each test then calls
 * the manager and reads the starts that the shadow application recorded. Launches onto a display
 * are checked through the ActivityOptions bundle that comes with each start-for-result. The
 * foreground path is checked by polling, because its start is not yet recorded when the call
 * returns.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationManagerTest {
    /**
     * The only launchable activity the tests register; com.example.missing is never registered, so
     * it has no launch activity.
     */
    private static final ComponentName GAME = new ComponentName("com.example.game", "com.example.game.Main");
    private Application app;
    private ApplicationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registering the activity alone is not enough: the MAIN/LAUNCHER filter added next is
        // what lets a launcher query for the package match GAME.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(GAME);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(GAME, launcher);
        // Built after the package manager is set up, so every lookup the manager makes sees GAME.
        manager = new ApplicationManager(app);
    }

    @Test
    public void startsAppsOnTheGlassesDisplayWithTheirArgs() {
        // addDisplay returns the new display's id; the qualifier string only sets its size.
        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");

        manager.StartAppAtDisplay("com.example.game", glasses);
        // Each call pops the oldest recorded start together with its options bundle, so every
        // launch is consumed exactly once.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(GAME, started.intent.getComponent());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
        // The target display survives only inside the options Bundle, so it is read back through
        // ActivityOptions.fromBundle.
        assertEquals(glasses, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

        HashMap<String, String> args = new HashMap<>();
        args.put("level", "3");
        // An empty key is expected to be dropped while the other keys become string extras.
        args.put("", "skipped");
        manager.StartAppWithArgs("com.example.game", glasses, args);
        started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("3", started.intent.getStringExtra("level"));
        assertFalse(started.intent.hasExtra(""));
        assertEquals(glasses, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

        // A display that is not there launches nothing.
        manager.StartAppAtDisplay("com.example.game", 99);
        manager.StartAppWithArgs("com.example.game", 99, args);
        // Display 99 was never added, so null here means neither of the two calls recorded a
        // start.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void bringsAnAppToTheFrontAfterItReturnsAndForceKillEndsTheProcess() {
        manager.BringAppToForeground("com.example.game");
        // Nothing is recorded right after the call returns; the start shows up later, which is why
        // waitForStartedActivity polls.
        assertNull(shadowOf(app).peekNextStartedActivity());
        Intent started = waitForStartedActivity();
        assertEquals(GAME, started.getComponent());

        // No name: this app's own launch activity.
        manager.BringAppToForeground(null);
        assertEquals("ai.nreal.nebula.MainActivity", waitForStartedActivity().getComponent().getClassName());

        manager.ForceKill();
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appsWithoutALaunchActivityAreNotStarted() {
        // a package that is not installed is skipped by each entry point instead of throwing
        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        manager.StartAppAtDisplay("com.example.missing", glasses);
        manager.StartAppWithArgs("com.example.missing", glasses, new HashMap<>());
        manager.BringAppToForeground("com.example.missing");
        // One null check covers all three calls, because any start by any of them would be
        // recorded first.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Polls the recorded starts every 20 ms and returns the first one; on each empty poll it
     * asserts that SystemClock uptime is still under the deadline set 5000 ms ahead.
     */
    private Intent waitForStartedActivity() {
        long end = SystemClock.uptimeMillis() + 5000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue(SystemClock.uptimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of leaving the loop without an intent.
                throw new AssertionError(e);
            }
        }
        assertNotNull(started);
        return started;
    }
}
