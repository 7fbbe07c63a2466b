/*
 * Declares the calls a backend must accept: eight logEvent overloads that differ in the shape of
 * their parameters, plus reset, a collection switch, the user id and a user property.
 */
package ai.nreal.analytics_push;

import android.os.Bundle;

import java.util.Map;

/**
 * One analytics backend. AnalyticsService sends every event to each backend: AnalyticsImpl
 * (Firebase) and XrealAnalyticsImpl (Sensors).
 */
public interface ICloudAnalyticsMessage {

    void logEvent(String eventName, Bundle params);

    /**
     * params names the parameter, and the third argument is its value.
     */
    void logEvent(String eventName, String params, boolean b);

    void logEvent(String eventName, String params, int value);

    void logEvent(String eventName, String params, double value);

    void logEvent(String eventName, String params, String value);

    void logEvent(String eventName, Map<String, String> params);

    void logEvent(String eventName, String params);

    void logEvent(String eventName);

    void resetAnalyticsData();

    void setAnalyticsCollectionEnabled(boolean b);

    void setUserId(String userId);

    void setUserProperty(String name, String value);
}
