/*
 * Thin wrappers over android.util.Log that write str under the fixed tag "Glasses" at info, error
 * or debug level, ignoring format.
 */
package ai.nreal.glasses.control;

import android.util.Log;

@SuppressWarnings("unused")
public class XLog {

    static final String TAG = "Glasses";

    public static void i(String format, String str) {
        Log.i(TAG, str);
    }

    public static void e(String format, String str) {
        Log.e(TAG, str);
    }

    public static void d(String format, String str) {
        Log.d(TAG, str);
    }
}
