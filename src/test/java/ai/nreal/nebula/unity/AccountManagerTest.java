/*
 * Checks that AccountManager.toLogin starts an activity that resolves to
 * ai.nreal.nebula.MainActivity, and that it runs the given callback only after the host activity
 * is paused and resumed, not when the activity is launched.
 */
package ai.nreal.nebula.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {
    @Test
    public void toLoginOpensTheLoginScreenAndCallsBackOnReturn() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        AccountManager accounts = new AccountManager(activity);
        // A one-element array lets the lambda record that the callback ran, since a lambda cannot
        // assign a captured local variable.
        boolean[] back = {false};

        accounts.toLogin(() -> back[0] = true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ResolveInfo login = activity.getPackageManager().resolveActivity(started, 0);
        assertEquals("ai.nreal.nebula.MainActivity", login.activityInfo.name);
        assertFalse(back[0]);

        // Pausing and then resuming acts as the return from the login screen, and the callback is
        // expected to fire on this resume.
        controller.pause().resume();
        assertTrue(back[0]);
    }
}
