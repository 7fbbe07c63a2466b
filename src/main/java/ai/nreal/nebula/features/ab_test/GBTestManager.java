package ai.nreal.nebula.features.ab_test;

import android.content.Context;

import com.abtest.client.AbTestClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide A/B test access: the experiment values of the glasses' property flags, for the
 * current user and glasses. Attributes set before start are kept and handed on at start.
 */
public class GBTestManager {

    /**
     * The value of a flag that no experiment sets.
     */
    public static final int DEFAULT_VALUE = 0;

    private static volatile GBTestManager sInstance;

    private final Map<String, Object> mAttributes = new HashMap<>();
    private AbTestClient mClient;

    public static GBTestManager getInstance() {
        if (sInstance == null) {
            synchronized (GBTestManager.class) {
                if (sInstance == null) {
                    sInstance = new GBTestManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void start(Context context, String flutterUserId, String androidUserId) {
        mAttributes.put("flutterUserId", flutterUserId);
        mAttributes.put("androidUserId", androidUserId);
        mClient = new AbTestClient(context.getApplicationContext());
        mClient.setAttributes(mAttributes);
    }

    public synchronized void setAttrUserId(String userId) {
        setAttr("id", userId);
    }

    public synchronized void setAttrDeviceId(String deviceId) {
        setAttr("deviceId", deviceId);
    }

    private void setAttr(String key, Object value) {
        mAttributes.put(key, value);
        if (mClient != null) {
            mClient.setAttributes(mAttributes);
        }
    }

    /**
     * The experiment value of the flag key; DEFAULT_VALUE before start or when no experiment
     * sets it.
     */
    public synchronized int getFutureValue(String key) {
        if (mClient == null) {
            return DEFAULT_VALUE;
        }
        return mClient.getFeatureValue(key, DEFAULT_VALUE);
    }
}
