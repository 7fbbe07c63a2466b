// Stand-in for a carrier's one-tap login library: its log and the hand-over of a result to the main thread.
package cn.com.chinatelecom.account.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.chinatelecom.account.api.util.TraceLogger;

import org.json.JSONObject;

public final class CtAuth {
    public static void warn(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    public static void postResultOnMainThread(String traceId, JSONObject result, ResultListener listener) {
        TraceLogger.end(traceId);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(String.valueOf(result)));
        }
    }
}
