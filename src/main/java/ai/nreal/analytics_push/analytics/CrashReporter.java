/*
 * Forwards crash-reporting calls to Firebase Crashlytics through one lazily created shared
 * instance; only setUserId and recordException pass anything on.
 */
package ai.nreal.analytics_push.analytics;

import ai.nreal.analytics_push.ICrashReporter;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter implements ICrashReporter {

    private static CrashReporter instance;

    /**
     * The lock is taken only while the instance is still null, and the second null check stops two
     * racing first callers from each creating one.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    private CrashReporter() {
    }

    @Override
    public void setUserId(Context context, String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    @Override
    public void recordException(String simpleName, String message, String stackTrace) {
        // A text stack trace cannot be turned back into frames, so it travels as the message of
        // the cause. For example, recordException("E", "boom", "at a.b()") records
        // Exception("boom") caused by Throwable("at a.b()").
        Exception t = new Exception(message, new Throwable(stackTrace));
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    @Override
    public void init(Context context, String channel, boolean isEnabled) {

    }

    @Override
    public void setAppChannel(Context context, String appChannel) {

    }

    @Override
    public void setAppVersion(Context context, String versionName) {

    }

    @Override
    public void setDeviceMode(Context context, String deviceMode) {

    }

}
