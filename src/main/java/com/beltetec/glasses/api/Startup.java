package com.beltetec.glasses.api;

import android.content.Context;

/**
 * The glasses service's start and stop, and its process-wide settings, in the nr_service native
 * library (NRServiceControl loads it). After each call nativeGetApiErrorCode tells its error, 0
 * for none.
 */
public class Startup {

    public static native String nativeGetNRSDKVersion();

    public static native int nativeGetApiErrorCode();

    public static native void nativeInitService(Context context);

    public static native void nativeSetServiceMode(int mode);

    public static native void nativeStartService();

    public static native boolean nativeGlassesControlInit();

    public static native void nativeGlassesControlDeInit();

    public static native boolean nativeGlassesControlPause();

    public static native boolean nativeGlassesControlResume();

    public static native void nativeSetNativeLibraryPath(String path);

    public static native void nativeStopService();

    public static native void nativeDestroyService();

    public static native void nativeForceQuitApps(int type);

    public static native void nativeSetControllerTrackingConfig(String configJson);

    public static native void nativeSetPropertyFlag(String key, int value);

    public static native Object nativeGetPropertyKeys();
}
