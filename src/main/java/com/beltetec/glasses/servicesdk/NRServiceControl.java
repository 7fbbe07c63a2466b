/*
 * Wraps the native glasses service in one object. startSdk initializes, starts and connects the
 * service, and stopSdk undoes those steps in reverse order. Between those calls, most getters and
 * setters first check the started flag and return -1, false, an empty string or an empty list when
 * the SDK is not running. Otherwise they call a native method and pass any nonzero native error
 * code to the callback. Identifier, firmware and display-mode queries are cached in a CacheModel
 * that each startSdk call replaces. Glasses events arrive through one listener registered in the
 * constructor, which forwards them to the callback or only logs them when no callback is set.
 */
package com.beltetec.glasses.servicesdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltetec.glasses.api.Control;
import com.beltetec.glasses.api.INRControlCallback;
import com.beltetec.glasses.api.Startup;
import com.beltetec.glasses.servicesdk.helper.OtaHelper;
import com.beltetec.glasses.servicesdk.model.CacheModel;
import com.beltetec.glasses.servicesdk.model.NRUserProfile;
import com.beltetec.logcontrol.LogControl;

import dalvik.system.BaseDexClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 对外service sdk封装，藉由此类实现业务控制。
 * <p>
 * 若callback为空，眼镜事件仅打印日志。
 */
public class NRServiceControl {
    /**
     * Passed to native init, used to find the class loader that holds libnr_service.so, and handed
     * to OtaHelper for the internal UI firmware lookup.
     */
    private final Context mContext;
    /**
     * May be null; in that case key and hardware events are only logged, and checkError only logs
     * error codes.
     */
    private AbsNRCallback mAbsNRCallback;
    /**
     * Per-session cache of values read from the glasses. It is null until the first startSdk, so
     * readers touch it only after the isStartSdk guard, which can only turn true after startSdk
     * has assigned it.
     */
    private CacheModel mCacheModel;
    /**
     * Set from the final control-init result in startSdk and cleared by stopSdk; while false,
     * guarded methods return their not-started values.
     */
    private boolean isStartSdk = false;

    static {
        // Loads libnr_service.so once, when the class is initialized, so the native methods used
        // below can be bound; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("nr_service");
    }

    /**
     * Does not start the service: startSdk must succeed before guarded methods return real values.
     * callback may be null.
     */
    public NRServiceControl(Context context, AbsNRCallback callback) {
        mContext = context;
        mAbsNRCallback = callback;
        // The version query does not depend on startSdk, so it is logged as soon as an instance is
        // built.
        LogControl.d("sdkVersion=", Startup.nativeGetNRSDKVersion());


        // Registers the listener through the static Control setter. Each handler reads
        // mAbsNRCallback when the event arrives and falls back to logging when it is null.
        Control.setINRControlCallback(new INRControlCallback() {
            @Override
            public void onGlassesControlMsg(int msgID) {
                // Status messages are logged even when a callback is set, unlike key and hardware
                // events.
                LogControl.d("status=", msgID);
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onGlassesControlMsg(msgID);
                }
            }

            @Override
            public void onGlassesControlKeyEvent(int keyType, int keyEvent, int hardwareType, long time) {
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onGlassesControlKeyEvent(keyType, keyEvent, hardwareType, time);
                } else {
                    LogControl.d(keyType + "," + keyEvent + "," + hardwareType + "," + time);
                }
            }

            @Override
            public void onGlassesControlHardwareEvents(int what, int arg1, int arg2, int arg3, int arg4, byte[] data) {
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onGlassesControlHardwareEvents(what, arg1, arg2, arg3, arg4, data);
                } else {
                    // Builds an uppercase two-digit hex dump of the payload for the log; for
                    // example, bytes {0x0A, 0xFF} become "0AFF".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte datum : data) {
                        stringBuilder.append(String.format("%02X", datum));
                    }
                    LogControl.d(what + "," + arg1 + "," + arg2 + "," + arg3 + "," + arg4, stringBuilder.toString());
                }
            }
        });

    }

    /**
     * Index 1 of a fresh stack trace is the method that called this overload, such as set2D3D. The
     * log therefore names the public API without each caller passing its own name.
     */
    private void checkError() {
        checkError(new Throwable().getStackTrace()[1].getMethodName());
    }

    /**
     * Reads the error code from the native layer. A value of 0 is ignored; any other value is
     * logged with the given name and passed to onServiceMethodError when a callback is set. Each
     * native call below is followed by this check, so the name matches the call just made.
     */
    private void checkError(String preMethodName) {
        int errorCode = Startup.nativeGetApiErrorCode();
        if (errorCode != 0) {
            LogControl.d("preMethodName", preMethodName, "errorCode", errorCode);
            if (mAbsNRCallback != null) {
                mAbsNRCallback.onServiceMethodError(errorCode);
            }
        }
    }

    public boolean isStartSdk() {
        // Stack index 1 is the guarded method that asked, so every guard check leaves a log line
        // naming its caller.
        String preMethodName = new Throwable().getStackTrace()[1].getMethodName();
        LogControl.d("preMethodName", preMethodName, "isStartSdk", isStartSdk);
        return isStartSdk;
    }

    public synchronized boolean startSdk() {
        // Starts with service mode 1.
        return startSdk(1);
    }

    /**
     * Steps run in a fixed order: service init, optional service mode, service start, then glasses
     * control init. The method is synchronized, so two starts on one instance do not interleave.
     */
    public synchronized boolean startSdk(int serviceMode) {
        LogControl.d("startSdk: ");
        //Init sdk.
        Startup.nativeInitService(mContext);
        checkError("nativeInitService");
        // The loaded native library may lack nativeSetServiceMode. The UnsatisfiedLinkError is
        // swallowed, and the start continues without setting a mode.
        try {
            Startup.nativeSetServiceMode(serviceMode);
            checkError("nativeSetServiceMode");
        } catch (UnsatisfiedLinkError ignore) {
            LogControl.d("startSdk: not implementation found for void  nativeSetServiceMode ");
        }
        //Start sdk.
        Startup.nativeStartService();
        checkError("nativeStartService");
        boolean isGlassesControlInit = Startup.nativeGlassesControlInit();
        checkError("nativeGlassesControlInit");
        // A fresh cache is made on every start, even a failed one, so identifiers cached in an
        // earlier session are read again.
        mCacheModel = new CacheModel();

        // Exactly one retry: the control layer is de-initialized and initialized again. A second
        // failure leaves the SDK unstarted.
        if (!isGlassesControlInit) {
            LogControl.d("startSdk: again init.");
            Startup.nativeGlassesControlDeInit();
            checkError("nativeGlassesControlDeInit");
            isGlassesControlInit = Startup.nativeGlassesControlInit();
            checkError("nativeGlassesControlInit");
        }

        // Every guarded method below depends on this flag, so it follows the final init result and
        // not the first attempt.
        isStartSdk = isGlassesControlInit;
        if (isGlassesControlInit) {
            LogControl.d("startSdk: success.");
            // Error and event reporting is switched on only after control init has succeeded.
            Control.getInstance().nativeStartErrorsAndEventsReport();
            checkError("nativeStartErrorsAndEventsReport");
            // The context's class loader must be a BaseDexClassLoader, or the cast throws
            // ClassCastException. findLibrary returns the full path of libnr_service.so, or null
            // when the library is not found.
            BaseDexClassLoader classLoader = (BaseDexClassLoader) mContext.getClassLoader();
            String nrServicePath = classLoader.findLibrary("nr_service");
            LogControl.e(" nrServicePath=" + nrServicePath);
            if (!TextUtils.isEmpty(nrServicePath)){
                // Removing the file name leaves the directory; for example,
                // ".../lib/arm64/libnr_service.so" becomes ".../lib/arm64/", which is passed to
                // the native side as its library path.
                nrServicePath = nrServicePath.replace("libnr_service.so", "");
                LogControl.e("library_nr_api parent =" + nrServicePath);
                Startup.nativeSetNativeLibraryPath(nrServicePath);
                checkError("nativeSetNativeLibraryPath");
            }
        } else {
            LogControl.d("startSdk: failed.");
        }
        return isGlassesControlInit;
    }

    public void stopSdk() {
        LogControl.d("stopSdk: ");
        // Force-quits app types 1 and 2 first, then undoes startSdk in reverse: control de-init,
        // stop service, destroy service. There is no isStartSdk guard, so these native calls run
        // even if a start never succeeded.
        forceQuitApps(1);
        forceQuitApps(2);
        Startup.nativeGlassesControlDeInit();
        checkError("nativeGlassesControlDeInit");
        Startup.nativeStopService();
        checkError("nativeStopService");
        Startup.nativeDestroyService();
        checkError("nativeDestroyService");
        // From here on, guarded methods return their not-started values. The cache object stays
        // until the next startSdk replaces it.
        isStartSdk = false;
        LogControl.d("stopSdk: end.");
    }

    /**
     * @param state 0:3d mode,1:2d mode,2:fake 3d.
     */
    public int set2D3D(int state) {
        // This -1 means the SDK is not started, not a display mode.
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeSet2D3DState(state);
        // The stack-based overload reports this failure under the name set2D3D.
        checkError();
        LogControl.d("state", state, "set2D3DState", result);
        return result;
    }

    /**
     * @return 0:3d mode,1:2d mode,2:fake 3d.
     */
    public int get2D3D() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGet2D3DState();
        checkError();
        LogControl.d("get2D3DState", result);
        return result;
    }

    public boolean onNRPause() {
        if (!isStartSdk()) return false;
        // Returns false both when the SDK is not started and when the native pause fails, so
        // callers cannot tell the two apart.
        boolean result = Startup.nativeGlassesControlPause();
        checkError();
        LogControl.d("glassesControlPause", result);
        return result;
    }

    public boolean onNRResume() {
        if (!isStartSdk()) return false;
        boolean result = Startup.nativeGlassesControlResume();
        checkError();
        LogControl.d("glassesControlResume", result);
        return result;
    }

    /**
     * 强停当前运行的app
     * <p>
     * type的含义为：
     * <p>
     * 0x01  US APP
     * <p>
     * 0x02  Android全家桶
     */
    public void forceQuitApps(int type) {
        LogControl.d("type", type);
        // Not guarded by isStartSdk, so the request reaches the native side even before startSdk;
        // stopSdk relies on this for types 1 and 2.
        Startup.nativeForceQuitApps(type);
        checkError();
    }

    public void setControllerTrackingConfig(String configJson) {
        LogControl.d("config", configJson);
        // The JSON string is passed through unchanged and is not parsed here; like forceQuitApps,
        // this call has no start guard.
        Startup.nativeSetControllerTrackingConfig(configJson);
        checkError();
    }

    /**
     * 获取设备出厂序列号
     */
    public String getGlassesSN() {
        if (!isStartSdk()) return "";
        // Read-through cache: a non-empty cached value is returned without a native call. An empty
        // or null result is never treated as cached, so the query repeats until a non-empty value
        // arrives.
        if (!TextUtils.isEmpty(mCacheModel.glassesSN)) {
            LogControl.d("mCacheModel.glassesSN=", mCacheModel.glassesSN);
            return mCacheModel.glassesSN;
        }
        String result = Control.getInstance().nativeGetGlassesSN();
        mCacheModel.glassesSN = result;
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * @param runningFor 0x0000 original bytes
     *                   <p>
     *                   0x0001 decimal of glasses running state
     *                   <p>
     *                   0x0002 glasses working state
     *                   <p>
     *                   0x0003 dynamic firmware built time
     *                   <p>
     *                   0x0004 display link base time
     *                   <p>
     *                   0x0005 active status
     *                   <p>
     *                   0x0006 dongle sn
     */
    public String getGlassesRunStatus(int runningFor) {
        if (!isStartSdk()) return "";
        // Not cached: each call queries the glasses again, with runningFor choosing which status
        // string is returned.
        String result = Control.getInstance().nativeGetGlassesRunStatus(runningFor);
        LogControl.d("flag=", runningFor, "result=", result);
        checkError();
        return result;
    }

    /**
     * 获取设备生产编号
     */
    public String getGlassesID() {
        if (!isStartSdk()) return "";
        // Same read-through cache as getGlassesSN, stored in glassesID.
        if (!TextUtils.isEmpty(mCacheModel.glassesID)) {
            LogControl.d("mCacheModel.glassesID=", mCacheModel.glassesID);
            return mCacheModel.glassesID;
        }
        String result = Control.getInstance().nativeGetGlassesID();
        mCacheModel.glassesID = result;
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 获取客户库存序列号
     */
    public String getCustomerSN() {
        if (!isStartSdk()) return "";
        // Same read-through cache as getGlassesSN, stored in customerSN.
        if (!TextUtils.isEmpty(mCacheModel.customerSN)) {
            LogControl.d("mCacheModel.customerSN=", mCacheModel.customerSN);
            return mCacheModel.customerSN;
        }
        String result = Control.getInstance().nativeGetCustomerSN();
        mCacheModel.customerSN = result;
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 获取客户Id
     */
    public String getCustomerID() {
        if (!isStartSdk()) return "";
        // Same read-through cache as getGlassesSN, stored in customerID.
        if (!TextUtils.isEmpty(mCacheModel.customerID)) {
            LogControl.d("mCacheModel.customerID=", mCacheModel.customerID);
            return mCacheModel.customerID;
        }
        String result = Control.getInstance().nativeGetCustomerID();
        mCacheModel.customerID = result;
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 获取box包装序列号
     */
    public String getProductWrapBoxSN() {
        if (!isStartSdk()) return "";
        // Same read-through cache as getGlassesSN, stored in productWrapBoxSN.
        if (!TextUtils.isEmpty(mCacheModel.productWrapBoxSN)) {
            LogControl.d("mCacheModel.productWrapBoxSN=", mCacheModel.productWrapBoxSN);
            return mCacheModel.productWrapBoxSN;
        }
        String result = Control.getInstance().nativeGetProductWrapBoxSN();
        mCacheModel.productWrapBoxSN = result;
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 查询激活状态
     */
    public int getActivatedState() {
        if (!isStartSdk()) return -1;
        // Not cached, so each call returns the current native state.
        int result = Control.getInstance().nativeGetActivatedState();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setActivationTime(long timestamp) {
        if (!isStartSdk()) return false;
        boolean result = Control.getInstance().nativeSetActivationTime(timestamp);
        LogControl.d("activation_time", timestamp, "result=", result);
        checkError();
        return result;
    }

    public long getActivationTime() {
        // Here -1 also serves as the not-started value.
        if (!isStartSdk()) return -1;
        long result = Control.getInstance().nativeGetActivationTime();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * state
     * <p>
     * 0x00,  设置的 power off;
     * <p>
     * 0x01， set sleep 模式；
     */
    public boolean setPowerState(int state) {
        if (!isStartSdk()) return false;
        boolean result = Control.getInstance().nativeSetPowerState(state);
        LogControl.d("state", state, "result=", result);
        checkError();
        return result;
    }

    /**
     * 设置 auto sleep delay time
     * time
     * <p>
     * 0: sleep;
     * <p>
     * 5: set delay time 5 seconds;
     * <p>
     * -1: set no timeout state;
     */
    public boolean setSleepTime(int sleepTime) {
        if (!isStartSdk()) return false;
        // Sets power state 1 (sleep mode, per setPowerState) before the delay. That call's boolean
        // result is discarded; its errors are still reported by its own checkError, and only the
        // delay result is returned.
        setPowerState(1);
        boolean result = Control.getInstance().nativeSetSleepTime(sleepTime);
        LogControl.d("state", sleepTime, "result=", result);
        checkError();
        return result;
    }

    public int getSleepTime() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetSleepTime();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 设置摄像头录像功能开启，关闭
     */
    public boolean setRGBCameraState(int state) {
        if (!isStartSdk()) return false;
        boolean result = Control.getInstance().nativeSetRGBCameraState(state);
        LogControl.d("state", state, "result=", result);
        checkError();
        return result;
    }

    /**
     * 以json形式设置用户信息，userProfile为空时传入空字符串。
     */
    public int setUserProfile(NRUserProfile userProfile) {
        if (!isStartSdk()) return -1;
        // A null profile sends an empty string instead of JSON.
        String result = "";
        if (userProfile != null) {
            result = userProfile.toJson();
        }
        int i = Control.getInstance().nativeSetUserProfile(result);
        LogControl.d("jsonStr", result, "result=", i);
        checkError();
        return i;
    }

    public List<Integer> getSupportedDisplayMode() {
        // A new empty list is returned when the SDK is not started.
        List<Integer> list = new ArrayList<>();
        if (!isStartSdk()) return list;
        // An empty cached list counts as not cached, so a device reporting none of the three modes
        // is queried on every call. When the cache is used, callers receive the cached list
        // instance itself.
        if (mCacheModel.supportedDisplayMode != null && mCacheModel.supportedDisplayMode.size() > 0) {
            LogControl.d("mCacheModel.supportedDisplayMode=", mCacheModel.supportedDisplayMode);
            return mCacheModel.supportedDisplayMode;
        }

        long result = Control.getInstance().nativeGetSupportedDisplayMode();
        checkError();
        // Decodes the native bitmask into mode numbers: bit 0x2 gives 2, 0x4 gives 3, and 0x8
        // gives 4; other bits are ignored. For example, 0x0A yields [2, 4], and 0x01 yields an
        // empty list.
        if ((result & 0x00000002) == 0x00000002) {
            list.add(2);
        }
        if ((result & 0x00000004) == 0x00000004) {
            list.add(3);
        }
        if ((result & 0x00000008) == 0x00000008) {
            list.add(4);
        }

        mCacheModel.supportedDisplayMode = list;
        LogControl.d("result=", result, "list=", list);
        return list;
    }

    public int getBrightness() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetBrightness();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setBrightness(int brightness) {
        if (!isStartSdk()) return false;
        boolean result = Control.getInstance().nativeSetBrightness(brightness);
        LogControl.d("brightness" + "=" + brightness, "result=", result);
        checkError();
        return result;
    }

    public int getDisplayDuty() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetDisplayDuty();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setDisplayDuty(int duty) {
        if (!isStartSdk()) return false;
        boolean result = Control.getInstance().nativeSetDisplayDuty(duty);
        LogControl.d("duty=", duty, "result=", result);
        checkError();
        return result;
    }

    public int getBrightnessLevelNumber() {
        if (!isStartSdk()) return -1;
        // Not cached; -1 means the SDK is not started.
        int result = Control.getInstance().nativeGetBrightnessLevelNumber();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 获取眼镜MCU硬件编码
     */
    public String getMcuFw() {
        if (!isStartSdk()) return "";
        if (!TextUtils.isEmpty(mCacheModel.mcu)) {
            LogControl.d("mCacheModel.mcu=", mCacheModel.mcu);
            return mCacheModel.mcu;
        }
        // The MCU string comes from nativeGetVersion and is cached in mcu, with the same
        // empty-string rule as getGlassesSN.
        String result = Control.getInstance().nativeGetVersion();
        mCacheModel.mcu = result;
        checkError();
        LogControl.d("mcu=", result);
        return result;
    }

    /**
     * 获取眼镜DP硬件编码
     */
    public String getDpFw() {
        if (!isStartSdk()) return "";
        if (!TextUtils.isEmpty(mCacheModel.dp)) {
            LogControl.d("mCacheModel.dp=", mCacheModel.dp);
            return mCacheModel.dp;
        }
        // The DP string comes from nativeGet7211Version and is cached in dp.
        String result = Control.getInstance().nativeGet7211Version();
        mCacheModel.dp = result;
        checkError();
        LogControl.d("dp=", result);
        return result;
    }

    /**
     * 获取眼镜DSP硬件编码
     */
    public String getDspFw() {
        if (!isStartSdk()) return "";
        if (!TextUtils.isEmpty(mCacheModel.dsp)) {
            LogControl.d("mCacheModel.dsp=", mCacheModel.dsp);
            return mCacheModel.dsp;
        }
        // The DSP string comes from nativeGetDspVersion and is cached in dsp.
        String result = Control.getInstance().nativeGetDspVersion();
        checkError();
        mCacheModel.dsp = result;
        LogControl.d("dsp=", result);
        return result;
    }

    /**
     * 由MCU、DP、DSP硬件编码组合出眼镜固件版本
     */
    public String getGlassesFw() {
        if (!isStartSdk()) return "";
        // Joins the three parts through OtaHelper; each part comes from the cache or a single
        // native query. Errors are reported inside the three getters, so no checkError is needed
        // here.
        String result = OtaHelper.buildUpFw(getMcuFw(), getDpFw(), getDspFw());
        LogControl.d("result=", result);
        return result;
    }

    public String getGlassesUIFw(int type) {
        if (!isStartSdk()) return "";
        // Same three parts as getGlassesFw, formatted together with the glasses type by
        // OtaHelper.buildUpUIFw.
        String result = OtaHelper.buildUpUIFw(type, getMcuFw(), getDpFw(), getDspFw());
        LogControl.d("glassesType=", type, "result=", result);
        return result;
    }

    ////////////////////////////////////////////////ota///////////////////////////////////////////////////


    public String getGlassesInternalUIFw(int type) {
        // Looked up from the context through OtaHelper rather than from the glasses, so there is
        // no start guard.
        String result = OtaHelper.getInternalUIFw(mContext, type);
        LogControl.d("glassesType=", type, "result=", result);
        return result;
    }

    /**
     * 设置是否开始长按事件
     */
    public boolean enableLongPress(boolean enable) {
        if (!isStartSdk()) return false;
        // Shortcut for toggleKey with key type 2 and key function 3; enable maps to flag 1 and
        // disable to 0.
        boolean result = Control.getInstance().nativeToggleKey(2, 3, enable ? 1 : 0);
        LogControl.d("flag=", enable, "result=", result);
        checkError();
        return result;
    }

    public boolean setDisplayState(boolean enable) {
        if (!isStartSdk()) return false;
        // The boolean is mapped to 1 or 0 for the native call.
        boolean result = Control.getInstance().nativeSetDisplayState(enable ? 1 : 0);
        LogControl.d("flag=", enable, "result=", result);
        checkError();
        return result;
    }

    /**
     * @param flag: 0 to disable, 1 to enable
     */
    public boolean toggleKey(int key_type, int key_function, int flag) {
        if (!isStartSdk()) return false;
        // All three arguments pass through unchanged; enableLongPress is one fixed use of this
        // call.
        boolean result = Control.getInstance().nativeToggleKey(key_type, key_function, flag);
        LogControl.d("key_type=", key_type, "key_function=", key_function, "flag=", flag, "result=", result);
        checkError();
        return result;
    }

    /**
     * 设置display启动模式
     */
    public boolean setDisplayDefaultStartMode(int mode) {
        if (!isStartSdk()) return false;
        // The mode is passed unchanged; getDisplayDefaultStartMode reads it back.
        boolean result = Control.getInstance().nativeSetDisplayDefaultStartMode(mode);
        LogControl.d("state=", mode, "result=", result);
        checkError();
        return result;
    }

    /**
     * @return 0:3d mode,1:2d mode,2:fake 3d
     */
    public int getDisplayDefaultStartMode() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetDisplayDefaultStartMode();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * @param type 0x04 为 校正模式1 (2D)   0x08 为 校正模式2(3D)
     */
    public boolean setScreenColorCalibrationType(int type) {
        if (!isStartSdk()) return false;
        // The type is passed unchanged; use the values listed above.
        boolean result = Control.getInstance().nativeSetScreenColorCalibrationType(type);
        LogControl.d("state=", type, "result=", result);
        checkError();
        return result;
    }

    /**
     * @return 0x04 为 校正模式1 (2D)   0x08 为 校正模式2(3D)
     */
    public int getScreenColorCalibrationType() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetScreenColorCalibrationType();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public void setNrLoaderSwitch(boolean isNeedInject) {
        if (!isStartSdk()) return;
        LogControl.d("flag=", isNeedInject);
        // Same native call as setPropertyFlag, with the key fixed to "nr_property_loader" and the
        // boolean mapped to 1 or 0.
        Startup.nativeSetPropertyFlag("nr_property_loader", isNeedInject ? 1 : 0);
        checkError();
    }

    public void setPropertyFlag(String key, int value) {
        if (!isStartSdk()) return;
        LogControl.d(key, value);
        // Unlike forceQuitApps, this call is skipped entirely when the SDK is not started.
        Startup.nativeSetPropertyFlag(key, value);
        checkError();
    }

    public List<String> getPropertyKeys() {
        List<String> keysList = new ArrayList<>();
        if (!isStartSdk()) return keysList;
        // The native method returns an Object that must be a String[], or the cast throws. Its
        // entries are copied into a new ArrayList, and the error check runs after the copy.
        String[] keys = (String[]) Startup.nativeGetPropertyKeys();
        keysList.addAll(Arrays.asList(keys));
        LogControl.d("keys=", keysList);
        checkError();
        return keysList;
    }

    /**
     * 设置P-Sensor的开关
     *
     * state[uint32]
     *
     *     0x01: Enable P-Sensor function;
     *
     *     0x02: Disable P-Sensor function;
     */
    public boolean setPSensorSwitchState(int state) {
        if (!isStartSdk()) return false;
        // The state is passed unchanged; 0x01 enables and 0x02 disables, per the values above.
        boolean result = Control.getInstance().nativeSetPSensorSwitchState(state);
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * @return
     *
     * 0x01: Indicate P-Sensor function is enable;
     *
     * 0x02: Indicate P-Sensor function is disable.
     */
    public int getPSensorSwitchState() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetPSensorSwitchState();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * 立即重启眼镜
     */
    public boolean rebootGlasses() {
        if (!isStartSdk()) return false;
        // Returns the native result immediately, without waiting for the glasses to come back.
        boolean result = Control.getInstance().nativeRebootGlasses();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * rgbModes[internal non-dynamic positions active mode, internal non-dynamic positions disable mode,internal dynamic positions, external position]
     */
    public boolean setLedRgbMode(int[] rgbModes) {
        if (!isStartSdk()) return false;
        // Takes four modes in the slot order documented above, passed unchanged to the native
        // side.
        boolean result = Control.getInstance().nativeSetLedRgbMode(rgbModes);
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    /**
     * @return rgbModes[internal non-dynamic positions active mode, internal non-dynamic positions disable mode,internal dynamic positions, external position]
     */
    public int[] getLedRgbMode() {
        // Returns four -1 entries, one per slot, so the not-started result has the same shape as a
        // real reading.
        if (!isStartSdk()) return new int[]{-1, -1, -1, -1};
        int[] result = Control.getInstance().nativeGetLedRgbMode();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setElectrochromicLevel(int level) {
        if (!isStartSdk()) return false;
        // The level is passed unchanged and not range-checked here.
        boolean result = Control.getInstance().nativeSetElectrochromicLevel(level);
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getElectrochromicLevel() {
        if (!isStartSdk()) return -1;
        int result = Control.getInstance().nativeGetElectrochromicLevel();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getElectrochromicTotalLevel() {
        if (!isStartSdk()) return -1;
        // Not cached, like getElectrochromicLevel; -1 means the SDK is not started.
        int result = Control.getInstance().nativeGetElectrochromicTotalLevel();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

}
