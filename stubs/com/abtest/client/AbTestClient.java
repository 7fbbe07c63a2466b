// Stand-in for the A/B test service's client (an outside server, not here): it keeps the user's attributes and, having fetched no experiments, answers each feature with the caller's default.
package com.abtest.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AbTestClient {
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> features = new HashMap<>();

    public AbTestClient(Context context) {
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }

    public int getFeatureValue(String key, int defaultValue) {
        Object value = features.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
