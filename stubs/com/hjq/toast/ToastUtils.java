// Stand-in for the toast library (not served here): shows a text as a toast on the main thread,
// replacing the one shown before; texts over 20 characters stay for the long duration.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.hjq.toast.config.IToast;

/**
 * Only the CharSequence form of show exists in this stub; the library also takes a string resource
 * id or any Object.
 */
public final class ToastUtils {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Application application;
    private static ToastStrategy strategy;
    private static int gravity = Gravity.BOTTOM;
    private static IToast current;

    private ToastUtils() {
    }

    public static void init(Application app, ToastStrategy toastStrategy) {
        application = app;
        strategy = toastStrategy;
    }

    public static void setGravity(int toastGravity) {
        gravity = toastGravity;
    }

    public static void show(CharSequence text) {
        if (strategy == null) {
            throw new IllegalStateException("ToastUtils.init has not been called");
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(() -> {
            if (current != null) {
                current.cancel();
            }
            current = strategy.createToast(application);
            current.setText(text);
            current.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            current.setGravity(gravity, 0, 0);
            current.show();
        });
    }

    public static void cancel() {
        runOnMain(() -> {
            if (current != null) {
                current.cancel();
                current = null;
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HANDLER.post(r);
        }
    }
}
