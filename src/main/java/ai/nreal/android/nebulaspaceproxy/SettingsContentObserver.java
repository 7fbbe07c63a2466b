/*
 * Content observer that, on each change notification, hops to the owning activity's UI thread and
 * calls the current SettingsChangeListener if one is set. The listener field is guarded by a lock
 * because it can be set from one thread and read from another.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Handler;

import java.util.Optional;

public class SettingsContentObserver extends ContentObserver {
    private final Object mLock = new Object();
    private Activity mActivity;
    private SettingsChangeListener mSettingsChangeListener;

    public SettingsContentObserver(Activity activity, Handler handler) {
        super(handler);
        mActivity = activity;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The listener is read when the posted task runs, so one cleared in the meantime is not
        // called.
        mActivity.runOnUiThread(() -> getSettingsChangeListener()
                .ifPresent(listener -> listener.onChange()));
    }

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        synchronized (mLock) {
            mSettingsChangeListener = listener;
        }
    }

    private Optional<SettingsChangeListener> getSettingsChangeListener() {
        synchronized (mLock) {
            if (mSettingsChangeListener == null) {
                return Optional.empty();
            }

            return Optional.of(mSettingsChangeListener);
        }
    }
}
