/*
 * Bridges Java and the glasses' native control layer: a lazily created singleton exposes native
 * getters and setters, and static entry points pass incoming control messages, key events and
 * hardware events to one registered INRControlCallback. The callback is held in a static volatile
 * field, so registration is process-wide and the latest call to setINRControlCallback wins.
 * Callers obtain the instance through getInstance and then invoke the native methods; the dispatch
 * methods need no instance.
 */
package com.beltetec.glasses.api;

public class Control {
    /**
     * volatile makes a fully built instance visible to threads that skip the synchronized block in
     * getInstance.
     */
    private static volatile Control sInstance;
    private static volatile INRControlCallback sCallback;

    private Control() {

    }

    /**
     * Double-checked locking: the unsynchronized check makes later calls cheap, and the second
     * check inside the lock stops two racing first callers from each creating an instance.
     */
    public static Control getInstance() {
        if (sInstance == null) {
            synchronized (Control.class) {
                if (sInstance == null) {
                    sInstance = new Control();
                }
            }
        }
        return sInstance;
    }

    /**
     * Passing null unregisters; events arriving afterwards are silently dropped.
     */
    public static void setINRControlCallback(INRControlCallback callback) {
        sCallback = callback;
    }

    /**
     * Each dispatcher copies sCallback into a local once, so a concurrent unregister between the
     * null check and the call cannot cause a NullPointerException.
     */
    public static void onGlassesControlMsg(int msgType) {
        INRControlCallback callback = sCallback;
        if (callback != null) callback.onGlassesControlMsg(msgType);
    }

    public static void onGlassesControlKeyEvent(int keycode, int event, int id, long nano) {
        INRControlCallback callback = sCallback;
        if (callback != null) callback.onGlassesControlKeyEvent(keycode, event, id, nano);
    }

    /**
     * The message array is handed to the callback as is, with no copy made here.
     */
    public static void onGlassesControlHardwareEvents(int level1, int level2, int id1, int id2, int cnt, byte[] message) {
        INRControlCallback callback = sCallback;
        if (callback != null) callback.onGlassesControlHardwareEvents(level1, level2, id1, id2,
                cnt, message);
    }

    /**
     * Every method from here on is native and bound to a C function by its mangled name; calling
     * one before the defining library is loaded throws UnsatisfiedLinkError.
     */
    public native boolean nativeToggleKey(int keyCode, int keyAction, int deviceId);

    public native boolean nativeSendPrivilegedActivation(int requestCode);

    public native boolean nativeSetPowerState(int state);

    public native boolean nativeSetEnvironmentLightState(int state);

    public native int nativeGetEnvironmentLightState();

    public native boolean nativeSetBrightnessState(int state);

    public native int nativeGetBrightnessState();

    public native boolean nativeSetBrightness(int brightness);

    public native int nativeGetBrightness();

    public native int nativeGetBrightnessLevelNumber();

    public native boolean nativeSetVsyncState(int state);

    public native int nativeGetVsyncState();

    public native boolean nativeSetMcuTemperatureState(int state);

    public native int nativeGetMcuTemperatureState();

    public native boolean nativeSetPSensorSwitchState(int state);

    public native int nativeGetPSensorSwitchState();

    public native boolean nativeSetPSensorNearThreshold(int data);

    public native int nativeGetPSensorNearThreshold();

    public native boolean nativeSetPSensorFarThreshold(int data);

    public native int nativeGetPSensorFarThreshold();

    public native boolean nativeSetDisplayDuty(int dutyMin);

    public native int nativeGetDisplayDuty();

    public native boolean nativeSetDisplayDefaultStartMode(int mode);

    public native int nativeGetDisplayDefaultStartMode();

    /**
     * Unlike the other getters this returns a long, so the native side can report more than 32
     * bits.
     */
    public native long nativeGetSupportedDisplayMode();

    public native boolean nativeSetDisplayState(int state);

    public native int nativeGetPowerState();

    public native boolean nativeSetMagneticState(int magneticState);

    public native int nativeGetMagneticState();

    /**
     * The array layout is defined by the native implementation, and nativeGetLedRgbMode returns
     * the same kind of array.
     */
    public native boolean nativeSetLedRgbMode(int[] param);

    public native int[] nativeGetLedRgbMode();

    public native boolean nativeSetDisplayBypassPsensorFlag(int flag);

    public native int nativeGetDisplayBypassPsensorFlag();

    public native boolean nativeSetWorldLEDState(int state);

    public native int nativeGetWorldLEDState();

    public native String nativeGetVersion();

    public native String nativeGetCustomerSN();

    public native String nativeGetCustomerID();

    public native String nativeGetProductWrapBoxSN();

    public native String nativeGetGlassesSN();

    public native String nativeGetHostID();

    public native boolean nativeSetHostID(String hostID);

    public native String nativeGetGlassesID();

    public native String nativeGetDspVersion();

    public native String nativeGet7211Version();

    public native int nativeGetSleepTime();

    public native boolean nativeSetSleepTime(int sleepTime);

    /**
     * Takes the profile as a JSON string and returns an int rather than the boolean most setters
     * here return.
     */
    public native int nativeSetUserProfile(String json);

    public native int nativeGetScreenColorCalibrationType();

    public native boolean nativeSetScreenColorCalibrationType(int type);

    public native boolean nativeStartErrorsAndEventsReport();

    public native boolean nativeSetLogTrigger(int index);

    public native String nativeGetICStatus(int index);

    public native String nativeGetGlassesRunStatus(int index);

    public native int nativeGetActivatedState();

    public native boolean nativeSetActivatedState(int state);

    public native long nativeGetActivationTime();

    public native boolean nativeSetActivationTime(long time);

    public native boolean nativeRebootGlasses();

    public native int nativeGetOLEDBrightness();

    public native boolean nativeSetOLEDBrightness(int brightness);

    public native boolean nativeSetElectrochromicLevel(int level);

    public native int nativeGetElectrochromicLevel();

    public native int nativeGetElectrochromicTotalLevel();

    public native boolean nativeSetRGBCameraState(int state);

    public native int nativeGetRGBCameraState();

    /**
     * Returns an int rather than a boolean, like nativeSetUserProfile.
     */
    public native int nativeSet2D3DState(int state);

    public native int nativeGet2D3DState();

    public native int nativeGetTemperature();

    /**
     * Display map parameters travel as raw bytes in both directions, with
     * nativeGetDisplayMapParams as the read counterpart.
     */
    public native boolean nativeSetDisplayMapParams(byte[] display_map);

    public native byte[] nativeGetDisplayMapParams();
}
