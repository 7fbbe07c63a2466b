// Stand-in for a carrier's one-tap login library: result codes as JSON (result, msg, reqId) and the keys of their hidden messages.
package cn.com.chinatelecom.account.api.util;

import cn.com.chinatelecom.account.api.res.ResourceStrings;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCodes {
    public static final int MSG_CANCELLED = 100;
    public static final int MSG_REQUEST_TIMEOUT = 101;
    public static final int MSG_TIMEOUT = 102;
    public static final int MSG_GPM_ERROR = 103;

    public static String buildResult(int code, String message, String traceId) {
        return result(code, message, traceId).toString();
    }

    public static JSONObject errorResult() {
        return result(80102, ResourceStrings.get(MSG_GPM_ERROR), null);
    }

    public static JSONObject timeoutResult() {
        return result(80801, ResourceStrings.get(MSG_TIMEOUT), null);
    }

    private static JSONObject result(int code, String message, String traceId) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            json.put("msg", message);
            json.put("reqId", traceId);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
