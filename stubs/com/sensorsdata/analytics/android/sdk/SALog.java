// Stand-in for the Sensors analytics SDK (not served here): its log, on android.util.Log.
package com.sensorsdata.analytics.android.sdk;

import android.util.Log;

public class SALog {
    private static final String TAG = "SA.SALog";

    public static void printStackTrace(Exception e) {
        Log.w(TAG, e);
    }
}
