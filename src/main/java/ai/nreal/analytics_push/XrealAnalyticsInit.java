/*
 * Configures and starts the Sensors Data analytics SDK under the IInit contract. initAnalytics
 * builds one SAConfigOptions with autotracking, page-leave and crash tracking, signing values and
 * fixed device properties, and starts the SDK with it. It then sets the shared instance's flush
 * policy, logging and debug mode. setServerUrl and setCountry act on that same shared instance
 * later. Every other interface method here has an empty body.
 */
package ai.nreal.analytics_push;

import android.content.Context;
import android.os.Bundle;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.internal.beans.LimitKey;
import com.sensorsdata.analytics.android.sdk.util.AppInfoUtils;
import com.sensorsdata.analytics.android.sdk.util.SensorsDataUtils;

import java.util.HashMap;
import java.util.Map;

public class XrealAnalyticsInit implements IInit {

    @Override
    public void preInit(Context context, String projectName, String aliasType, String country) {

    }

    @Override
    public void initAnalytics(Context context, String serverUrl, String country, String envName, boolean isEnable) {
        SAConfigOptions saConfigOptions = new SAConfigOptions("");
        saConfigOptions.setAutoTrackEventType(11);
        saConfigOptions.enableTrackPageLeave(true, true);
        // 开启 Crash 采集
        saConfigOptions.enableTrackAppCrash();

        // The sign key and mask come from the app's metadata bundle. Bundle.getString returns null
        // for an absent key, and that null goes to the options unchanged.
        Bundle bundle = AppInfoUtils.getAppInfoBundle(context);
        String sign = bundle.getString("com.beltetec.analytics.android.Sign");
        String signMask = bundle.getString("com.beltetec.analytics.android.Mask");
        saConfigOptions.setSignMask(signMask).setSignKey(sign);

        //限制指定属性值或者获取属性所对应的属性值
        Map<String, String> limitKey = new HashMap<>();
        // The app reads no device identifiers, so the SDK is given empty ones; only the carrier is real.
        String carrier = SensorsDataUtils.getOperator(context);
        String imei = "";
        String mac = "";
        String oaid = "";
        String meid = "";
        limitKey.put(LimitKey.CARRIER, carrier);
        limitKey.put(LimitKey.IMEI, imei);
        limitKey.put(LimitKey.MAC, mac);
        limitKey.put(LimitKey.OAID, oaid);
        limitKey.put(LimitKey.MEID, meid);
        // The map is attached to the options before they are handed to startWithConfigOptions
        // below.
        saConfigOptions.registerLimitKeys(limitKey);

        // 初始化神策分析 sdk
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions);
        // 设置在所有网络状态下均可 flush 缓存数据
        SensorsDataAPI.sharedInstance()
                .setFlushNetworkPolicy(255);
        // LOG 开关
        SensorsDataAPI.sharedInstance().enableLog(isEnable);

        // DebugMode.DEBUG_OFF ：关闭 debug 模式
        // DebugMode.DEBUG_AND_TRACK：打开 debug 模式，校验数据，并将数据导入到 Sensors
        // Analytics 中
        SensorsDataAPI.DebugMode debugMode = SensorsDataAPI.DebugMode.DEBUG_AND_TRACK;
        // isEnable alone decides the mode, as it does for the log switch above: true gives
        // DEBUG_AND_TRACK and false gives DEBUG_OFF.
        if (isEnable)
            debugMode = SensorsDataAPI.DebugMode.DEBUG_AND_TRACK;
        else
            debugMode = SensorsDataAPI.DebugMode.DEBUG_OFF;

        SensorsDataAPI.sharedInstance().setDebugMode(debugMode);
    }

    /**
     * Acts on the shared SDK instance, so call it only after initAnalytics has started the SDK;
     * setCountry below works the same way.
     */
    public void setServerUrl(String serverUrl) {
        SensorsDataAPI.sharedInstance().setServerUrl(serverUrl);
    }

    public void setCountry(String country){
        SensorsDataAPI.sharedInstance().setCountry(country);
    }

    @Override
    public void initCloudMessage(Context context) {

    }

    @Override
    public void initCrashReporter(Context context, String country, boolean enable) {

    }

    @Override
    public void setAlias(Context context, String id, String orgID) {

    }

    @Override
    public void removeAlias(Context context, String id, String orgID) {

    }

    @Override
    public void addPushTag(Context context, String tag) {

    }

    @Override
    public void removePushTag(Context context, String tag) {

    }
}
