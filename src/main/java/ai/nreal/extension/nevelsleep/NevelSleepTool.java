/*
 * Turns the keep-screen-on window flag for an activity on (true) or off (false), so the display
 * stays lit while the activity's window is shown.
 */
package ai.nreal.extension.nevelsleep;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class NevelSleepTool {
    public static void keepScreenLongLight(Activity activity, boolean isOpen) {
        final Window window = activity.getWindow();
        // The flag change is posted to the UI thread, so callers may invoke this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {  // 保持唤醒
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {    // 取消唤醒
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
