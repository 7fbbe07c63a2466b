// Stand-in for the Sensors analytics SDK (not served here): the options handed to
// SensorsDataAPI.startWithConfigOptions, kept as given.
package com.sensorsdata.analytics.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Here the options are only kept for the getters. The SDK itself acts on them, for example by
 * sending events to serverUrl and tracking crashes, and nothing here does.
 */
public class SAConfigOptions {
    private final String serverUrl;
    private int autoTrackEventType;
    private boolean trackPageLeave;
    private boolean trackFragmentPageLeave;
    private boolean trackAppCrash;
    private String signKey;
    private String signMask;
    private final Map<String, String> limitKeys = new HashMap<>();

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions setAutoTrackEventType(int eventType) {
        autoTrackEventType = eventType;
        return this;
    }

    public SAConfigOptions enableTrackPageLeave(boolean isTrackPageLeave, boolean isTrackFragmentPageLeave) {
        trackPageLeave = isTrackPageLeave;
        trackFragmentPageLeave = isTrackFragmentPageLeave;
        return this;
    }

    public SAConfigOptions enableTrackAppCrash() {
        trackAppCrash = true;
        return this;
    }

    public SAConfigOptions setSignKey(String key) {
        signKey = key;
        return this;
    }

    public SAConfigOptions setSignMask(String mask) {
        signMask = mask;
        return this;
    }

    public SAConfigOptions registerLimitKeys(Map<String, String> keys) {
        if (keys != null) {
            limitKeys.putAll(keys);
        }
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getAutoTrackEventType() {
        return autoTrackEventType;
    }

    public boolean isTrackPageLeave() {
        return trackPageLeave;
    }

    public boolean isTrackFragmentPageLeave() {
        return trackFragmentPageLeave;
    }

    public boolean isTrackAppCrash() {
        return trackAppCrash;
    }

    public String getSignKey() {
        return signKey;
    }

    public String getSignMask() {
        return signMask;
    }

    public Map<String, String> getLimitKeys() {
        return limitKeys;
    }
}
