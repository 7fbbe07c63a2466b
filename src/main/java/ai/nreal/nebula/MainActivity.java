/*
 * Hosts the app's Flutter UI and bridges it to the glasses SDK, analytics and Android lifecycle
 * events. Native libraries load once when the class loads, and the base context is rebuilt with
 * the language configuration before anything else runs. During super.onCreate, FlutterActivity
 * calls configureFlutterEngine, which registers every plugin and keeps references to the SDK,
 * permission, cloud storage and action plugins. onCreate then records launch analytics and may
 * hand off to the NIO mode screen and stop early. Otherwise it broadcasts a start action and
 * defers analytics, push and crash reporting until the user accepts the policies. start_glasses
 * starts the SDK with a callback that turns connection, permission and OTA events into action
 * strings sent through SdkPlugin.
 */
package ai.nreal.nebula;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.BPCommonParameterHelper;
import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.log.Log;
import ai.nreal.nebula.activity.PlaceholderActivity;
import ai.nreal.nebula.activity.StartMRAppActivity;
import ai.nreal.nebula.flutterPlugin.ActivityActionPlugin;
import ai.nreal.nebula.flutterPlugin.ActivityLifecyclePlugin;
import ai.nreal.nebula.flutterPlugin.AnalyticsUtil;
import ai.nreal.nebula.flutterPlugin.CloudStoragePlugin;
import ai.nreal.nebula.flutterPlugin.CrashReportPlugin;
import ai.nreal.nebula.flutterPlugin.FlavorPlatformPlugin;
import ai.nreal.nebula.flutterPlugin.FlutterConfig;
import ai.nreal.nebula.flutterPlugin.HelpUtilsPlugin;
import ai.nreal.nebula.flutterPlugin.LocationManagerPlugin;
import ai.nreal.nebula.flutterPlugin.PackageManagerPlugin;
import ai.nreal.nebula.flutterPlugin.RequestPermissionPlugin;
import ai.nreal.nebula.flutterPlugin.SdkPlugin;
import ai.nreal.nebula.flutterPlugin.SwitchModePlugin;
import ai.nreal.nebula.flutterPlugin.content_provider_plugin.ContentProviderPlugin;
import ai.nreal.nebula.logCenter.LogCacheHelper;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.callback.GlassesCallback;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.sdk.config.GlassesErrorCode;
import ai.nreal.nebula.update.GooglePlayDownloadPlugin;
import ai.nreal.nebula.update.OneStoreProxy;
import ai.nreal.nebula.user.Auth0AccountPlugin;
import ai.nreal.nebula.user.AuthingAccountPlugin;
import ai.nreal.nebula.util.ChannelUtil;
import ai.nreal.nebula.util.DbHelpUtil;
import ai.nreal.nebula.util.DebugSetting;
import ai.nreal.nebula.util.FileUtils;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.LanguageUtil;
import ai.nreal.nebula.util.NotificationUtil;
import ai.nreal.nebula.util.helper.DisplayHelper;
import ai.nreal.platform.PlatformManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.beltetec.nebula.controlmanager.GlassesManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends FlutterActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Broadcast action sent in onCreate on every launch that is not redirected to NIO mode.
     */
    public static final String NEBULA_START = "ai.nreal.nebula.attached";
    /**
     * This and the following ACTION_ strings are the event names passed to
     * SdkPlugin.onGlassesEvent, so the Flutter side must match them exactly.
     */
    public static final String ACTION_DEVICE_USB_PLUG_IN = "device_usb_plug_in";
    public static final String ACTION_DEVICE_CONNECTED = "device_connected";
    public static final String ACTION_DEVICE_DISCONNECTED = "device_disconnected";
    public static final String ACTION_DEVICE_IDENTIFIED = "device_Identified";
    public static final String ACTION_DEVICE_IDENTIFIED_FINISH = "device_Identified_finish";
    public static final String ACTION_DEVICE_OTA = "device_ota";
    public static final String ACTION_DEVICE_OTA_FINISHED = "device_ota_finished";
    public static final String ACTION_DEVICE_NEED_OTA = "device_need_ota";
    public static final String ACTION_DEVICE_FAIL = "device_fail";
    public static final String ACTION_DEVICE_PRE_ON_CONNECT = "action_device_pre_on_connect";
    private DebugSetting mDebugSetting;
    /**
     * Counts onPermission callbacks since the last disconnect; only the call that finds it at 0
     * emits ACTION_DEVICE_IDENTIFIED, and onDisconnect resets it.
     */
    private int mUsbPermissionCount = 0;
    /**
     * Set in configureFlutterEngine; SDK callbacks check it for null before sending events through
     * it.
     */
    private SdkPlugin mSdkPlugin;
    private RequestPermissionPlugin mPermissionPlugin;
    private CloudStoragePlugin mCloudStoragePlugin;
    private ActivityActionPlugin mActionPlugin;

    static {
        // Runs once per process when the class is first loaded, before any instance exists; if
        // either native library is missing, loadLibrary throws and the class cannot load.
        Log.i(TAG,
            "first loadLibrary libnr_libusb.so ota-lib.so \n" + "appVersionName = " + FlavorBuildUtil.versionName() + ", appVersionCode = " + FlavorBuildUtil.versionCode() + ", build_DEBUG = " + FlavorBuildUtil.isDebug() + ", appBuildTime = " + FlavorBuildUtil.appBuildTime());
        System.loadLibrary("nr_libusb");
        System.loadLibrary("ota-lib");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The language configuration has to be applied to the context passed to
        // super.attachBaseContext, otherwise resources would resolve in the system language.
        Context context = base.createConfigurationContext(LanguageUtil.updateLanguage(base));
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both services are bound before super.onCreate, which creates the Flutter engine and runs
        // configureFlutterEngine.
        NebulaApplication.getInstance().bindAnalyticsService();
        NebulaApplication.getInstance().bindLogDumpService();
        super.onCreate(savedInstanceState);

        // Records an analytics event when the activity was launched by tapping a push
        // notification.
        checkIfNotificationClick(getIntent());
        BPCommonParameterHelper.get().setAppStartType(getIntent());

        long app_version_code = FileUtils.getAppVersionCode(this);
        String app_version_name = FileUtils.getAppVersionName(this);
        Log.i(TAG, "TIME DEBUG：onCreate: appVersionName = " + app_version_name + ", appVersionCode = " + app_version_code + ", build_DEBUG = " + FlavorBuildUtil.isDebug());
        // Must exist before isNioMode, which reads and writes the saved mode through it.
        mDebugSetting = new DebugSetting(this);

        // When redirected, onCreate stops here: no start broadcast, no consent listener and no
        // launch analytics, although the plugins are already registered by super.onCreate.
        if (isNioMode(getIntent())) return;

        sendBroadcast(new Intent(NEBULA_START));

        // Analytics, cloud messaging and crash reporting start only in allowPpAndTos, after the
        // user allows the policies; onClickAgree does nothing.
        FlavorPlatformPlugin.getInstance().setOnClickAgreeListener(new FlavorPlatformPlugin.OnClickAgreeListener() {
            @Override
            public void onClickAgree() {
            }

            @Override
            public void allowPpAndTos() {
                AnalyticsPushInitializer.initAnalytics(MainActivity.this, FlavorBuildUtil.analyticsAppKey(), FlavorBuildUtil.messageSecret(), ChannelUtil.getChannel(getApplicationContext()), FlavorBuildUtil.isDebug());
                AnalyticsPushInitializer.initCloudMessage(MainActivity.this);
                AnalyticsPushInitializer.initCrashReporter(MainActivity.this, FlavorBuildUtil.crashAppId(), false);
                getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
            }
        });

        GlassSdkManager.getInstance().setShowHomePage(false);
        setGeneralAnalyticsProperty();
        AnalyticsUtil.getInstance().applicationStart(getIntent());
    }

    /**
     * Returns true only when it has sent the user to the NIO screen. A USB attach launch is never
     * redirected. A launch carrying the switch extra saves Nreal mode and stays here. Otherwise
     * the saved mode decides: for example, no extra and a saved NIO mode calls goToNioModel and
     * returns true.
     */
    private boolean isNioMode(Intent originIntent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(originIntent.getAction())) {
            Log.d(TAG, "onCreate: usb attached not skip nio mode。");
            return false;
        }

        // -1 is the value used when the extra is absent, so any other value, including 0, counts
        // as an explicit switch.
        int nioNrealSwitch = originIntent.getIntExtra("flutter.NIO_NREAL_SWITCH", -1);
        Log.d(TAG, "onCreate: nioNrealSwitch " + nioNrealSwitch);

        if (nioNrealSwitch != -1) {
            mDebugSetting.saveNrealMode();
            return false;
        }

        if (mDebugSetting.isNioMode()) {
            HelpUtilsPlugin.goToNioModel(MainActivity.this);
            return true;
        }
        return false;
    }

    /**
     * Forwards the intent to the action plugin before setIntent replaces the stored one, so later
     * getIntent calls see the new intent. A USB attach intent also raises the plug-in event.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relies on configureFlutterEngine having created mActionPlugin, which happens during
        // super.onCreate.
        mActionPlugin.onNewIntent(intent);
        setIntent(intent);
        checkIfNotificationClick(intent);
        GlassesManager.getInstance().sendOnNewIntent(intent);
        Log.d(TAG, "onNewIntent: action = " + intent.getAction());
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            mSdkPlugin.onGlassesEvent(ACTION_DEVICE_USB_PLUG_IN, null);
        }
    }

    /**
     * Generated plugins are registered first, then the app's own. SdkPlugin receives the launch
     * intent's action and ActivityActionPlugin the launch intent itself; both are stored for later
     * use by the callbacks and onNewIntent.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        mSdkPlugin = new SdkPlugin(getIntent().getAction());
        flutterEngine.getPlugins().add(mSdkPlugin);
        flutterEngine.getPlugins().add(new ContentProviderPlugin());
        flutterEngine.getPlugins().add(FlavorPlatformPlugin.getInstance());
        flutterEngine.getPlugins().add(new Auth0AccountPlugin(this));
        flutterEngine.getPlugins().add(new AuthingAccountPlugin(this));
        flutterEngine.getPlugins().add(new PackageManagerPlugin());
        flutterEngine.getPlugins().add(new OneStoreProxy());
        flutterEngine.getPlugins().add(new GooglePlayDownloadPlugin());
        flutterEngine.getPlugins().add(new LocationManagerPlugin());
        flutterEngine.getPlugins().add(AnalyticsUtil.getInstance());
        flutterEngine.getPlugins().add(new SwitchModePlugin());
        flutterEngine.getPlugins().add(new HelpUtilsPlugin(this));
        mPermissionPlugin = new RequestPermissionPlugin(this);
        flutterEngine.getPlugins().add(mPermissionPlugin);
        mCloudStoragePlugin = new CloudStoragePlugin();
        flutterEngine.getPlugins().add(mCloudStoragePlugin);

        mActionPlugin = new ActivityActionPlugin(getIntent());
        flutterEngine.getPlugins().add(mActionPlugin);
        flutterEngine.getPlugins().add(new ActivityLifecyclePlugin(this));
        flutterEngine.getPlugins().add(new CrashReportPlugin());
        flutterEngine.getPlugins().add(new FlutterConfig());
    }

    /**
     * Results are passed on to the permission plugin; the null check covers a result arriving
     * before the engine has been configured.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "onRequestPermissionsResult:  requestCode= " + requestCode + "permissions = " + Arrays.toString(permissions) + " grantResults = " + Arrays.toString(grantResults));
        if (mPermissionPlugin != null) {
            mPermissionPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

        // 多分屏模式下眼镜在线，自动跳转到到眼镜模式
        if (DisplayHelper.is3DScreen(this) && FlavorBuildUtil.isMultiResumeMode()) {
            Intent intent = new Intent();
            intent.putExtra("openMainActivity", false);
            PlaceholderActivity.tryShowInGlasses(MainActivity.this, intent);
        } else {
            GlassSdkManager.getInstance().setActivityResumed(true);
        }
        // Any open MR app launcher activity is closed whenever this activity resumes.
        StartMRAppActivity.finishMRAppActivity();

        // Paired with mainActivityLifecycle(false) in onStop.
        GlassSdkManager.getInstance().mainActivityLifecycle(true);
        AnalyticsUtil.getInstance().applicationResume();
        // The screen stays on only while this activity is resumed; onPause clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogCacheHelper.getInstance().checkFileSize();
        AnalyticsProxy.logEvent("app_on_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause start_glasses GlassesControlPause");
        GlassSdkManager.getInstance().setActivityResumed(false);
        AnalyticsUtil.getInstance().applicationPause();
        AnalyticsProxy.logEvent("app_on_pause");
        // Flushes buffered log output each time the activity pauses.
        Log.appenderFlush(false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the lifecycle state opened in onResume.
        GlassSdkManager.getInstance().mainActivityLifecycle(false);
        AnalyticsProxy.logEvent("app_on_stop");
        Log.d(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy:");
        super.onDestroy();
        AnalyticsUtil.getInstance().applicationQuit(null);
        // Unregisters the switch callback that start_glasses passes to the SDK.
        GlassSdkManager.getInstance().removeGlassesError(mGlassesSwitchCallback);
    }

    /**
     * Starts glasses handling once permissions are granted. Removing mGlassesSwitchCallback first,
     * then passing the same object to initGlasses, leaves a single registration when this method
     * runs more than once.
     */
    public void start_glasses() {
        Log.d(TAG, "start_glasses: 权限都已经全部申请");
        FileUtils.checkObbPath(MainActivity.this);
        GlassSdkManager.getInstance().removeGlassesError(mGlassesSwitchCallback);
        GlassSdkManager.getInstance().initGlasses(MainActivity.this, new GlassesCallback() {
            @Override
            public void onPermission(String utsName, boolean hasPermission) {
                Log.d(TAG, "get permission " + utsName + " ,needPermission= " + hasPermission);
                if (!hasPermission) {
                    mPermissionPlugin.showUsbDecline();
                }
                if (!GlassSdkManager.getInstance().is3DMode()) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
                // Example: first callback with count 0 sends ACTION_DEVICE_IDENTIFIED and sets
                // count 1; a second callback only raises it to 2; onDisconnect sets it back to 0.
                if (mUsbPermissionCount == 0 && (mSdkPlugin != null)) mSdkPlugin.onGlassesEvent(ACTION_DEVICE_IDENTIFIED, null);
                mUsbPermissionCount++;
            }

            @Override
            public void onPermissionOver() {
                // Tells Flutter that the permission and identification stage is over.
                if (mSdkPlugin != null) mSdkPlugin.onGlassesEvent(ACTION_DEVICE_IDENTIFIED_FINISH, null);
            }

            @Override
            public void onOtaProgress(String type, int otaProgress) {
                // Single-entry map from type to progress. For example, type "X" at 40 is sent as
                // {X: 40}.
                HashMap progress = new HashMap();
                progress.put(type, otaProgress);
                // No event is sent if SdkPlugin is not yet set, so progress updates before engine
                // setup are lost.
                if (mSdkPlugin != null) mSdkPlugin.onGlassesEvent(ACTION_DEVICE_OTA, progress);
            }

            @Override
            public void onNeedOta(int ota_type, int have_new_version) {
                Log.d(TAG, "NeedOta type " + ota_type + " need " + have_new_version);
                // Only have_new_version == 1 reports an update; the OTA type is sent as the
                // payload, and any other value is only logged.
                if (have_new_version == 1) {
                    if (mSdkPlugin != null) mSdkPlugin.onGlassesEvent(ACTION_DEVICE_NEED_OTA, ota_type);
                }
            }

            @Override
            public void onDisconnect() {
                Log.d("GlassSdkManager", "onDisconnect: callback in MainActivity.");
                // Clears the glass type used in common analytics parameters and resets the
                // permission counter, so the next connection reports identification again.
                BPCommonParameterHelper.get().setGlassType(0);
                mUsbPermissionCount = 0;
                if (mSdkPlugin != null) {
                    mSdkPlugin.onGlassesEvent(ACTION_DEVICE_DISCONNECTED, null);
                }
            }

            @Override
            public void onDeviceFailure(int stateCode) {
                if (mSdkPlugin != null) {
                    // The SDK state code is passed to Flutter unchanged as the event payload.
                    mSdkPlugin.onGlassesEvent(ACTION_DEVICE_FAIL, stateCode);
                }
            }

            @Override
            public void onOtaFinish() {
                if (mSdkPlugin != null) {
                    // An empty string is used as the payload instead of null.
                    mSdkPlugin.onGlassesEvent(ACTION_DEVICE_OTA_FINISHED, "");
                }
            }

            @Override
            public void onGlassesConnected() {
                // Steps after connection: set glasses analytics properties, send hardware stats,
                // push stored settings to the glasses, notify Flutter, then register the glasses
                // with PlatformManager using the SDK's customer and box identifiers.
                setGlassesAnalyticsProperty();

                sendHWStatisticsData();

                syncGlassesSettings();

                notifyConnection();
                PlatformManager.glassesPlugin(NebulaApplication.getInstance(), GlassSdkManager.getInstance().getCustomerID(), GlassSdkManager.getInstance().getCustomerSN(), GlassSdkManager.getInstance().getProductWrapBoxSN());
            }

            @Override
            public void onPreConnect() {
                // Sent before the connection completes, ahead of ACTION_DEVICE_CONNECTED.
                if (mSdkPlugin != null) mSdkPlugin.onGlassesEvent(ACTION_DEVICE_PRE_ON_CONNECT, null);
            }

        }, mGlassesSwitchCallback);
    }

    /**
     * Created with the activity and shared by start_glasses and onDestroy, so registration and
     * removal use the same object.
     */
    private final GlassesSwitchCallback mGlassesSwitchCallback = new GlassesSwitchCallback() {
        @Override
        public void onErrorMessage(int errorCode, int currentState) {
            Log.d(TAG, "GlassesSwitchCallback onErrorMessage: errCode = " + errorCode + ", currentMode = " + currentState);
            if (mSdkPlugin == null) return;
            // Only the low battery error reaches Flutter; every other error code is only logged.
            if (errorCode == GlassesErrorCode.lowBattery) {
                mSdkPlugin.onGlassesEvent("action_glass_switch_low_battery", "");
            }
        }

        @Override
        public void onSuccessMode(int currentState, int lastState, String triggerType) {
            // A successful mode switch is only logged.
            Log.e(TAG, "GlassesSwitchCallback onSuccessMode: isDestroyed = " + isDestroyed() + ", currentDisplayMode = " + currentState + ", oldDisplayMode = " + lastState + ", triggerType = " + triggerType);

            isDestroyed();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each value is turned into a string with + "" because the user properties are set as strings.
     */
    private void setGeneralAnalyticsProperty() {
        Log.i(TAG, "setGeneralAnalyticsProperty");
        AnalyticsProxy.setUserProperty("version_code", FileUtils.getAppVersionCode(MainActivity.this) + "");
        AnalyticsProxy.setUserProperty("is_debug", FlavorBuildUtil.isDebug() + "");
        AnalyticsProxy.setUserProperty("rom_display", Build.DISPLAY);
        AnalyticsProxy.setUserProperty("rom_incremental", Build.VERSION.INCREMENTAL);
    }

    /**
     * Reads the ID, serial number and type from the SDK at connect time, so they describe the
     * glasses currently attached.
     */
    private void setGlassesAnalyticsProperty() {
        String glassID = GlassSdkManager.getInstance().getGlassesID();
        String glassAlgoID = GlassSdkManager.getInstance().getSN();
        AnalyticsProxy.setUserProperty("glass_id", glassID);
        AnalyticsProxy.setUserProperty("glass_sn", glassAlgoID);
        AnalyticsProxy.setUserProperty("glass_type", GlassSdkManager.getInstance().getGlassesType() + "");
    }

    /**
     * Reads the run status counters from the SDK and logs them as one hw_stats event. Any
     * exception skips the whole event, so no partial stats are sent. The bundle keys are the
     * event's field names as the analytics backend sees them.
     */
    private void sendHWStatisticsData() {
        try {
            String timeLength2d = GlassSdkManager.getInstance().getGlassesRunStatus(1);
            String timeLength3d = GlassSdkManager.getInstance().getGlassesRunStatus(2);
            String keyTimes = GlassSdkManager.getInstance().getGlassesRunStatus(3);
            String plugTimes = GlassSdkManager.getInstance().getGlassesRunStatus(4);
            String timeLengthPower = GlassSdkManager.getInstance().getGlassesRunStatus(5);
            String otaTimes = GlassSdkManager.getInstance().getGlassesRunStatus(6);
            String multiFuncBtn = GlassSdkManager.getInstance().getGlassesRunStatus(7);
            int activateState = GlassSdkManager.getInstance().getActivatedState();
            long activateTimestamp = GlassSdkManager.getInstance().getActivationTime();
            Log.i(TAG, "sendHWStatisticsData  ---> timeLenth2d = " + timeLength2d + ",  timeLenth3d = " + timeLength3d + ",  keyTimes = " + keyTimes + ",  plugTimes = " + plugTimes + ",  timeLenthPower = " + timeLengthPower + ",  otaTimes = " + otaTimes);

            Bundle bundle = new Bundle();
            // The SDK strings are stored without parsing, so a non-numeric value is passed through
            // as it is.
            bundle.putString("display_in_2D_duration_in_minitues", timeLength2d);
            bundle.putString("display_in_3D_duration_in_minitues", timeLength3d);
            bundle.putString("display_brightness_btn_click", keyTimes);
            bundle.putString("uptodate_on_times", plugTimes);
            bundle.putString("uptodate_on_duration_in_minitues", timeLengthPower);
            bundle.putString("OTA_times", otaTimes);
            bundle.putString("multi_func_btn_click_times", multiFuncBtn);
            bundle.putInt("activate_state", activateState);
            bundle.putLong("activate_timestamp", activateTimestamp);

            AnalyticsProxy.logEvent("hw_stats", bundle);
        } catch (Exception e) {
            Log.e(TAG, "get GetGlassesRunStatus failed.");
            e.printStackTrace();
        }
    }

    /**
     * Pushes the stored settings to newly connected glasses. Missing values default to a sleep
     * time of 600 and right hand. For example, with nothing stored, setSleepTime(600) and
     * setUserProfile(2) are sent.
     */
    private void syncGlassesSettings() {
        Log.d(TAG, "syncGlassesSettings:  start sync glasses setting.");
        final int DEFAULT_AUTO_SLEEP_TIME = 600;
        final boolean DEFAULT_LEFT_HAND = false;
        int autoSleepTime = DbHelpUtil.getInt(MainActivity.this, "AutoSleepTime", DEFAULT_AUTO_SLEEP_TIME);
        boolean leftHand = DbHelpUtil.getBoolean(MainActivity.this, "LeftHand", DEFAULT_LEFT_HAND);
        Log.d(TAG, "syncGlassesSettings: autoSleepTime = " + autoSleepTime + ", leftHand = " + leftHand);

        // 自动休眠时间同步

        mSdkPlugin.setSleepTime(autoSleepTime);
        Log.i(TAG, "syncGlassesSettings Sleep Debug: SleepTime synced to: " + autoSleepTime + " now is:" + GlassSdkManager.getInstance().getSleepTime());
        // 左右手同步
        int leftHandResult = GlassSdkManager.getInstance().setUserProfile(leftHand ? 1 : 2);
        Log.d(TAG, "syncGlassesSettings: leftHandResult= " + leftHandResult);
    }

    /**
     * Tells Flutter the device is connected, with an empty string payload, then starts device
     * analytics.
     */
    private void notifyConnection() {
        Log.i(TAG, "notifyConnection: mirror");

        mSdkPlugin.onGlassesEvent(ACTION_DEVICE_CONNECTED, "");
        AnalyticsUtil.getInstance().deviceStartAnalytics();
    }

    /**
     * A null intent is ignored; only intents that NotificationUtil recognises as notification
     * clicks report their message ID.
     */
    private void checkIfNotificationClick(Intent intent) {
        if (intent == null) return;
        if (NotificationUtil.isNotificationClick(intent)) {
            AnalyticsUtil.getInstance().pushMessageClicked(NotificationUtil.getMessageId(intent));
        }
    }
}
