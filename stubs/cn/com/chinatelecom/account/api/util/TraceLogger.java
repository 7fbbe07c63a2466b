// Stand-in for a carrier's one-tap login library: the trace of one authentication, kept by trace id and logged when it ends.
package cn.com.chinatelecom.account.api.util;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TraceLogger {
    private static final String TAG = "CtTrace";
    private static final Map<String, TraceLogger> TRACES = new HashMap<>();
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public static synchronized TraceLogger begin(String traceId) {
        return TRACES.computeIfAbsent(String.valueOf(traceId), id -> new TraceLogger());
    }

    public static synchronized void end(String traceId) {
        TraceLogger trace = TRACES.remove(String.valueOf(traceId));
        if (trace != null) {
            Log.d(TAG, traceId + " " + trace.fields);
        }
    }

    public static void response(String traceId, JSONObject result, String param) {
        begin(traceId).put("response", result);
    }

    private synchronized TraceLogger put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public TraceLogger deviceId(String value) { return put("deviceId", value); }
    public TraceLogger type(String value) { return put("type", value); }
    public TraceLogger networkType(String value) { return put("networkType", value); }
    public TraceLogger localIp(String value) { return put("localIp", value); }
    public TraceLogger detail(String value) { return put("detail", value); }
    public TraceLogger code(int value) { return put("code", value); }
    public TraceLogger message(String value) { return put("message", value); }
    public TraceLogger duration(long value) { return put("duration", value); }
}
