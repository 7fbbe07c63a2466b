// Stand-in for the Sensors analytics SDK (not served here): keeps what it is given, nothing is
// sent. Until startWithConfigOptions runs, the shared instance ignores every call, as the SDK does
// before it is started. getEvents() reads the tracked events back.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SensorsDataAPI {
    public enum DebugMode {
        DEBUG_OFF,
        DEBUG_ONLY,
        DEBUG_AND_TRACK
    }

    private static final SensorsDataAPI instance = new SensorsDataAPI();

    /** One tracked event: its name and its properties, with the super properties merged in. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private volatile SAConfigOptions configOptions;
    private final JSONObject superProperties = new JSONObject();
    private volatile String loginId;
    private volatile String serverUrl;
    private volatile String country;
    private volatile int flushNetworkPolicy;
    private volatile boolean logEnabled;
    private volatile DebugMode debugMode = DebugMode.DEBUG_OFF;

    private SensorsDataAPI() {
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        instance.serverUrl = options.getServerUrl();
        instance.configOptions = options;
    }

    public static SensorsDataAPI sharedInstance() {
        return instance;
    }

    private boolean started() {
        return configOptions != null;
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        if (!started()) {
            return;
        }
        // Only the super properties and the given ones go into the event, whereas the SDK also
        // adds its preset properties, such as the library and operating system fields, and checks
        // property names.
        JSONObject merged = new JSONObject();
        try {
            synchronized (superProperties) {
                copy(superProperties, merged);
            }
            if (properties != null) {
                copy(properties, merged);
            }
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
        events.add(new Event(eventName, merged));
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    public void login(String id) {
        if (started()) {
            loginId = id;
        }
    }

    public void registerSuperProperties(JSONObject properties) {
        if (!started() || properties == null) {
            return;
        }
        try {
            synchronized (superProperties) {
                copy(properties, superProperties);
            }
        } catch (JSONException e) {
            SALog.printStackTrace(e);
        }
    }

    public void setFlushNetworkPolicy(int policy) {
        if (started()) {
            flushNetworkPolicy = policy;
        }
    }

    public void enableLog(boolean enable) {
        if (started()) {
            logEnabled = enable;
        }
    }

    public void setDebugMode(DebugMode mode) {
        if (started()) {
            debugMode = mode;
        }
    }

    public void setServerUrl(String url) {
        if (started()) {
            serverUrl = url;
        }
    }

    public void setCountry(String region) {
        if (started()) {
            country = region;
        }
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public SAConfigOptions getConfigOptions() {
        return configOptions;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getCountry() {
        return country;
    }

    public int getFlushNetworkPolicy() {
        return flushNetworkPolicy;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public DebugMode getDebugMode() {
        return debugMode;
    }
}
