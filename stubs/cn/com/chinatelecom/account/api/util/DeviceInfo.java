// Stand-in for a carrier's one-tap login library: the request time, the names of the authentication types, and the reading of a response (plain JSON here).
package cn.com.chinatelecom.account.api.util;

import android.content.Context;
import android.net.Network;

import cn.com.chinatelecom.account.api.AuthType;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    public static long timestamp(Context context) {
        return System.currentTimeMillis();
    }

    public static String typeName(int type) {
        return type == AuthType.MOBILE ? "MOBILE" : "TYPE" + type;
    }

    public static JSONObject parseResponse(Context context, String raw, String key, Network network, boolean checkResult, String traceId) throws JSONException {
        return new JSONObject(raw);
    }
}
