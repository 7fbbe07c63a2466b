/*
 * Maps each ICloudAnalyticsMessage call onto FirebaseAnalytics. The typed single-value overloads
 * build a one-entry Bundle keyed by the params string, the Map overload copies every entry as a
 * string, and the other calls pass straight through. The FirebaseAnalytics instance is fetched
 * once, in the constructor, and reused for every call.
 */
package ai.nreal.analytics_push.analytics;

import ai.nreal.analytics_push.ICloudAnalyticsMessage;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Firebase Analytics backend. Every event goes out as a Bundle of its parameters.
 */
public class AnalyticsImpl implements ICloudAnalyticsMessage {

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsImpl(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }

    @Override
    public void logEvent(String eventName, String params, boolean b) {
        // params is the Bundle key. For example, ("level_up", "first", true) logs level_up with
        // first=true.
        Bundle bundle = new Bundle();
        bundle.putBoolean(params, b);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, String params, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(params, value);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, String params, double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble(params, value);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, String params, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(params, value);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map still logs the event, with an empty Bundle.
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName, String params) {
        // The single value goes under "value", as in XrealAnalyticsImpl.
        Bundle bundle = new Bundle();
        // The whole string is one value, stored under the fixed key "value".
        bundle.putString("value", params);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void logEvent(String eventName) {
        // The event is logged with no parameters, passing a null Bundle.
        firebaseAnalytics.logEvent(eventName, null);
    }

    @Override
    public void resetAnalyticsData() {
        // Clears the analytics data Firebase holds for this app instance.
        firebaseAnalytics.resetAnalyticsData();
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean b) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(b);
    }

    @Override
    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
