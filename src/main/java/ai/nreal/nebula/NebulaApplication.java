/*
 * Runs application-wide setup when the app process starts. It covers split-module loading,
 * logging, analytics and push, toasts, WebView, features, the firmware cache and log caching.
 * Once-only work such as the start id, the app_start event and the firmware cache is limited to
 * the main process through ProcessUtil. Processes whose name has no colon also get the analytics
 * and log-dump ServiceConnections, which bindAnalyticsService and bindLogDumpService later pass to
 * bindService. Those connections publish the received binders through AnalyticsProxy and
 * LogDumpServiceProxyHelper, and a death recipient rebinds analytics after its binder dies.
 */
package ai.nreal.nebula;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.BPCommonParameterHelper;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.dump.service.IDumpInterface;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.firmwareDownloadManagerlib.sdk.FirmwareDownloadManager;
import ai.nreal.log.Log;
import ai.nreal.nebula.logCenter.LogCacheHelper;
import ai.nreal.nebula.logCenter.LogCenter;
import ai.nreal.nebula.util.ChannelUtil;
import ai.nreal.nebula.util.DebugSetting;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.ProcessUtil;
import ai.nreal.nebula.util.ToastUtil;
import ai.nreal.nebula.util.features.FeaturesManager;
import ai.nreal.nebula.util.notification.PushMessageHandler;
import ai.nreal.nebula.util.sp.SPUtils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.google.android.play.core.splitcompat.SplitCompat;

import io.flutter.app.FlutterApplication;

import java.util.List;

public class NebulaApplication extends FlutterApplication {

    private static final String TAG = NebulaApplication.class.getSimpleName();

    /**
     * Assigned near the start of onCreate, so getInstance returns null until onCreate has run.
     */
    private static NebulaApplication instance;

    private DebugSetting mDebugSetting;
    /**
     * Stays null in processes whose name contains a colon or cannot be found, because
     * initServiceConnection only builds it otherwise.
     */
    private ServiceConnection analyticsConnection;
    private ServiceConnection mDumpServiceConnection;
    /**
     * Shared by every analytics connection; it is linked to each new binder in onServiceConnected.
     */
    private IBinder.DeathRecipient mDeathRecipient;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext so the base context exists; it makes code and
        // resources from installed split modules usable in this process right away.
        SplitCompat.install(this);
    }

    public void onCreate() {
        super.onCreate();
        // Set before the remaining setup so code reached from the calls below can already use
        // getInstance.
        instance = this;
        GlassesInitSetting.getInstance().init(this);
        mDebugSetting = new DebugSetting(this);
        Log.init(this);

        if (ProcessUtil.isMainProcess()){
            BPCommonParameterHelper.get().setAppStartId();
        }
        appStart();
        AnalyticsPushInitializer.preInit(this, FlavorBuildUtil.analyticsAppKey(), FlavorBuildUtil.messageSecret(), ChannelUtil.getChannel(this), PushMessageHandler.class);
        initServiceConnection();

        ToastUtil.init(this);
        // Full analytics, cloud messaging and crash reporting start only when getAllowPPAndTos
        // returns true; preInit above runs in every case.
        if (mDebugSetting.getAllowPPAndTos()) {
            AnalyticsPushInitializer.initAnalytics(this, FlavorBuildUtil.analyticsAppKey(), FlavorBuildUtil.messageSecret(), ChannelUtil.getChannel(this), FlavorBuildUtil.isDebug());
            AnalyticsPushInitializer.initCloudMessage(this);
            AnalyticsPushInitializer.initCrashReporter(this, FlavorBuildUtil.crashAppId(),false);
        }
        initWebView();
        FeaturesManager.getInstance().init(this);
        initFwCache();
        Log.i(TAG, "NebulaApplication: onCreate");
        LogCacheHelper.getInstance().init(this);
    }

    private void initFwCache() {
        if (!ProcessUtil.isMainProcess()){
            return ;
        }
        FirmwareDownloadManager.getInstance().init(this);
    }

    private void initWebView() {
        String processName = Application.getProcessName();
        // Since Android 9 the same WebView data directory cannot be used by more than one process.
        // A ":space" process therefore gets a suffix, which must be set before any WebView is
        // created in that process.
        if (processName.contains(":space")) {
            WebView.setDataDirectorySuffix(processName);
            WebView.setWebContentsDebuggingEnabled(FlavorBuildUtil.isDebug());
        }
    }

    public static NebulaApplication getInstance() {
        return instance;
    }

    public void bindAnalyticsService() {

        Intent intent = new Intent(this, AnalyticsService.class);
        // Uses the connection from initServiceConnection, which is null when called from a process
        // whose name contains a colon.
        bindService(intent, analyticsConnection, BIND_AUTO_CREATE);
    }

    public void bindLogDumpService(){
        Intent intent = new Intent(this, LogDumpService.class);
        bindService(intent,mDumpServiceConnection,BIND_AUTO_CREATE);
    }


    private void initServiceConnection() {
        String processName = getMyProcessName();
        Log.d(TAG, "processName: " + processName);
        // getMyProcessName already returns null for names with a colon, so in practice this check
        // passes only for the main process name.
        if (!TextUtils.isEmpty(processName) && !processName.contains(":")) {
            Log.d(TAG, "startService: AnalyticsService");
            mDeathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.e(TAG, "binderDied ");
                    if (analyticsConnection != null) {
                        Intent intent = new Intent(NebulaApplication.this, AnalyticsService.class);
                        bindService(intent, analyticsConnection, BIND_AUTO_CREATE);
                    }
                }
            };
            analyticsConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected: name = " + name);
                    // Sets the proxy before the user property so that setUserProperty can reach
                    // the service.
                    AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(service));
                    AnalyticsProxy.setUserProperty("custom_channel", ChannelUtil.getChannel(NebulaApplication.this));
                    try {
                        // linkToDeath throws RemoteException if the service is already dead; in
                        // that case the error is only printed and no rebind is scheduled.
                        service.linkToDeath(mDeathRecipient, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected: name = " + name);
                    AnalyticsProxy.release();
                }
            };
            mDumpServiceConnection = new ServiceConnection(){
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected process myPid=" + Process.myPid());
                    LogDumpServiceProxyHelper.setProxy(IDumpInterface.Stub.asInterface(service));
                    // The log dump service can connect in any process that binds it, but LogCenter
                    // is started only in the main process.
                    if (ProcessUtil.isMainProcess()){
                        LogCenter.init(NebulaApplication.this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogDumpServiceProxyHelper.release();
                    Log.d(TAG, "onServiceDisconnected: name = " + name);
                }
            };
        }
    }

    /**
     * Looks up this pid among the running app processes. If the matching name contains a colon,
     * for example "pkg:space", the loop breaks and the method returns null. It also returns null
     * when the pid is not listed, so it only ever yields the main process name.
     */
    private String getMyProcessName() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
            if (processInfo.pid == myPid) {
                if (!processInfo.processName.contains(":")) {
                    return processInfo.processName;
                }
                break;
            }
        }
        return null;
    }



    private void appStart() {
        if (!ProcessUtil.isMainProcess()) {
            return;
        }
        // first start after install or update when the stored version differs
        int is_first_start;
        // If the stored value is missing and comes back null, equals returns false and the launch
        // counts as a first start.
        String app_version = SPUtils.getInstance().getString("sp_bpapp_version");
        // Example: the stored value is "1.2.0" and the build is "1.3.0", so the flag is 1 and
        // "1.3.0" is saved. On the next launch the versions match and the flag is 0.
        if (FlavorBuildUtil.versionName().equals(app_version)) {
            is_first_start = 0;
        } else {
            is_first_start = 1;
            SPUtils.getInstance().put("sp_bpapp_version", FlavorBuildUtil.versionName());
        }
        Bundle extras = new Bundle();
        // Both extras are sent as strings, so the flag and the millisecond timestamp are converted
        // with string concatenation.
        extras.putString("context_update_first_start", is_first_start + "");
        extras.putString("args_first_start_real_timestamp", System.currentTimeMillis() + "");
        AnalyticsProxy.logEvent("app_start", extras);
    }
}
