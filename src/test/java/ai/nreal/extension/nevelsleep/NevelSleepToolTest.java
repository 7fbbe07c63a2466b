/*
 * Checks that NevelSleepTool sets FLAG_KEEP_SCREEN_ON on an activity's window when asked to keep
 * the screen on, and clears it when asked to stop.
 */
package ai.nreal.extension.nevelsleep;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NevelSleepToolTest {
    @Test
    public void keepsTheScreenOnAndLetsItGo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NevelSleepTool.keepScreenLongLight(activity, true);
        // Masking leaves only the keep-on bit, so other window flags cannot affect the result.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NevelSleepTool.keepScreenLongLight(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
