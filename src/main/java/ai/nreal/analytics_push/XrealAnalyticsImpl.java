/*
 * Sends analytics through SensorsDataAPI.sharedInstance(), turning each call shape into a
 * JSONObject of properties for track. Bundle and Map payloads are copied key by key, while the
 * single key/value forms build a one-entry object. When a put throws JSONException, the error is
 * logged and the event is still tracked with whatever was added. setUserId maps to login,
 * setUserProperty to registerSuperProperties, and reset and collection toggling do nothing.
 */
package ai.nreal.analytics_push;

import android.os.Bundle;

import com.sensorsdata.analytics.android.sdk.SALog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class XrealAnalyticsImpl implements ICloudAnalyticsMessage {

    @Override
    public void logEvent(String eventName, Bundle params) {
        SensorsDataAPI.sharedInstance().track(eventName, bundle2JSONObject(params));
    }

    @Override
    public void logEvent(String eventName, String params, boolean b) {
        JSONObject object = new JSONObject();
        try {
            object.put(params, b);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        SensorsDataAPI.sharedInstance().track(eventName, object);
    }

    @Override
    public void logEvent(String eventName, String params, int value) {
        JSONObject object = new JSONObject();
        try {
            object.put(params, value);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        SensorsDataAPI.sharedInstance().track(eventName, object);
    }

    @Override
    public void logEvent(String eventName, String params, double value) {
        JSONObject object = new JSONObject();
        try {
            // org.json rejects NaN and infinite doubles with JSONException, so such a value sends
            // the event with no properties.
            object.put(params, value);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        SensorsDataAPI.sharedInstance().track(eventName, object);
    }

    @Override
    public void logEvent(String eventName, String params, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(params, value);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        SensorsDataAPI.sharedInstance().track(eventName, object);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        SensorsDataAPI.sharedInstance().track(eventName, map2JSONObject(params));
    }

    @Override
    public void logEvent(String eventName, String params) {
        JSONObject object = new JSONObject();
        try {
            // Uses the key "value", the same key that AnalyticsService's logEventWithValue adds to
            // its map.
            object.put("value", params);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        SensorsDataAPI.sharedInstance().track(eventName, object);
    }

    @Override
    public void logEvent(String eventName) {
        SensorsDataAPI.sharedInstance().track(eventName);
    }

    @Override
    public void resetAnalyticsData() {
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean b) {
    }

    @Override
    public void setUserId(String userId) {
        SensorsDataAPI.sharedInstance().login(userId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(name, value);
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        // The SDK attaches super properties to later track calls, so a property set here lasts
        // beyond this call.
        SensorsDataAPI.sharedInstance().registerSuperProperties(object);
    }


    /**
     * Copies each key with its raw Bundle value; a null bundle gives an empty object. A failing
     * entry is logged and skipped, and the rest still go in.
     */
    private JSONObject bundle2JSONObject(Bundle params) {
        JSONObject object = new JSONObject();
        if (null != params) {
            Set<String> keys = params.keySet();
            for (String k : keys) {
                try {
                    object.put(k, params.get(k));
                } catch (JSONException e) {
                    SALog.printStackTrace(e);
                }
            }
        }
        return object;
    }

    /**
     * Builds the object the same way as bundle2JSONObject, but every value stays a string, so
     * numbers from AnalyticsService's value methods arrive as text.
     */
    private JSONObject map2JSONObject(Map<String, String> map) {
        JSONObject object = new JSONObject();
        if (null != map) {
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                try {
                    // In org.json, putting a null value removes the key rather than storing null.
                    object.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    SALog.printStackTrace(e);
                }
            }
        }
        return object;
    }
}
