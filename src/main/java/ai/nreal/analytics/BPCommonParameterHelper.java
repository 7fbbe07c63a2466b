/*
 * Holds one process-wide map of common parameters (app start id, start type, glass type and id,
 * passport) that AnalyticsService merges into every event. Each setter goes through
 * setCommonParameter, which skips null or empty values, so a blank value never erases a stored
 * one; only setGlassType(0) removes keys. getCommonMap returns the live HashMap, not a copy.
 */
package ai.nreal.analytics;

import ai.nreal.log.Log;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BPCommonParameterHelper {
    private static final String TAG = BPCommonParameterHelper.class.getSimpleName();

    private static volatile BPCommonParameterHelper sInstance = null;

    private BPCommonParameterHelper() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static BPCommonParameterHelper get() {
        if (sInstance == null) {
            synchronized (BPCommonParameterHelper.class) {
                if (sInstance == null) {
                    sInstance = new BPCommonParameterHelper();
                }
            }
        }
        return sInstance;
    }

    public static final String COMMON_KEY_APP_START_ID = "app_start_id";
    public static final String COMMON_KEY_APP_START_TYPE = "app_start_type";
    public static final String COMMON_KEY_GLASS_TYPE = "glass_type";
    public static final String COMMON_KEY_PASSPORT = "passport";
    public static final String COMMON_KEY_GLASS_ID = "glass_sn";

    private Map<String, String> mCommonMap = new HashMap<>();

    /**
     * setAppStartId:基于app启动时，usb广播或者icon启动，都需要设置 UUID为一个统计辅助字段
     */
    public void setAppStartId() {
        // Only the first UUID is kept, so every event after one app start shares the same id.
        if(mCommonMap.containsKey(COMMON_KEY_APP_START_ID)){
            Log.i(TAG,"setCommonParameter: key= "+COMMON_KEY_APP_START_ID+" "+" is exist.");
            return ;
        }
        setCommonParameter(COMMON_KEY_APP_START_ID, UUID.randomUUID().toString());
    }

    /**
     * setAppStartType:Intent为usb广播的情况下设置为glass，其他的都为icon
     */
    public void setAppStartType(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only an intent whose action is USB_DEVICE_ATTACHED counts as glass; any other action,
        // including none, gives icon.
        String startType = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ? "glass" : "icon";
        setCommonParameter(COMMON_KEY_APP_START_TYPE, startType);
    }

    /**
     * setGlassType:目前设置可能为light、air、空
     */
    public void setGlassType(int state) {
        if (state == 0) {//未连接眼镜，则初始化眼镜ID
            // The glass id is removed here because setGlassId cannot blank it: setCommonParameter
            // ignores empty values.
            mCommonMap.remove(COMMON_KEY_GLASS_ID);
            mCommonMap.remove(COMMON_KEY_GLASS_TYPE);
        }
        // 2 maps to "air" and 1 to "light". Any other state gives "", which setCommonParameter
        // ignores; state 0 has already removed the stored type above.
        setCommonParameter(COMMON_KEY_GLASS_TYPE,
                state == 2 ? "air" :
                        state == 1 ? "light" : "");
    }

    public void setPassport(String passport) {
        setCommonParameter(COMMON_KEY_PASSPORT, passport);
    }



    public void setGlassId(String glassId) {
        setCommonParameter(COMMON_KEY_GLASS_ID, glassId);
    }

    private void setCommonParameter(String key, String value) {
        Log.i(TAG, "setCommonParameter: key=" + key + ", value=" + value);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        mCommonMap.put(key, value);
    }

    public Map<String, String> getCommonMap() {
        // Returns the stored map itself, so a caller that adds to it changes what every later
        // event carries.
        return mCommonMap;
    }
}
