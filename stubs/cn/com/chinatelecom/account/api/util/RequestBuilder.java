// Stand-in for a carrier's one-tap login library: the request's URL template (a hidden string) and its body as JSON ("p" the form, "k" the key that reads the answer).
package cn.com.chinatelecom.account.api.util;

import android.content.Context;
import android.net.Uri;

import cn.com.chinatelecom.account.api.res.ResourceStrings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class RequestBuilder {
    public static String template() {
        return ResourceStrings.get(ConfigKeys.URL_MOBILE);
    }

    public static String templateAlt() {
        return ResourceStrings.get(ConfigKeys.URL_OTHER);
    }

    public static String build(Context context, String appId, String appKey, String payload, long timeMillis, String extra) throws JSONException {
        return body(appId, payload, timeMillis, "mobile");
    }

    public static String buildAlt(Context context, String appId, String appKey, String payload, long timeMillis, String extra) throws JSONException {
        return body(appId, payload, timeMillis, "other");
    }

    private static String body(String appId, String payload, long timeMillis, String kind) throws JSONException {
        String form = new Uri.Builder().appendQueryParameter("appId", appId)
                .appendQueryParameter("ts", payload).appendQueryParameter("time", String.valueOf(timeMillis))
                .appendQueryParameter("kind", kind).build().getEncodedQuery();
        return new JSONObject().put("p", form).put("k", UUID.randomUUID().toString()).toString();
    }
}
