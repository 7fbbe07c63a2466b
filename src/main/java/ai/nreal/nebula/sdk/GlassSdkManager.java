/*
 * Connects the app to the glasses through the glasses service SDK. It then runs or skips a
 * firmware OTA, starts the SDK, and switches the glasses' display mode on request, reporting each
 * outcome through registered callbacks and analytics events. Connection events arrive in
 * mOnConnectCallback and SDK events in mAbsNRCallback, while OTA events arrive in otaCb and
 * mIReportCallback, which share mOtaBundle. The flags mIsSdkStarted and mSdkPrepare, together with
 * currentDisplayMode, are the shared state most methods test, and many getters and setters return
 * a fallback value until the SDK is marked started. Mode requests made while the tracked activity
 * is not resumed are queued, and only the newest is applied on resume.
 */
package ai.nreal.nebula.sdk;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.BPCommonParameterHelper;
import ai.nreal.firmwareDownloadManagerlib.sdk.FirmwareDownloadManager;
import ai.nreal.glasses.control.IReportCallback;
import ai.nreal.glasses.control.OtaCallback;
import ai.nreal.glasses.control.OtaManager;
import ai.nreal.log.Log;
import ai.nreal.nebula.R;
import ai.nreal.nebula.activity.WaitDisplayActivity;
import ai.nreal.nebula.features.ab_test.GBTestManager;
import ai.nreal.nebula.flutterPlugin.AnalyticsUtil;
import ai.nreal.nebula.sdk.callback.GlassesCallback;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.sdk.config.GlassesErrorCode;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.service.DisplayModeService;
import ai.nreal.nebula.smallscreen.CaptureManager;
import ai.nreal.nebula.smallscreen.SmallScreenCallback;
import ai.nreal.nebula.smallscreen.SmallScreenPermissionActivity;
import ai.nreal.nebula.util.DebugSetting;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.HelpUtils;
import ai.nreal.nebula.util.ProcessUtil;
import ai.nreal.nebula.util.ToastUtil;
import ai.nreal.nebula.util.helper.DisplayHelper;
import ai.nreal.nebula.util.helper.NotificationShowHelper;
import ai.nreal.sensorcalib.ISensorListener;
import ai.nreal.sensorcalib.ISensorService;
import ai.nreal.sensorcalib.SensorService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.beltetec.glasses.servicesdk.AbsNRCallback;
import com.beltetec.glasses.servicesdk.NRServiceControl;
import com.beltetec.glasses.servicesdk.model.NRUserProfile;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.nebula.controlmanager.GlassesConfig;
import com.beltetec.nebula.controlmanager.GlassesManager;
import com.beltetec.nebula.controlmanager.control.callback.OnConnectCallback;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class GlassSdkManager {
    public static final String TAG = "GlassSdkManager";

    /**
     * Created lazily by getInstance and never reset in this class, so every field below lives as
     * long as the loaded class does.
     */
    private static GlassSdkManager instance;
    /**
     * The application context stored by initGlasses; it is null until then, which is why
     * onRealDisconnect checks it before broadcasting or unbinding.
     */
    private Context                mContext;
    //true : activity onResume获得焦点 ；false:失去焦点
    private boolean                activityResumed      = false;
    /**
     * Set through mainActivityLifecycle; it decides whether entering or leaving the small window
     * also sends the user home via HelpUtils.goHome, and it is separate from activityResumed,
     * which gates mode switching.
     */
    private boolean                isMainActivityResumed= false;
    //页面不可见时缓存的待切换模式及触发来源
    private LinkedList<Integer>    mListModes           = new LinkedList<>();
    /**
     * Kept index-aligned with mListModes: switchMode adds entries in pairs, and setActivityResumed
     * reads only the last pair and then clears both lists together.
     */
    private LinkedList<String>     mListTriggers        = new LinkedList<>();
    /**
     * The single receiver of connection, permission, OTA and failure events; each initGlasses call
     * replaces it, and only onRealDisconnect checks it for null, so initGlasses must run before
     * any SDK or OTA callback arrives.
     */
    private GlassesCallback        mGlassesCallback;
    /**
     * Receivers of mode-switch success and error events; because this is a list, registering the
     * same callback twice means it is notified twice.
     */
    private List<GlassesSwitchCallback> glassesCallbackList  = new ArrayList<>();
    /**
     * The mode the app last recorded as applied; it changes only in updateCurrentMode and is reset
     * to 1 on disconnect, so it can differ from what get2D3DState reads from the hardware.
     */
    private int                    currentDisplayMode   = 1;
    /**
     * True while mSensorConn is bound; needToStop and onRealDisconnect both check and clear it, so
     * unbindService is not called again on a connection that is already released, which would
     * throw.
     */
    private boolean                isBindSensorService;
    /**
     * The handle obtained in initGlasses with mAbsNRCallback attached; every hardware read and
     * write in this class goes through it.
     */
    private NRServiceControl  mNRServiceControl;
    /**
     * True from a successful notifyConnectGlassesComplete until either onRealDisconnect or the
     * start of glassesOta clears it.
     */
    private boolean                mIsSdkStarted        = false;
    private boolean                mSdkPrepare          = false; //标记sdk准备进行初始化
    /**
     * Wall-clock time of the last firmware download start; with the initial 0, the first
     * onGlassesType always exceeds the interval, so the first connection always starts a download.
     */
    private long                   mOtaCacheDownTime    = 0L;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms; a reconnect 3 hours after the last download skips it,
     * and one after 5 hours starts a new one.
     */
    private long                   mOtaCacheOnceTime    = 4 * 60 * 60 * 1000L;// 4H 刷新一次

    /**
     * Set in onGlassesType and reset to 0 on disconnect; the UI firmware queries pass it to the
     * SDK.
     */
    private int                    mGlassesType         = 0;
    /**
     * Created in initGlasses; switchMode treats null as "initGlasses never called", and the object
     * supplies the 3D-mode check, the chosen 3D variant, and the auto-OTA, RGB and loader
     * settings.
     */
    private DebugSetting           mDebugSetting;

    /**
     * When the sensor calibration service binds, it first registers a stop listener and then
     * pushes the service's sensor bias into the controller tracking config.
     */
    private final ServiceConnection mSensorConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: "+service.getClass().getSimpleName());
            ISensorService sensorService = ISensorService.Stub.asInterface(service);
            if (null != sensorService) {
                try {
                    // The listener lets the sensor service ask to be unbound; it uses the same
                    // flag check as onRealDisconnect, so only the first of the two paths unbinds.
                    sensorService.requestListener(new ISensorListener.Stub() {
                        @Override
                        public void needToStop() throws RemoteException {
                            Log.d(TAG, "needToStop: ");
                            if (isBindSensorService){
                                mContext.unbindService(mSensorConn);
                                isBindSensorService = false;
                            }
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Kept in its own try so that a failed listener registration still lets the bias
                // be read; a null or empty bias leaves the tracking config untouched.
                try {
                    String sensorBias = sensorService.getSensorBias();
                    Log.i(TAG, "Sensor bias: "+sensorBias);
                    if (!TextUtils.isEmpty(sensorBias)){
                        mNRServiceControl.setControllerTrackingConfig(sensorBias);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "mSensorService onServiceDisconnected: ");
        }
    };

    private Intent mOtherMrIntent = null;

    /**
     * Double-checked lazy creation; because the constructor configures GlassesManager, that
     * configuration happens on the first getInstance call.
     */
    public static GlassSdkManager getInstance() {
        if (instance == null) {
            synchronized (GlassSdkManager.class) {
                if (instance == null) {
                    instance = new GlassSdkManager();
                }
            }
        }
        return instance;
    }

    private GlassSdkManager() {
        // Turns off the library's automatic SDK start after OTA and its automatic pause and
        // resume; here the SDK is started by preInitSdk, and control is paused or resumed by
        // setActivityResumed and initGlasses.
        GlassesManager.setGlassesConfig(new GlassesConfig.Builder()
                .autoOtaFinishStartSDK(false)
                .autoPauseResume(false)
                .build());
    }

    /**
     * 初始化，连接 SDK
     */
    public void initGlasses(Context context, GlassesCallback glassesCallback, GlassesSwitchCallback glassesSwitchCallback) {
        Log.w(TAG, "initGlasses: start isSdkStatus= "+isSdkStatus());
        NotificationShowHelper.init(context);
        // Only the application context is kept in the field; the OtaManager below receives the
        // context exactly as passed in.
        mContext = context.getApplicationContext();
        mDebugSetting = new DebugSetting(mContext);
        mGlassesCallback = glassesCallback;

        // Added on every call, including repeat calls while the SDK is started, so each call adds
        // one more entry.
        glassesCallbackList.add(glassesSwitchCallback);
        // Created once and reused across reconnects; onGlassesType later initialises it with the
        // glasses type, and otaCheckDp can create it when this has not run.
        if (mOtaManager==null){
            mOtaManager = new OtaManager(context);
        }

        // A second call while the SDK runs only resumes control and returns, so no new connection
        // or service start happens, although the new glassesCallback and switch callback are still
        // stored above.
        if (mIsSdkStarted){
            Log.w(TAG, "initGlasses: isSdkStarted = true");
            glassesControlResume();
            return;
        }
        // The service handle is obtained before startGlasses, so it exists by the time connection
        // events lead on to prepareOta and preInitSdk, which use it.
        mNRServiceControl = GlassesManager.getInstance().getNRServiceControl(mAbsNRCallback);
        GlassesManager.getInstance().startGlasses(mOnConnectCallback);//连接眼镜
        Intent intent = new Intent(mContext, DisplayModeService.class);
        // Started here without extras; notifyConnectGlassesComplete starts the same service again
        // with a display_mode extra.
        mContext.startService(intent);
        Log.w(TAG, "initGlasses: end");
    }

    public void addGlassesSwitchCallback(GlassesSwitchCallback switchCallback) {
        glassesCallbackList.add(switchCallback);
    }

    /**
     * Removes only the first matching entry, so a callback that was added twice stays registered
     * once.
     */
    public void removeGlassesError(GlassesSwitchCallback glassesError) {
        glassesCallbackList.remove(glassesError);
    }

    /**
     * Each registered callback receives the code together with currentDisplayMode, which a failed
     * switch has not changed.
     */
    private void notifyGlassesError(int errorCode) {
        Log.w(TAG, "notifyGlassesError: code = "+errorCode);
        Iterator<GlassesSwitchCallback> iterator = glassesCallbackList.iterator();
        while (iterator.hasNext()) {
            GlassesSwitchCallback next = iterator.next();
            next.onErrorMessage(errorCode, currentDisplayMode);
        }
    }

    /**
     * 当前眼镜的型号
     * @return
     */
    public int getGlassesType() {
        return mGlassesType;
    }

    public boolean isSdkStarted() {
        return mIsSdkStarted;
    }

    /**
     * Returns "start" once the SDK is marked started, "prepare" after preInitSdk has set its flag
     * but the SDK is not marked started, and otherwise an empty string; when both flags are set,
     * "start" wins.
     */
    public String isSdkStatus() {
        if (mIsSdkStarted){
            return "start";
        }
        if (mSdkPrepare){
            return "prepare";
        }
        return "";
    }

    /**
     * space的MR启动器
     * @param inte
     */
    public void setOtherMrIntent(Intent inte) {
        // Stores an intent that is launched once by the next successful switch: a 2D switch starts
        // it, and a 3D switch starts it unless its backToMRSpace extra is true.
        mOtherMrIntent = inte;
    }

    public void mainActivityLifecycle(boolean isResumed) {
        isMainActivityResumed = isResumed;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public void setActivityResumed(boolean activityResumed) {
        Log.i(TAG, "setActivityResumed: "+activityResumed+" ,mListModes = "+mListModes.toString()+" ,isSdkStarted = "+isSdkStarted());
        this.activityResumed = activityResumed;

        // Before the SDK starts, only the flag is stored; modes queued meanwhile stay queued until
        // a resume that happens after the start.
        if (!isSdkStarted()){
            return;
        }

        // Losing focus pauses glasses control and leaves the queued modes in place.
        if (!activityResumed) {
            glassesControlPause();
            return;
        }
        // In a 3D mode the calling thread is blocked for 1000 ms before control is resumed.
        if (is3DMode()){
            Log.i(TAG, "mode is 3D ,need sleep 1s .");
            SystemClock.sleep(1000);
            Log.i(TAG, "mode is 3D ,need sleep 1s end .");
        }
        glassesControlResume();

        // Only the newest queued request is applied: if 2D and then 3D were queued while paused,
        // the 3D switch runs with its own trigger and the 2D request is dropped.
        if (!mListModes.isEmpty()) {
            int mode = mListModes.getLast();
            String trigger = mListTriggers.getLast();
            mListModes.clear();
            mListTriggers.clear();

            resumedToSwitch(mode, trigger);
        }

    }

    /**
     * Receives the connection events requested by startGlasses in initGlasses.
     */
    private final OnConnectCallback mOnConnectCallback = new OnConnectCallback() {
        @Override
        public void onGlassesType(int type) {
            Log.w(TAG, "onGlassesType: ,glassType= "+type);
            Log.i(TAG, "onGlassesType: appVersionName = "+ FlavorBuildUtil.versionName()+", appVersionCode = "+ FlavorBuildUtil.versionCode()+", build_DEBUG = "+ FlavorBuildUtil.isDebug()+", appBuildTime = "+ FlavorBuildUtil.appBuildTime());
            // The type is shared with the A/B test attributes, the analytics common parameters and
            // the OTA manager, and it is later passed to the UI firmware queries.
            mGlassesType = type;
            GBTestManager.getInstance().setAttrDeviceId(type + "");
            BPCommonParameterHelper.get().setGlassType(type);

            // mOtaManager is non-null here because initGlasses creates it before calling
            // startGlasses.
            mOtaManager.init(type);
            // 距上次下载超过间隔时间才重新下载 ota 缓存
            long passedTime = System.currentTimeMillis() - mOtaCacheDownTime;
            Log.w(TAG, "onGlassesType: ota download  ,time= " + passedTime);
            // The timestamp is taken before the download starts, so even a download that fails
            // waits the full interval; for example, a reconnect 30 minutes later (1,800,000 ms <
            // 14,400,000 ms) does not download again.
            if (passedTime > mOtaCacheOnceTime) {
                Log.w(TAG, "onGlassesType:  has passed ， need download ota cache.");
                mOtaCacheDownTime = System.currentTimeMillis();
                //启动ota download 下载逻辑
                FirmwareDownloadManager.getInstance().start();
            }

        }

        /**
         * 返回使用 permission 相关结果
         *
         * @param isSuccess
         * @param msg
         */
        @Override
        public void onRunPermission(boolean isSuccess, String msg) {
            Log.i(TAG, "onUSBPermission: runPermission=" + isSuccess+" permissionName="+msg);
        }

        @Override
        public void onConnect() {
            Log.w(TAG, "sdk callback onConnect: ");
            // Only forwards to the app callback; no SDK start happens in this method.
            mGlassesCallback.onPermissionOver();//回调权限同意结束
            mGlassesCallback.onPreConnect();
        }

        @Override
        public void onHardwareTo2D() {
            android.util.Log.w(TAG, "onHardwareTo2D: start switch mode from Hardware switch.");
            // A hardware button request goes through switchMode with the trigger glass_button,
            // which records the new mode and quits apps without calling set2D3DState.
            switchMode(GlassesSwitchMode.GLASSES_2D_1080, "glass_button");
        }

        @Override
        public void onDisconnect() {
            Log.i(TAG, "sdk callback onDisconnect: ");
            // Uses the no-argument form, so the disconnect statistics are logged.
            onRealDisconnect();
        }

        @Override
        public void onUSBPermission(String deviceName, boolean usbRet) {
            Log.i(TAG, "onUSBPermission: type="+deviceName+" result="+usbRet);
            //回调权限同意结果
            mGlassesCallback.onPermission(deviceName, usbRet);
        }
    };

    /**
     * sdk回调
     */
    private final AbsNRCallback mAbsNRCallback = new AbsNRCallback() {
        @Override
        public void onGlassesControlMsg(int event) {
            Log.w(TAG, "sdk callback onEvent: " + event);
            // Only events 1 and 2 are counted, as put-on and put-off; any other event is just
            // logged.
            switch (event) {
                case 1: //戴眼镜
                    Log.i(TAG, "glasses put on");
                    AnalyticsUtil.getInstance().glassPutOn();
                    break;
                case 2: //摘眼镜
                    Log.i(TAG, "glasses put off");
                    AnalyticsUtil.getInstance().glassPutOff();
                    break;
            }
        }

        @Override
        public void onGlassesControlKeyEvent(int type, int function, int param, long timeNanos) {
            Log.i(TAG, "onGlassesControlKeyEvent: type=" + type + " function " + function + " param " + param + " time_nanos " + timeNanos);
        }

        @Override
        public void onServiceMethodError(int errorCode) {
            Log.i(TAG, "onServiceMethodError: errorCode=" + errorCode);
        }

        @Override
        public void onGlassesControlHardwareEvents(int category_id, int event_id, int time_offset, int param_1, int param_2, byte[] description) {
            // The raw description bytes go to analytics as Base64 and to the log as uppercase hex
            // pairs; for example, bytes 0x0A 0xFF become "Cv8=" in the event and "0AFF" in the
            // log.
            String encodeToString = Base64.getEncoder().encodeToString(description);
            StringBuilder sb = new StringBuilder();
            for (byte b : description) {
                sb.append(String.format("%02X", b)); // 16进制格式化
            }

            Log.i(TAG, "onGlassesControlHardwareEvents: category_id=" + category_id + ",event_id=" + event_id + ",time_offset=" + time_offset + ",param_1=" + param_1 + ",param_2=" + param_2 + ",description=" + sb);
            Bundle bundle = new Bundle();
            bundle.putInt("category_id", category_id);
            bundle.putInt("event_id", event_id);
            bundle.putInt("time_offset", time_offset);
            bundle.putInt("param_1", param_1);
            bundle.putInt("param_2", param_2);
            bundle.putString("description", encodeToString);
            AnalyticsProxy.logEvent("hardware_log", bundle);
        }
    };

    /**
     * 准备 OTA：SDK 已启动则直接完成连接，否则按设置执行或跳过 OTA
     */
    public void prepareOta(String type) {
        // If the SDK is already started, the OTA is skipped and notifyConnectGlassesComplete runs
        // again, including another preInitSdk and startSdk call.
        if (mIsSdkStarted){
            Log.i(TAG, "prepareOta: sdk has inited.");
            notifyConnectGlassesComplete();
            return;
        }

        // 判断是否设置 OTA
        if (!mDebugSetting.isAutoOta()) {
            // With auto OTA turned off, the app callback receives onOtaFinish straight away,
            // through the same _otaFinish used after a real OTA.
            Log.i(TAG, "prepareOta: set to skip ota.");
            _otaFinish();
        } else {
            Log.w(TAG, "prepareOta: start  OTA");
            // The type argument is passed to glassesOta as its path, and reset false labels the
            // trigger "auto".
            glassesOta(type, false);
        }
    }

    /**
     * 整体初始化
     */
    public boolean preInitSdk() {
        Log.d(TAG, "preInitSdk: mSdkManager= " + mNRServiceControl);
        // Set before the start attempt and not cleared on failure, so isSdkStatus reports
        // "prepare" after a failed start.
        mSdkPrepare = true;
        // The RGB, loader and property writes below run even when the start returned false; only
        // the return value reports the failure.
        boolean startSdkResult = _startSdk();

        // 初始化 RGB 状态
        boolean rgbMode = mDebugSetting.rgbMode();
        int rgb = rgbMode ? 1 : 0;
        // true maps to 1 and false to 0.
        mNRServiceControl.setRGBCameraState(rgb);

        // 初始化 NRLoader 开关
        boolean nrLoaderSwitch = mDebugSetting.getNrLoaderSwitch();
        mNRServiceControl.setNrLoaderSwitch(nrLoaderSwitch);

        // This monitor event is logged whether or not startSdk succeeded.
        Bundle bundle = new Bundle();
        bundle.putString("args_monitor_name", "sdk_server_success");
        AnalyticsProxy.logEvent("monitor", bundle);

        // AB实验
        List<String> propertyKeys = mNRServiceControl.getPropertyKeys();
        // Every property key the SDK reports is given the A/B test value that GBTestManager
        // returns for that key.
        for (String propertyKey : propertyKeys) {
            int futureValue = GBTestManager.getInstance().getFutureValue(propertyKey);
            mNRServiceControl.setPropertyFlag(propertyKey, futureValue);
        }
        Log.w(TAG, "preInitSdk: finish startSdkResult=" + startSdkResult + ", rgbMode=" + rgbMode + ", nrLoaderSwitch=" + nrLoaderSwitch);

        return startSdkResult;
    }

    /**
     * 连接 GLASS 完成
     */
    public void notifyConnectGlassesComplete() {
        // If preInitSdk fails, the app receives onDeviceFailure(2) and nothing below runs, so the
        // SDK stays unmarked as started.
        Log.i(TAG, "notifyConnectGlassesComplete");

        // 初始化
        if (!preInitSdk()){
            //sdk相关动作失败，直接退出界面触发断开回调的流程
            mGlassesCallback.onDeviceFailure(2);
            return;
        }

        NotificationShowHelper.get().setSdkStart(true);
        // From this point on, calls guarded by the no-argument checkNullSdkManager reach the SDK.
        mIsSdkStarted = true;

        ProcessUtil.killSpaceProcess(mContext);// 结束space app

        // 开机
        setPowerState(1);

        // 启动传感器校正服务
        Intent sensorIntent = new Intent(mContext, SensorService.class);
        // The result of bindService becomes the bound flag; false means there is no connection and
        // nothing to unbind later.
        isBindSensorService = mContext.bindService(sensorIntent, mSensorConn, Context.BIND_AUTO_CREATE);
        Log.w(TAG, "notifyConnectGlassesComplete: isBindSensorService= " + isBindSensorService);

        //启动显示模式服务
        Intent startIntent = new Intent(mContext, DisplayModeService.class);
        // Starts the display mode service again, this time with GLASSES_2D_1080 as its
        // display_mode extra.
        startIntent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080);
        mContext.startService(startIntent);

        mGlassesCallback.onGlassesConnected();
        // The glass id comes from getSN, which picks the box SN, the glasses SN or the glasses ID.
        BPCommonParameterHelper.get().setGlassId(getSN());
        AnalyticsUtil.getInstance().deviceConnectStatistics();
    }

    /**
     * SDK回调后处理
     */
    public void onRealDisconnect() {
        onRealDisconnect(false);
    }

    /**
     * Synchronized so that two disconnect reports run one after the other; the flags are reset
     * before the callbacks and teardown, so code reached from onDisconnect already sees the SDK as
     * stopped.
     */
    synchronized public void onRealDisconnect(boolean isDisconnect) {
        Log.w(TAG, "onRealDisconnect: mContext= " + mContext);
        NotificationShowHelper.get().setSdkStart(false);

        // After this, a later initGlasses call takes the full connect path instead of only
        // resuming.
        mGlassesType = 0;
        mIsSdkStarted = false;
        mSdkPrepare = false;

        if (mGlassesCallback!=null){
            mGlassesCallback.onDisconnect();
        }
        // currentDisplayMode is reset only after onDisconnect, so the app callback still sees the
        // mode from before the disconnect.
        currentDisplayMode = 1;// 重置

        if (mContext != null) {
            //发送广播，关闭通知栏
            closeNotify();
            // Unbind errors are caught and logged, so teardown still continues to stopSdk and the
            // plug-out broadcast.
            if (isBindSensorService){
                try {
                    mContext.unbindService(mSensorConn);
                    isBindSensorService = false;
                } catch (Exception e) {
                    Log.d(TAG, "onRealDisconnect: "+e.getMessage());
                }
            }

        }

        // 调用结束
        if (mNRServiceControl != null) {
            mNRServiceControl.stopSdk();
        }

        Log.i(TAG, "onRealDisconnect: not kill Nebula.");


        // A caller can skip the disconnect statistics by passing true; the SDK callback path
        // passes false.
        if (!isDisconnect){
            AnalyticsUtil.getInstance().deviceDisconnectStatistics();
        }

        if (mContext != null) {
            Log.d(TAG, "onRealDisconnect: sendBroadcast glasses plug out ");
            mContext.sendBroadcast(new Intent("ai.nreal.nebula.glasses_plug_out"));
        }

    }

    /**
     * Sends the display_switch_2d broadcast; it needs a non-null mContext, which onRealDisconnect
     * checks before calling it.
     */
    private void closeNotify() {
        Log.d(TAG, "closeNotify: to close Notification.");
        Intent intent = new Intent("display_switch_2d");
        mContext.sendBroadcast(intent);
    }

    private boolean _switchDisplayMode(int glassesSwitchMode, String trigger) {
        Log.i(TAG, "_switchDisplayMode: mode= " + glassesSwitchMode + ", triggerType = " + trigger);
        // Without a started SDK, every registered switch callback receives switchError and nothing
        // is sent to the glasses.
        if (!mIsSdkStarted || mNRServiceControl == null) {
            Log.w(TAG,
                "_switchDisplayMode: error isSdkStarted=" + mIsSdkStarted + ", mSdkManager = " + mNRServiceControl);
            notifyGlassesError(GlassesErrorCode.switchError);
            return false;
        }

        // 眼镜当前模式与目标模式一致，直接更新
        int get2D3DState = get2D3DState();
        // If the glasses already report the requested mode, set2D3DState is skipped and only the
        // app's state and callbacks are updated.
        if (get2D3DState == glassesSwitchMode) {
            Log.i(TAG, "_switchDisplayMode get2D3DState == mode " + glassesSwitchMode + ", direct update success.");
            JumpSpaceUtil.getInstance().displayComplete();
            updateCurrentMode(glassesSwitchMode, trigger);
            return true;
        }

        // 上个模式和目标模式都是 3D，则做个记录然后直接展示
        if (mDebugSetting.is3DMode(get2D3DState) && mDebugSetting.is3DMode(glassesSwitchMode)) {
            // Two different 3D variants count as equal here: the new one is recorded without
            // changing the hardware mode.
            Log.i(TAG, "_switchDisplayMode mode " + glassesSwitchMode + ", d3DState = " + get2D3DState + ", all 3D ,direct update success.");
            JumpSpaceUtil.getInstance().displayComplete();
            updateCurrentMode(glassesSwitchMode, trigger);
            return true;
        }


        //进入3D模式，记录Display信息
        if (mDebugSetting.is3DMode(glassesSwitchMode)) {
            // addDisplay runs before set2D3DState for every 3D target, even if the set call then
            // fails.
            JumpSpaceUtil.getInstance().addDisplay();
        }
        int result = set2D3DState(glassesSwitchMode);
        Log.i(TAG, "_switchDisplayMode Set2D3DState's result code is " + result + " ，mode = " + glassesSwitchMode);

        Bundle bundle = new Bundle();
        bundle.putString("monitor_name", "switch_model");
        bundle.putString("switch_to", glassesSwitchMode + "");
        String id = "";
        // Page ids for the monitor event: notification_click gives 1005, button_click gives 1003
        // and SETTING_AUTO_START gives 1021; any other trigger, such as jump_to_3d_cloud_xr, is
        // logged as its own text.
        switch (trigger) {
            case "notification_click":
                id = "1005";
                break;
            case "button_click":
                id = "1003";
                break;
            case "SETTING_AUTO_START":
                id = "1021";
                break;
            default:
                id = trigger;
        }
        bundle.putString("location_info_page_id", id);
        bundle.putString("switch_result", result + "");
        AnalyticsProxy.logEvent("monitor", bundle);


        // 设置模式失败
        if (result != 0) {
            // A non-zero result from set2D3D is passed on unchanged as the error code, and
            // currentDisplayMode keeps its previous value.
            notifyGlassesError(result);
        } else {
            updateCurrentMode(glassesSwitchMode, trigger);
            if (mDebugSetting.is3DMode(glassesSwitchMode)) {
                return true;
            }
        }
        return result == 0 ? true : false;
    }

    /**
     * Behaves exactly like switchMode; the stored intent is only logged here.
     */
    public void switchModeToOther(int mode, String trigger) {
        Log.d(TAG, "switchModeToOther: mOtherMrIntent= " + mOtherMrIntent);
        switchMode(mode, trigger);
    }

    /**
     * 切换模式
     * 1.判断activity是否可见,不可见,则缓存起来
     * 2.可见,则直接切换
     *
     * @param glassesSwitchMode 显示模式
     * @param triggerType 切换显示模式触发来源
     */
    public void switchMode(int glassesSwitchMode, String triggerType) {
        Log.w(TAG, "switchMode: glassesSwitchMode = " + glassesSwitchMode + "， currentDisplayMode=" + currentDisplayMode + "， activityResumed=" + activityResumed + "， triggerType=" + triggerType);
        // -1 means there is no matching mode, and the request is dropped before any analytics or
        // state change.
        if (glassesSwitchMode == -1) {
            Log.w(TAG, "switchMode: 没有对应的切换模式");
            return;
        }

        // 通知栏埋点
        if (Objects.equals(triggerType, "notification_click")) {
            // This analytics event is logged before the init check below, so it is sent even if
            // initGlasses was never called; modes other than the three listed get no module id.
            Bundle bundle = new Bundle();
            bundle.putString("location_info_page_id", "1005");
            bundle.putString("base_info_interaction_type", "click");
            bundle.putString("refresh_rate", glassesSwitchMode + "");
            switch (glassesSwitchMode) {
                case GlassesSwitchMode.GLASSES_2D_1080:
                    bundle.putString("location_info_module_id", "1005_2");
                    break;
                case GlassesSwitchMode.GLASSES_3D_1080:
                    bundle.putString("location_info_module_id", "1005_1");
                    break;
                case GlassesSwitchMode.GLASSES_2D_1080_SMALL:
                    bundle.putString("location_info_module_id", "1005_3");
                    break;
            }
            AnalyticsProxy.logEvent("app_interaction", bundle);
        }

        if (mDebugSetting == null) {
            Log.w(TAG, "app not use initGlasses .");
            return;
        }

        Log.w(TAG, "switchMode: control mode:" + get2D3DState());
        // Every 3D request is replaced by the 3D variant chosen in the debug settings, so the
        // queue and all later checks see that variant.
        if (mDebugSetting.is3DMode(glassesSwitchMode)) {
            glassesSwitchMode = mDebugSetting.get3DMode();
        }

        //有眼镜设备时提示切换中
        if (HelpUtils.getUsbDeviceSize(mContext) != 0) {
            // The "switching" toast appears only when at least one USB device is attached.
            ToastUtil.showToast(mContext, R.string.mode_switching);
        }

        // 硬件按键
        if (Objects.equals(triggerType, "glass_button")) {
            // For the glass button, only the app's state changes: a press matching
            // currentDisplayMode does nothing; otherwise a success monitor event with page 1022 is
            // logged, apps are force-quit with type 2 and callbacks are told, all without calling
            // set2D3DState.
            if (glassesSwitchMode == currentDisplayMode) {
                Log.w(TAG, "switchMode: Hardware switching Same as current mode ，not update.");
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("monitor_name", "switch_model");
                bundle.putString("switch_to", glassesSwitchMode + "");
                bundle.putString("location_info_page_id", "1022");
                bundle.putString("switch_result", "0");
                AnalyticsProxy.logEvent("monitor", bundle);

                forceQuitApps(2);
                updateCurrentMode(glassesSwitchMode, triggerType);
            }
            return;
        }


        // 没有display，无法切换，只弹出'模式切换中'
        if (!DisplayHelper.hasDisplay(mContext)) {
            // Without a display, the request is dropped instead of queued, after another
            // "switching" toast.
            Log.w(TAG, "switchMode: not found display ,don't switch mode.show mode_switching. ");
            ToastUtil.showToast(mContext, R.string.mode_switching);
            return;
        }

        // 开启 SmallScreen

        if (glassesSwitchMode == GlassesSwitchMode.GLASSES_2D_1080_SMALL) {
            startSmallScreen(glassesSwitchMode, triggerType);
            return;
        }

        //3D小窗退出
        if (currentDisplayMode == GlassesSwitchMode.GLASSES_2D_1080_SMALL&&glassesSwitchMode==GlassesSwitchMode.GLASSES_2D_1080) {
            // Going from the small window back to full 2D only returns capture to full screen and
            // updates the state, without calling set2D3DState.
            CaptureManager.getInstance().smallToBigScreen();
            if (isMainActivityResumed) {
                HelpUtils.goHome(mContext);
            }
            updateCurrentMode(glassesSwitchMode, triggerType);
            return;
        }

        //此处判断，当前nebula 处于前台，APP则正常切换模式，否则就是需要收集起来，在setActivityResumed时触发模式切换
        if (activityResumed) {
            // Requests made while the activity is not resumed are queued in pairs;
            // setActivityResumed applies only the newest one.
            resumedToSwitch(glassesSwitchMode, triggerType);
        } else {
            mListModes.add(glassesSwitchMode);
            mListTriggers.add(triggerType);
        }

    }

    private void resumedToSwitch(int glassesSwitchMode, String triggerType) {
        Log.i(TAG, "resumedToSwitch: glassesSwitchMode = " + glassesSwitchMode + ", triggerType = " + triggerType);
        // Apps are force-quit with type 2 before a 2D switch, but not before a 3D one.
        if (!mDebugSetting.is3DMode(glassesSwitchMode)) {
            forceQuitApps(2);
        }

        // A failed switch stops here, so neither the 3D launch nor the stored intent runs, and
        // mOtherMrIntent stays set.
        if (!_switchDisplayMode(glassesSwitchMode, triggerType)) {
            return;
        }

        //3D切换到小窗
        if (mDebugSetting.is3DMode(currentDisplayMode) && glassesSwitchMode == GlassesSwitchMode.GLASSES_2D_1080_SMALL) {
            startSmallScreen(glassesSwitchMode, triggerType);
            return;
        }

        //3D 启动空间，否则拉起三方app
        if (mDebugSetting.is3DMode(glassesSwitchMode)) {
            // After a successful 3D switch, the small window is stopped and realStartSpaceMR
            // decides what to launch; after a 2D switch, a stored intent is launched once and
            // cleared even if the launch throws.
            CaptureManager.getInstance().stopSmall(); //直接切3D 关闭小窗
            realStartSpaceMR(glassesSwitchMode, triggerType);
        } else {
            //启动三方apk
            if (mOtherMrIntent != null) {
                try {
                    mOtherMrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(mOtherMrIntent);
                } catch (Exception e) {
                    Log.d(TAG, "resumedToSwitch: switch 2d success to other app error info = "+ e.getLocalizedMessage());
                }finally {
                    mOtherMrIntent = null;
                }

            }
        }

    }

    /**
     * 获取当前的显示模式
     */
    public int getCurrentDisplayMode() {
        return currentDisplayMode;
    }

    /**
     * 更新当前显示模式
     */
    private void updateCurrentMode(int nowDisplayMode, String triggerType) {
        //是否需要出现全局长按事件
        if (mDebugSetting.is3DMode(nowDisplayMode)) {
            // Global long press is turned off in every 3D mode and turned on otherwise.
            mNRServiceControl.enableLongPress(false);
            //记录3D切换成功
            NotificationShowHelper.get().setHas3DSwitchSuccess();
        } else {
            mNRServiceControl.enableLongPress(true);
        }

        Log.w(TAG, "updateCurrentMode: nowDisplayMode= "+nowDisplayMode+" ，triggerType="+triggerType);
        // Callbacks receive the new mode and the previous one because currentDisplayMode is
        // overwritten only at the end; for a switch from 1 to 3, each gets onSuccessMode(3, 1,
        // trigger), and the analytics call below also gets (1, 3).
        Iterator<GlassesSwitchCallback> iterator = glassesCallbackList.iterator();
        while (iterator.hasNext()){
            GlassesSwitchCallback next = iterator.next();
            if (next!=null){
                next.onSuccessMode(nowDisplayMode, currentDisplayMode, triggerType);
            }
        }

        // No toast is shown once the USB device count reaches 0.
        if (HelpUtils.getUsbDeviceSize(mContext) == 0) {
            Log.w(TAG, "已经拔掉眼镜了,不需要toast.");
        } else {
            ToastUtil.showToast(mContext, R.string.mode_switch_completed);
        }
        AnalyticsUtil.getInstance().switchMirrorMode(currentDisplayMode, nowDisplayMode);
        currentDisplayMode = nowDisplayMode;
    }

    private void startSmallScreen(int mode, String triggerType) {
        Log.i(TAG, "startSmallScreen: glassesSwitchMode = " + mode + ", triggerType = " + triggerType);
        // bigToSmallScreen runs before the permission check, so it happens on both branches.
        CaptureManager.getInstance().bigToSmallScreen();
        // 第一次跳转提示授权申请
        if (!CaptureManager.getInstance().needInit()) {
            // When no init is needed, capture starts directly and the mode is recorded at once.
            CaptureManager.getInstance().startCapture();
            Log.e(TAG, "startSmallScreen:isMainActivityResumed "+isMainActivityResumed );
            if (isMainActivityResumed) {
                HelpUtils.goHome(mContext);
            }
            updateCurrentMode(mode, triggerType);
        } else {
            // Otherwise a permission activity is opened, and the mode is recorded only when the
            // capture manager reports success; a failure sends switchError to every switch
            // callback.
            Intent intent = new Intent(mContext, SmallScreenPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            CaptureManager.getInstance().setSmallScreenCallback(new SmallScreenCallback() {
                @Override
                public void toSmallScreenSuccess() {
                    Log.e(TAG, "toSmallScreenSuccess: isMainActivityResumed "+ isMainActivityResumed );
                    if (isMainActivityResumed) {
                        HelpUtils.goHome(mContext);
                    }
                    updateCurrentMode(mode, triggerType);
                }

                @Override
                public void toSmallScreenFailure() {
                    notifyGlassesError(GlassesErrorCode.switchError);
                }
            });
        }
    }


    private boolean isDelayToSpace = false;
    private boolean isShowHomePage = false;    // 标记是否返回 Launcher
    private int tempGlassesMode              = 3;
    private String  tempTrigger              = "notification_click";


    /**
     * 设置 跳转空间立即展示 Launcher 标志
     */
    public void setShowHomePage(boolean showHomePage) {
        Log.w(TAG, "setShowHomePage: "+showHomePage);
        isShowHomePage = showHomePage;
    }

    /**
     * 目前仅记录日志
     */
    public void showHomePage() {
        Log.w(TAG, "showHomePage: ");
    }

    /**
     * Returns false before initGlasses, since mDebugSetting is null until then; setActivityResumed
     * uses this to decide on its one-second wait.
     */
    public boolean is3DMode() {
        if (mDebugSetting == null) return false;
        return mDebugSetting.is3DMode(currentDisplayMode);
    }

    private void realStartSpaceMR(int glassesSwitchMode, String trigger) {
        Log.i(TAG, "realStartSpaceMR: glassesSwitchMode = " + glassesSwitchMode + ", trigger = " + trigger);

        if (!mDebugSetting.is3DMode(currentDisplayMode)) {
            ProcessUtil.killSpaceProcess(mContext);
        }

        // Cloud XR
        if (Objects.equals(trigger, "jump_to_3d_cloud_xr")) {
            // The jump_to_3d_cloud_xr trigger opens a fixed package's launch activity if that
            // package is installed and does nothing else, leaving the stored intent untouched.
            Log.d(TAG, "realStartSpaceMR: go to CloudXRActivity ");
            Intent cloudIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.beltetec.xrstreaming");
            if (cloudIntent != null) {
                cloudIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(cloudIntent);
            }
            return;
        }

        //拉起三方app
        boolean goNebulaSpace = true;
        // Rules for a stored intent: backToMRSpace false, which is also the default when the extra
        // is missing, launches it and skips WaitDisplayActivity unless the launch throws; true
        // leaves the intent stored and falls through to WaitDisplayActivity.
        if (mOtherMrIntent != null) {
            //是否回流nebula Space
            goNebulaSpace = mOtherMrIntent.getBooleanExtra("backToMRSpace",false);
            Log.d(TAG, "realStartSpaceMR: goNebulaSpace= " + goNebulaSpace);
            if (!goNebulaSpace) {
                try {
                    mOtherMrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(mOtherMrIntent);
                    goNebulaSpace = false;
                } catch (Exception e) {
                    Log.d(TAG, "realStartSpaceMR: to other mr error info = "+e.getLocalizedMessage());
                    goNebulaSpace = true;
                } finally {
                    mOtherMrIntent = null;
                }
            } else {
                goNebulaSpace = true;
            }
        }

        // 三方app已拉起，不再进入 Nebula Space
        if (!goNebulaSpace) {
            return;
        }

        // Nebula Space 占位逻辑
        Intent intent = new Intent(mContext, WaitDisplayActivity.class);
        // Reached when there is no stored intent, when it asks to return to space, or when its
        // launch failed; the 3D statistic is counted after WaitDisplayActivity opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        AnalyticsUtil.getInstance().glass3D1080Statistics();
    }

    private boolean isLowBattery() {
        BatteryManager batteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY); // [0,100]
        return battery <= 0;
    }

    /**
     * Checks only the started flag: it returns true, blocking the call, when isPreInit is false
     * and the SDK is not started, and returns false otherwise, so callers passing true always go
     * on to use the handle set in initGlasses.
     */
    private boolean checkNullSdkManager(boolean isPreInit) {
        if (!isPreInit && !mIsSdkStarted) {
            Log.w(TAG, "checkSdkManager: sdk=null");
            return true;
        }
        return false;
    }

    private boolean checkNullSdkManager() {
        return checkNullSdkManager(false);
    }

    /**
     * The pre-init guard never blocks, so this always delegates to startSdk; preInitSdk depends on
     * that because the started flag is still false at that point.
     */
    private boolean _startSdk() {
        Log.i(TAG, "_startSdk");
        if (checkNullSdkManager(true)) {
            return false;
        }
        return mNRServiceControl.startSdk();
    }

    /**
     * 强制退出应用
     *
     * @param type 退出类型
     */
    public void forceQuitApps(int type) {
        // Uses the pre-init guard, so it reaches the SDK even before the start; switchMode and
        // resumedToSwitch pass type 2.
        Log.i(TAG, "forceQuitApps: type = " + type);
        if (checkNullSdkManager(true)) {
            return;
        }

        mNRServiceControl.forceQuitApps(type);
    }

    /**
     * Returns false without calling the SDK until the SDK is started; initGlasses calls it on a
     * repeat init.
     */
    public boolean glassesControlResume() {
        Log.i(TAG, "glassesControlResume");
        if (checkNullSdkManager()) {
            return false;
        }

        return mNRServiceControl.onNRResume();
    }

    public boolean glassesControlPause() {
        Log.i(TAG, "glassesControlPause");
        if (checkNullSdkManager()) {
            return false;
        }

        return mNRServiceControl.onNRPause();
    }

    public String getSN() {
        String sn, id, snWrapBox;
        //sn
        sn = getGlassesSN();
        //id
        id = getGlassesID();
        //wrapbox sn
        snWrapBox = getProductWrapBoxSN();

        Log.d(TAG, "getDeviceInfo: productWrapBoxSN= " + snWrapBox);
        // Priority is the box SN if non-empty, then the glasses SN if it starts with "NR", then
        // the glasses ID; for example, box "" with SN "NR123" gives "NR123", while box "" with SN
        // "X9" gives the ID.
        if (TextUtils.isEmpty(snWrapBox)) {
            //sn 不是正式SN时取ID
            if (sn == null || !sn.startsWith("NR")) {
                sn = id;
            }

        } else {
            //如果箱子有SN，就优先取箱子上的
            sn = snWrapBox;
        }

        return sn;
    }

    /**
     * Uses the pre-init guard, so it returns the SDK value even before the started flag is set.
     */
    public String getGlassesSN() {
        Log.i(TAG, "getGlassesSN: ");
        if (checkNullSdkManager(true)) {
            return "";
        }
        return mNRServiceControl.getGlassesSN();
    }

    /**
     * Returns an empty string until the SDK is started.
     */
    public String getGlassesRunStatus(int type) {
        Log.i(TAG, "getGlassesRunStatus: " + type);
        if (checkNullSdkManager()) {
            return "";
        }
        return mNRServiceControl.getGlassesRunStatus(type);
    }

    public String getGlassesID() {
        Log.i(TAG, "getGlassesID: ");
        if (checkNullSdkManager(true)) {
            return "";
        }
        return mNRServiceControl.getGlassesID();
    }

    public int getActivatedState() {
        Log.i(TAG, "getActivatedState: ");
        if (checkNullSdkManager(true)) {
            return -1;
        }
        return mNRServiceControl.getActivatedState();
    }

    public long getActivationTime() {
        Log.i(TAG, "getActivationTime: ");
        if (checkNullSdkManager(true)) {
            return -1;
        }
        return mNRServiceControl.getActivationTime();
    }

    public boolean setActivationTime(long ts) {
        Log.i(TAG, "setActivationTime: " + ts);
        if (checkNullSdkManager(true)) {
            return false;
        }
        return mNRServiceControl.setActivationTime(ts);
    }

    /**
     * 获取当前模式
     */
    public int get2D3DState() {
        // Returns -1 before the start; _switchDisplayMode reaches it only after its own started
        // check.
        Log.i(TAG, "get2D3DState: ");
        if (checkNullSdkManager()) {
            return -1;
        }
        return mNRServiceControl.get2D3D();
    }

    /**
     * 设置模式
     */
    public int set2D3DState(int status) {
        // Returns the SDK result code, which _switchDisplayMode treats as success only when it is
        // 0; returns -1 before the start.
        Log.i(TAG, "set2D3DState: " + status);
        if (checkNullSdkManager()) {
            return -1;
        }
        return mNRServiceControl.set2D3D(status);
    }

    /**
     * Goes straight to GlassesManager, so it does not depend on the SDK handle or the started
     * flag.
     */
    public void requestDeniedPermission() {
        Log.i(TAG, "requestDeniedPermission: ");
        GlassesManager.getInstance().requestRejectPermission();
    }

    /**
     * Called with 1 from notifyConnectGlassesComplete; uses the pre-init guard.
     */
    public boolean setPowerState(int state) {
        Log.i(TAG, "setPowerState: ");
        if (checkNullSdkManager(true)) {
            return false;
        }
        return mNRServiceControl.setPowerState(state);
    }

    public int getSleepTime() {
        Log.i(TAG, "getSleepTime: ");
        if (checkNullSdkManager()) {
            return -1;
        }
        return mNRServiceControl.getSleepTime();
    }

    public int getDisplayDuty() {
        Log.i(TAG, "getDisplayDuty: ");
        if (checkNullSdkManager()) {
            return -1;
        }
        return mNRServiceControl.getDisplayDuty();
    }

    public boolean setDisplayDuty(int duty) {
        Log.i(TAG, "setDisplayDuty: " + duty);
        if (checkNullSdkManager()) {
            return false;
        }
        return mNRServiceControl.setDisplayDuty(duty);
    }

    public int getOledBrightness() {
        Log.i(TAG, "getOledBrightness: ");
        if (checkNullSdkManager()) {
            return -1;
        }
        return mNRServiceControl.getBrightness();
    }

    public boolean setOledBrightness(int brightness) {
        Log.i(TAG, "setOledBrightness: " + brightness);
        if (checkNullSdkManager()) {
            return false;
        }
        return mNRServiceControl.setBrightness(brightness);
    }

    public boolean setDebugDutyBrightPower(int i) {
        Log.i(TAG, "setDebugDutyBrightPower: " + i);
        if (checkNullSdkManager()) {
            return false;
        }
        return false;
    }

    public boolean setSleepTime(int sec) {
        Log.i(TAG, "setSleepTime: " + sec);
        if (checkNullSdkManager()) {
            return false;
        }
        return mNRServiceControl.setSleepTime(sec);
    }

    public boolean setRGBCameraState(int state) {
        Log.i(TAG, "setRGBCameraState: " + state);
        if (checkNullSdkManager()) {
            return false;
        }
        return mNRServiceControl.setRGBCameraState(state);
    }

    /**
     * Wraps the int in an NRUserProfile; returns -1 before the start.
     */
    public int setUserProfile(int profile) {
        Log.i(TAG, "setUserProfile: " + profile);
        if (checkNullSdkManager()) {
            return -1;
        }
        NRUserProfile userProfile = new NRUserProfile(profile);
        return mNRServiceControl.setUserProfile(userProfile);
    }

    public boolean setLogTrigger(int type) {
        Log.i(TAG, "setLogTrigger: " + type);
        if (checkNullSdkManager()) {
            return false;
        }
        return false;
    }

    public String getICStatus(int index) {
        Log.i(TAG, "getICStatus: " + index);
        if (checkNullSdkManager()) {
            return "";
        }
        return "";
    }

    /**
     * Before the start it returns a new empty list rather than null.
     */
    public List<Integer> getSupportedDisplayMode() {
        List<Integer> stubList = new ArrayList<>();
        Log.i(TAG, "getSupportedDisplayMode: ");
        if (checkNullSdkManager()) {
            return stubList;
        }
        return mNRServiceControl.getSupportedDisplayMode();
    }

    public String getCustomerSN() {
        Log.i(TAG, "getCustomerSN: ");
        if (checkNullSdkManager()) {
            return "";
        }
        return mNRServiceControl.getCustomerSN();
    }

    public String getCustomerID() {
        Log.i(TAG, "getCustomerID: ");
        if (checkNullSdkManager()) {
            return "";
        }
        return mNRServiceControl.getCustomerID();
    }

    public String getProductWrapBoxSN() {
        Log.i(TAG, "getProductWrapBoxSN: ");
        if (checkNullSdkManager(true)) {
            return "";
        }
        return mNRServiceControl.getProductWrapBoxSN();
    }

    public String getGlassesFw() {
        Log.i(TAG, "getGlassesFw: ");
        if (checkNullSdkManager()) {
            return "";
        }
        String result = mNRServiceControl.getGlassesFw();
        Log.i(TAG, "getGlassesFw: result=" + result);
        return result;
    }

    public String getInternalUIFw() {
        // Queries with the type from onGlassesType, which is 0 before that callback and after a
        // disconnect.
        String result = mNRServiceControl.getGlassesInternalUIFw(mGlassesType);
        Log.i(TAG, "getInternalFw: result=" + result);
        return result;
    }

    public String getGlassesUIFw() {
        Log.i(TAG, "getGlassesUIFw: ");
        if (checkNullSdkManager()) {
            return "";
        }
        String result = mNRServiceControl.getGlassesUIFw(mGlassesType);
        Log.i(TAG, "getGlassesUIFw: result=" + result);
        return result;
    }

    /**
     * 设置颜色增强开关
     * @param type
     * @return
     */
    public boolean setScreenColor(int type){
        return mNRServiceControl.setScreenColorCalibrationType(type);
    }

    /**
     * 获取颜色开关类型
     * @return
     */
    public int getScreenColor(){
        return mNRServiceControl.getScreenColorCalibrationType();
    }

    //ota

    private       OtaManager   mOtaManager;
    /**
     * Set by glassesOta; onOtaFinished reports the total OTA duration measured from it.
     */
    private       long         mOtaStartTime     = 0;
    /**
     * Shared across one OTA run: glassesOta replaces it, progress and report callbacks add keys,
     * and each onCurrentUpdateResult logs it, so later logs still carry earlier keys unless they
     * are overwritten.
     */
    private       Bundle       mOtaBundle        = new Bundle();//ota上报内容

    /**
     * ota
     */
    public boolean isNative() {
        // Returns false while no OTA manager exists yet.
        if (mOtaManager == null) {
            Log.i(TAG, "isNative: mOtaManager=null");
            return false;
        }
        boolean result = mOtaManager.isNative();
        Log.i(TAG, "isNative: " + result);
        return result;
    }

    /**
     * Creates the OTA manager from GlassesInitSetting when initGlasses has not. Returns -1 if the
     * type check gives -1 or the DP version is empty, 0 for a version of "0", and 1 for anything
     * else; for example, "2" gives 1.
     */
    public int otaCheckDp() {
        if (mOtaManager == null) {
            Log.i(TAG, "otaCheckDp: mOtaManager=null, go init .");
            mOtaManager = new OtaManager(GlassesInitSetting.getInstance().getContext());
            int type = GlassesInitSetting.getInstance().checkGlassesType();
            if (type == -1) {
                return -1;
            }
            mOtaManager.init(type);
        }

        String ret = mOtaManager.readDpVersion();
        Log.i(TAG, "otaCheckDp: dpVersion=" + ret);
        if (TextUtils.isEmpty(ret)) {
            return -1;
        }
        return "0".equals(ret) ? 0 : 1;
    }

    public int getOtaNum(String path) {
        if (mOtaManager == null) {
            Log.i(TAG, "getOtaNum: mOtaManager=null");
            return -1;
        }

        // An empty path becomes null before reaching the OTA manager, just as glassesOta does.
        if (TextUtils.isEmpty(path)) {
            path = null;
        }
        int otaNum = mOtaManager.getOtaNum(path);
        Log.i(TAG, "getOtaNum: otaNum=" + otaNum);
        return otaNum;
    }

    public void glassesOta(String path, boolean reset) {
        Log.i(TAG, "glassesOta: path=" + path + " ,forceOta=" + reset);
        if (mOtaManager == null) {
            Log.i(TAG, "glassesOta: mOtaManager=null");
            return;
        }
        // Both flags are cleared, so guarded calls return fallbacks during the OTA, and a later
        // prepareOta takes its OTA branch again.
        GlassesManager.getInstance().otaStart();
        mSdkPrepare = false;
        mIsSdkStarted = false;
        mOtaStartTime = System.currentTimeMillis();
        mOtaBundle = new Bundle();
        // reset true is labelled "reset" and false "auto"; prepareOta always passes false.
        mOtaBundle.putString("ota_trigger", reset ? "reset" : "auto");

        if (TextUtils.isEmpty(path)) {
            path = null;
        }
        mOtaManager.startOta(path, reset, otaCb, mIReportCallback);
    }


    /**
     * Used both when the OTA is skipped and as the completion passed to GlassesManager.otaFinish;
     * mGlassesCallback must already be set.
     */
    private void _otaFinish() {
        mGlassesCallback.onOtaFinish();
    }

    /**
     * ota回调
     */
    private final OtaCallback otaCb = new OtaCallback() {
        // Per-run timing state that stays on this single callback object from one OTA run to the
        // next.
        long   startTime = 0; //ota升级开始时间，用于计算时间（start,end）
        String type      = ""; // ota升级类型
        @Override
        public void onOtaProgress(String type, int progress) {
            mGlassesCallback.onOtaProgress(type,progress);

            //仅在进度为0且类型变化时记录一次Ota开始时间，用于计算时间
            if (progress==0&&!type.equals(this.type)){
                // The parameter type shadows the field: the field is updated only when progress 0
                // arrives for a different type, so a repeated type keeps its earlier start time.
                this.type = type;
                startTime = System.currentTimeMillis();
            }

            // At 100, the time since that start goes into the shared bundle (a start at t with 100
            // reached at t+90,000 stores "90000") and success is counted; failures are counted
            // from onOtaResult instead.
            if (progress == 100){
                long otaUseTime = System.currentTimeMillis() - startTime;
                mOtaBundle.putString("args_ota_time", otaUseTime+"");
                AnalyticsUtil.getInstance().otaResult(type,true);
            }

        }

        @Override
        public void onOtaResult(String type, boolean result) {
            Log.w(TAG, "onOtaResult: s = "+type+" ,b = "+result);
            if (!result){
                AnalyticsUtil.getInstance().otaResult(type,false);
            }
        }

        @Override
        public void onOtaFinished(boolean result) {
            Log.d(TAG, "onOtaFinished: result=" + result);

            Bundle bundle = new Bundle();
            bundle.putString("args_monitor_name", "ota_end_all");
            bundle.putString("args_ota_result", result ? "1" : "0");
            bundle.putString("args_ota_time_all", (System.currentTimeMillis() - mOtaStartTime) + "");
            AnalyticsProxy.logEvent("monitor", bundle);
            
            // A failed OTA signals onDeviceFailure(1) and still calls GlassesManager.otaFinish
            // with the result.
            if (!result) {
                mGlassesCallback.onDeviceFailure(1);
            }

            GlassesManager.getInstance().otaFinish(result, () -> _otaFinish());
        }

        @Override
        public void onFwVersion(int type, String version) {
            Log.w(TAG, "onFwVersion: i= "+type+" , s= "+version);
        }

        @Override
        public void onNeedOta(int type, int needOta) {
            Log.w(TAG, "onNeedOta: i = "+type+" , i1 = "+needOta);
            mGlassesCallback.onNeedOta(type,needOta);
        }

    };

    /**
     * ota上报回调
     */
    private final IReportCallback mIReportCallback = new IReportCallback() {
        @Override
        public void onCurrentUpdateResult(String type, boolean result) {
            Log.w(TAG, "onCurrentUpdateResult: type = "+type+" , result = "+result);
            // Each firmware part's result logs the shared bundle with its name and result,
            // including the versions from onCurrentFwVersion if that callback came first.
            mOtaBundle.putString("args_monitor_name", "ota_end");
            mOtaBundle.putString("args_ota_fw_name", type);
            mOtaBundle.putString("args_ota_result", result ? "1" : "0");
            AnalyticsProxy.logEvent("monitor", mOtaBundle);

        }

        @Override
        public void onCurrentFwVersion(String type, String cur, String toUpdate, boolean force) {
            Log.w(TAG, "onCurrentFwVersion: type = "+type+" , currentVersion = "+cur+" , toUpdateVersion = "+toUpdate+", force = "+force);
            mOtaBundle.putString("args_ota_fw_current_version", cur);
            mOtaBundle.putString("args_ota_fw_update_version", toUpdate);
        }

    };
}
