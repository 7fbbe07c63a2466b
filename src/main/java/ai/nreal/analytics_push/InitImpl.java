/*
 * Firebase implementation of IInit: preInit starts FirebaseApp, initAnalytics configures Firebase
 * Analytics, and initCloudMessage fetches and logs the messaging token. Each of the three acts
 * only when isMainProcess finds the current pid registered under the package's own process name.
 * The tag, alias and crash-reporter methods are empty.
 */
package ai.nreal.analytics_push;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * 第三方统计初始化工具类：初始化 Firebase 统计与消息
 */
public class InitImpl implements IInit {

    private static final String TAG = "InitImpl";

    /**
     * Static, so the instance set by initAnalytics is shared by every InitImpl object.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void preInit(Context context, String userId, String appId, String channelName) {
        Log.d(TAG, "preInit");
        if (isMainProcess(context)) {
            FirebaseApp.initializeApp(context);
        }
    }

    @Override
    public void initAnalytics(Context context, String userId, String appId, String channelName, boolean isDebug) {
        Log.d(TAG, "initAnalytics");
        if (isMainProcess(context)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // The value is in milliseconds: 3,600,000 ms is one hour of inactivity before a new
            // session starts.
            mFirebaseAnalytics.setSessionTimeoutDuration(3600000L);
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Records the device's ANDROID_ID as an analytics user property.
            mFirebaseAnalytics.setUserProperty("android_id", androidId);
        }
    }

    @Override
    public void initCloudMessage(Context context) {
        Log.d(TAG, "initCloudMessage");

        if (isMainProcess(context)) {

            // getToken is asynchronous: the listener runs later, and a failure is only logged.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.i(TAG, "FirebaseMessaging token: " + token);
                    });
        }
    }

    @Override
    public void addPushTag(Context context, String tag) {
    }

    @Override
    public void removePushTag(Context context, String tag) {
    }

    @Override
    public void setAlias(Context context, String userId, String alias) {
    }

    @Override
    public void removeAlias(Context context, String userId, String alias) {
    }

    @Override
    public void initCrashReporter(Context context, String analyticAppId, boolean inDebug) {

    }

    /**
     * 判断启动的是否为主进程
     */
    private boolean isMainProcess(Context context) {
        if (context == null) {
            // A null context counts as the main process, so setup still runs.
            return true;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // Both the package name, which is the default process name, and this pid must match, so a
        // process named package:suffix fails the check.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (context.getPackageName().equals(appProcess.processName) && pid == appProcess.pid) {
                return true;
            }
        }
        return false;
    }


}
