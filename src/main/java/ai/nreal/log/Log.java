/*
 * Sends log messages to android.util.Log under tags prefixed with "nebula_", and also offers
 * String.format variants. init, appenderFlush and appenderClose do nothing, and getXlogPaths
 * returns a new empty list, so callers can run the full lifecycle without effect.
 */
package ai.nreal.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Log {
    /**
     * Prepended to every tag, so a call with tag "Camera" logs under "nebula_Camera".
     */
    private static final String TAG_PREFIX = "nebula_";

    public static void init(Context context) {
    }

    public static void appenderFlush(boolean isSync) {
    }

    public static void appenderClose() {
    }

    public static List<String> getXlogPaths(Context context) {
        return new ArrayList<>();
    }

    public static void i(String tag, String message) {
        android.util.Log.i(TAG_PREFIX + tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(TAG_PREFIX + tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(TAG_PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(TAG_PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(TAG_PREFIX + tag, message);
    }

    /**
     * A call with only two strings resolves to the non-varargs overload, so this one formats only
     * when arguments follow; for example i("T", "fps=%d", 30) logs "fps=30". An explicit null
     * array logs the format text unchanged.
     */
    public static void i(String tag, String format, Object... args) {
        i(tag, args != null ? String.format(format, args) : format);
    }

    public static void v(String tag, String format, Object... args) {
        v(tag, args != null ? String.format(format, args) : format);
    }

    public static void d(String tag, String format, Object... args) {
        d(tag, args != null ? String.format(format, args) : format);
    }

    public static void w(String tag, String format, Object... args) {
        w(tag, args != null ? String.format(format, args) : format);
    }

    public static void e(String tag, String format, Object... args) {
        e(tag, args != null ? String.format(format, args) : format);
    }
}
