/*
 * Runs the connection lifecycle of USB glasses as a process-wide singleton, with GlassesState as a
 * small state machine. A connect starts in startGlasses, called by the app or by plug-in and
 * new-intent events. It detects the glasses type, creates an IGlasses through GlassesFactory and
 * polls it. The permission callback then moves the state to usb_connect or usb_disconnect and
 * reports to the OnConnectCallback on the main thread. otaStart and otaFinish bracket a firmware
 * update, stopping the SDK and later rechecking the USB link, and while connected an Application
 * lifecycle listener forwards pause and resume to the NRServiceControl, subject to GlassesConfig.
 */
package com.beltetec.nebula.controlmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.beltetec.glasses.servicesdk.AbsNRCallback;
import com.beltetec.glasses.servicesdk.NRServiceControl;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.callback.IOtaFinishUsbCheckCallback;
import com.beltetec.nebula.controlmanager.control.callback.OnConnectCallback;
import com.beltetec.nebula.controlmanager.control.glasses.GlassesFactory;
import com.beltetec.nebula.controlmanager.control.glasses.IGlasses;

public class GlassesManager {

    /**
     * Published through double-checked locking in getInstance; volatile makes the fully
     * constructed instance visible to other threads.
     */
    private static volatile GlassesManager sInstance;

    /**
     * Transitions: uninitialized or usb_disconnect go to start_polling in startGlasses, which
     * falls back to uninitialized when a check fails; start_polling goes to usb_connect or
     * usb_disconnect on the permission result; usb_connect goes to usb_ota in otaStart; otaFinish
     * then leads to usb_disconnect, usb_connect or start_polling.
     */
    enum GlassesState {
        uninitialized,
        start_polling,
        usb_connect,
        usb_disconnect,
        usb_ota,
    }

    private Context mContext;
    private GlassesState mGlassesState = GlassesState.uninitialized;
    //眼镜设备类型
    private int mGlassesType;
    /**
     * Created anew by each startGlasses that passes the type and permission checks;
     * requestRejectPermission and otaFinish reuse it, so they rely on an earlier startGlasses
     * having got that far.
     */
    private IGlasses mGlasses;
    /**
     * Both flags default to true; setGlassesConfig replaces this, and it is read at each use, so a
     * new config applies from the next event.
     */
    private GlassesConfig mGlassesConfig = new GlassesConfig.Builder().build();
    /**
     * Stored only by startGlasses, so plug-in and new-intent events are ignored until the app has
     * called it once.
     */
    private OnConnectCallback mConnectCallback;
    private IOtaFinishUsbCheckCallback mUsbCheckCallback;
    /**
     * Created lazily by getNRServiceControl; while it is null, pause and resume forwarding and the
     * automatic startSdk and stopSdk calls are skipped.
     */
    private NRServiceControl mNRServiceControl;


    IGlassesEvent.IDisplayEvent mIDisplayEvent = new IGlassesEvent.IDisplayEvent() {

        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {
            LogControl.d("glassesType=", glassesType, width, height);
        }

        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            LogControl.d("glassesType=", glassesType, width, height);
            // Events with a negative glasses type are dropped before the size check.
            if (glassesType < 0) {
                return;
            }
            // Only the removal of a display of exactly 3840x1080 reports onHardwareTo2D; removing
            // a 1920x1080 display, for example, is just logged.
            boolean is2K = 3840 == width && 1080 == height;
            if (is2K) {
                if (mConnectCallback != null) {
                    mConnectCallback.onHardwareTo2D();
                }
            }
        }
    };

    /**
     * Plug-in restarts the connect flow as an internal call, so an existing connection is not
     * reported again; plug-out takes the same guarded disconnect path as a refused permission.
     */
    private final IGlassesEvent.IUsbPlugEvent mIUsbPlugEvent = new IGlassesEvent.IUsbPlugEvent() {

        @Override
        public void onPlugIn(int glassesType) {
            LogControl.d("glassesType=", glassesType, "current state =" + mGlassesState);
            if (mConnectCallback == null) {
                LogControl.d("mConnectCallback is null , not handle.");
                return;
            }
            startGlasses(true, mConnectCallback);
        }

        @Override
        public void onPlugOut() {
            LogControl.d("断开连接", "current state =" + mGlassesState);
            handleUsbDisconnect();
        }
    };

    /**
     * Normal result handler, passed to GlassesFactory.create; outside the OTA recheck, its
     * onConnect(true) is what moves start_polling to usb_connect.
     */
    private final IGlasses.IPermissionResult mPermissionResult = new IGlasses.IPermissionResult() {
        @Override
        public void onUSBPermission(String name, boolean result) {
            GlassesThreadHelper.postMain(() -> {
                if (mConnectCallback != null) {
                    mConnectCallback.onUSBPermission(name, result);
                }
            });
        }

        @Override
        public void onConnect(boolean result) {
            LogControl.d("权限申请结果=", result);
            if (result) {
                // The state changes before onConnect is posted, so the lifecycle listener is
                // registered and any startGlasses call made in the meantime already sees
                // usb_connect.
                changeGlassesState(GlassesState.usb_connect);
                GlassesThreadHelper.postMain(() -> {
                    if (mConnectCallback != null) {
                        mConnectCallback.onConnect();
                    }
                });
            } else {
                handleUsbDisconnect();
            }
        }
    };

    /**
     * Installed only by otaFinish for the USB recheck after an update.
     */
    private final IGlasses.IPermissionResult mOtaPermissionResult = new IGlasses.IPermissionResult() {

        @Override
        public void onUSBPermission(String name, boolean result) {
            GlassesThreadHelper.postMain(() -> {
                if (mConnectCallback != null) {
                    mConnectCallback.onUSBPermission(name, result);
                }
            });
        }

        @Override
        public void onConnect(boolean result) {
            LogControl.d("连接结果", result);
            LogControl.d("change permission to normal usb check ");
            // The normal handler is restored first, so any later polling from plug-in or
            // requestRejectPermission reports through mPermissionResult again.
            mGlasses.setIPermissionResult(mPermissionResult);
            if (result) {
                otaFinishCheckSuccess();
            } else {
                handleUsbDisconnect();
            }
        }
    };


    /**
     * Registered on entering usb_connect and removed only on usb_disconnect, so it stays attached
     * through usb_ota and the OTA recheck.
     */
    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // On each resume while connected, the glasses are detected again; -1 means none are
            // found, so the disconnect path runs and the SDK is not resumed.
            if (mGlassesState == GlassesState.usb_connect) {
                mGlassesType = GlassesTypeUtil.checkGlassesType();
                LogControl.e("current glasses is", mGlassesType, "if -1 ,can go callback  disconnect .");
                if (mGlassesType == -1) {
                    handleUsbDisconnect();
                    return;
                }
            }
            //如果没有拔出,则自动处理前后台
            if (!mGlassesConfig.isAutoPauseResume()) {
                LogControl.d("mGlassesConfig .isAutoPauseResume()=", mGlassesConfig.isAutoPauseResume());
                return;
            }
            //没拔出,并且是自动处理的,则走onNRResume
            if (mNRServiceControl != null) {
                mNRServiceControl.onNRResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // With auto pause and resume turned off, the app must pause the SDK itself.
            if (!mGlassesConfig.isAutoPauseResume()) {
                LogControl.d("mGlassesConfig .isAutoPauseResume()=", mGlassesConfig.isAutoPauseResume());
                return;
            }
            if (mNRServiceControl != null) {
                mNRServiceControl.onNRPause();
            }
        }


        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Display and plug listeners are registered once here, for the life of the singleton, against
     * the context taken from GlassesInitSetting.
     */
    private GlassesManager() {
        mContext = GlassesInitSetting.getInstance().getContext();
        GlassesInitSetting.getInstance().registerIDisplayEvent(mIDisplayEvent);
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(mIUsbPlugEvent);
    }

    public static GlassesManager getInstance() {
        if (sInstance == null) {
            synchronized (GlassesManager.class) {
                if (sInstance == null) {
                    sInstance = new GlassesManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Static, and it creates the singleton if needed, so it can be set before the first connect.
     */
    public static void setGlassesConfig(GlassesConfig glassesConfig) {
        getInstance().mGlassesConfig = glassesConfig;
    }

    /**
     * All state changes go through here so that listener registration follows the state.
     */
    private void changeGlassesState(GlassesState glassesState) {
        LogControl.d("current state =" + mGlassesState, "change to=" + glassesState);
        mGlassesState = glassesState;
        _registerActivityLifecycle(mGlassesState);
    }

    /**
     * Ignored during usb_ota, leaving the outcome to otaFinish, and in usb_disconnect, so
     * onDisconnect fires once per loss of connection.
     */
    private void handleUsbDisconnect() {
        if (mGlassesState == GlassesState.usb_ota) {
            LogControl.d("current state =" + mGlassesState, "not handle");
            return;
        }
        if (mGlassesState == GlassesState.usb_disconnect) {
            LogControl.d("current state =" + mGlassesState, "not handle");
            return;
        }
        changeGlassesState(GlassesState.usb_disconnect);
        if (mConnectCallback != null) {
            GlassesThreadHelper.postMain(() -> mConnectCallback.onDisconnect());
        }
    }


    /**
     * Public entry point, which also replaces the stored callback.
     */
    public void startGlasses(OnConnectCallback connectCallback) {
        startGlasses(false, connectCallback);
    }

    private void startGlasses(boolean isInternal, OnConnectCallback connectCallback) {
        LogControl.e("intern=" + isInternal, "current state = " + mGlassesState);
        if (connectCallback == null) {
            LogControl.e("connectCallback == null");
            return;
        }
        mConnectCallback = connectCallback;
        //如果startGlasses接口触发,并且状态为已经连接,则直接callback连接成功..
        if (!isInternal && mGlassesState == GlassesState.usb_connect) {
            LogControl.e("current state =" + mGlassesState, "already connect. to callback connect.");
            GlassesThreadHelper.postMain(() -> {
                if (mConnectCallback != null) {
                    mConnectCallback.onConnect();
                }
            });
            return;
        }
        // A new start is allowed only from uninitialized or usb_disconnect; start_polling,
        // usb_connect and usb_ota are left alone.
        if (!(mGlassesState == GlassesState.uninitialized || mGlassesState == GlassesState.usb_disconnect)) {
            LogControl.e("current state =" + mGlassesState, "not handle.");
            return;
        }
        changeGlassesState(GlassesState.start_polling);
        //查询眼镜设备类型
        mGlassesType = GlassesTypeUtil.checkGlassesType();
        LogControl.e("current glasses is", mGlassesType);
        // For -1 the state returns to uninitialized, so a later plug-in or call can retry.
        if (mGlassesType == -1) {
            changeGlassesState(GlassesState.uninitialized);
            return;
        }
        //回调出去眼镜的类型
        if (mConnectCallback != null) {
            GlassesThreadHelper.postMain(() -> mConnectCallback.onGlassesType(mGlassesType));
        }
        //ella 需要相机权限..,相机权限需要客户自行申请.
        if (mGlassesType == 1 || mGlassesType == 5) {
            LogControl.e("ella glasses check camera permission");
            if (!hasRunPermission(mContext, Manifest.permission.CAMERA)) {
                LogControl.e("mGlassesType=" + mGlassesType, "glasses not camera permission.");
                GlassesThreadHelper.postMain(() -> mConnectCallback.onRunPermission(false, Manifest.permission.CAMERA));
                changeGlassesState(GlassesState.uninitialized);
                return;
            }
        }
        // The factory gets mPermissionResult, so this polling ends in its onConnect.
        mGlasses = GlassesFactory.create(mGlassesType, mPermissionResult);
        // Polling is handed to GlassesThreadHelper.post, not postMain, so startGlasses returns
        // before any permission result.
        GlassesThreadHelper.post(() -> mGlasses.startPolling());

    }

    /**
     * 仅在start_polling状态下重新开始轮询,不走整个流程.
     */
    public void requestRejectPermission() {
        LogControl.d("current state =" + mGlassesState);
        if (mGlassesState != GlassesState.start_polling) {
            LogControl.d("not start_polling return !!");
            return;
        }
        // Reuses mGlasses from the last startGlasses without detecting the type again.
        GlassesThreadHelper.post(() -> mGlasses.startPolling());
    }

    /**
     * 一些手机可能无法收到广播,但是可以收到newIntent
     */
    public void sendOnNewIntent(Intent intent) {
        // Only USB attach intents count; others return at once, and an attach is handled the same
        // way as onPlugIn.
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            return;
        }
        LogControl.d("一些手机可能无法收到广播,但是可以收到newIntent", "current state =" + mGlassesState, "mConnectCallback=" + mConnectCallback);
        if (mConnectCallback == null) {
            LogControl.d("mConnectCallback is null , not handle.");
            return;
        }
        startGlasses(true, mConnectCallback);
    }

    private boolean hasRunPermission(Context context, String permission) {
        boolean result = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName()));
        LogControl.d("permission=", result);
        return result;
    }

    /**
     * Success path shared by otaFinish and the OTA recheck: it marks usb_connect, notifies
     * mUsbCheckCallback if set, then starts the SDK only if the config allows it and the service
     * control exists.
     */
    private void otaFinishCheckSuccess() {
        changeGlassesState(GlassesState.usb_connect);
        GlassesThreadHelper.postMain(() -> {
            if (mUsbCheckCallback != null) {
                mUsbCheckCallback.onConnect();
            }
        });
        //不需要自动处理startSdk时跳过
        if (!mGlassesConfig.isAutoOtaFinishStartSDK()) {
            LogControl.d("mGlassesConfig .isAutoOtaFinishStartSDK()= true , skip default startSdk.");
            return;
        }
        if (mNRServiceControl != null) {
            mNRServiceControl.startSdk();
        }
    }

    public void otaStart() {
        LogControl.d("current state =" + mGlassesState);
        if (mGlassesState == GlassesState.usb_ota) {
            LogControl.d("current state =" + mGlassesState, "same GlassesState not handle.");
            return;
        }
        // OTA can start only from usb_connect; the SDK is stopped first, and only when it is
        // running.
        if (mGlassesState != GlassesState.usb_connect) {
            LogControl.d("current state =" + mGlassesState, "State error , not ota.");
            return;
        }
        if (mNRServiceControl != null && mNRServiceControl.isStartSdk()) {
            mNRServiceControl.stopSdk();
        }
        changeGlassesState(GlassesState.usb_ota);
    }

    public void otaFinish(boolean otaResult, IOtaFinishUsbCheckCallback usbCheckCallback) {
        LogControl.d("otaResult=" + otaResult);
        // A failed OTA goes straight to usb_disconnect, bypassing the usb_ota guard in
        // handleUsbDisconnect.
        if (!otaResult) {
            changeGlassesState(GlassesState.usb_disconnect);
            if (mConnectCallback != null) {
                GlassesThreadHelper.postMain(() -> mConnectCallback.onDisconnect());
            }
            return;
        }
        // Without a check callback the recheck is skipped and the OTA counts as done at once, as
        // it also does for glasses type 1.
        if (usbCheckCallback == null) {
            LogControl.d("callback=null to success.");
            mUsbCheckCallback = null;
            otaFinishCheckSuccess();
            return;
        }
        mUsbCheckCallback = usbCheckCallback;
        if (mGlassesType == 1) {
            LogControl.d("glasses is Ella, to success.");
            otaFinishCheckSuccess();
            return;
        }
        LogControl.d("change permission to ota finish check ");
        // Otherwise the OTA handler is swapped in and polling restarts from start_polling, ending
        // in mOtaPermissionResult.onConnect.
        mGlasses.setIPermissionResult(mOtaPermissionResult);
        changeGlassesState(GlassesState.start_polling);
        // Runs on the calling thread rather than being posted, unlike in startGlasses.
        mGlasses.startPolling();
    }

    public NRServiceControl getNRServiceControl(AbsNRCallback callback) {
        // Built only once; on later calls the callback argument is ignored and the first instance
        // is returned.
        if (mNRServiceControl == null) {
            mNRServiceControl = new NRServiceControl(mContext, callback);
        }
        return mNRServiceControl;
    }

    private void _registerActivityLifecycle(GlassesState state) {
        if (mContext == null) {
            LogControl.d("context = null");
            return;
        }
        // Unregistering first keeps the listener from being added twice when usb_connect is
        // entered again, as after an OTA recheck; states other than these two leave registration
        // as it is.
        if (state == GlassesState.usb_connect) {
            LogControl.d(state, " to register activity lifecycle");
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        if (state == GlassesState.usb_disconnect) {
            LogControl.d(state, "to unregister activity lifecycle");
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }
}
