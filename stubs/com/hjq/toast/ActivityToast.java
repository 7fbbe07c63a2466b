// Stand-in for the toast library (not served here): a toast in the app's window, shown for its own
// short or long duration (ms), after which it is cancelled.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.hjq.toast.config.IToast;

/**
 * This stub wraps a platform Toast made on the Application, not a view in an activity's window,
 * and a main-thread Handler cancels it after shortDuration or longDuration.
 */
public class ActivityToast implements IToast {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Toast toast;
    private final Runnable hide = this::cancel;
    private int duration = Toast.LENGTH_SHORT;
    private int shortDuration = 2000;
    private int longDuration = 3500;

    public ActivityToast(Application application) {
        toast = Toast.makeText(application, "", Toast.LENGTH_SHORT);
    }

    public void setShortDuration(int shortDuration) {
        this.shortDuration = shortDuration;
    }

    public void setLongDuration(int longDuration) {
        this.longDuration = longDuration;
    }

    @Override
    public void setText(CharSequence text) {
        toast.setText(text);
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void show() {
        toast.setDuration(duration);
        toast.show();
        HANDLER.removeCallbacks(hide);
        HANDLER.postDelayed(hide, duration == Toast.LENGTH_LONG ? longDuration : shortDuration);
    }

    @Override
    public void cancel() {
        HANDLER.removeCallbacks(hide);
        toast.cancel();
    }
}
