/*
 * Sends device events and errors to analytics as a "hardware_log" Bundle instead of building byte
 * records, with no category or code filtering. Both handlers write the same key set and flag each
 * entry with is_arspace 1. Internal Unity and native SDK results are not produced. The
 * need-to-cache sets hold the same codes as those in HonorByteAssembleStrategy.
 */
package ai.nreal.nebula.logCenter.Company.honor;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.nebula.logCenter.IByteAssembleStrategy;

import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;

public class XrealByteAssembleStrategy implements IByteAssembleStrategy {

    private static final String TAG = "XrealByteAssemble";

    /**
     * Read by errorIdNeedToCache and returned by reference from getErrorNeedToCacheSet, so caller
     * changes are shared.
     */
    private static final HashSet<Integer> ERROR_NEED_CACHE_SET = new HashSet<Integer>() {{
        add(0x20);// 手柄震动状态
        add(0x21); // 键盘心跳
        add(0x22); // 鼠标心跳
        add(0x23); // 手柄心跳
    }};

    /**
     * Read by eventIdNeedToCache and returned by reference from getEventNeedToCacheSet.
     */
    private static final HashSet<Integer> EVENT_NEED_CACHE_SET = new HashSet<Integer>() {{
        add(0x40);// 彩色camera曝光
        add(0x41); // 红外左眼曝光
        add(0x42); // 红外右眼曝光
        add(0x43); // 灰度camera曝光
        add(0x45); // nrme命令回包
    }};


    /**
     * Logs every event as received, whatever its category or code; description goes in as a string
     * and every other field as an int.
     */
    @Override
    public void handleDeviceEventResult(int eventId,int param1, int param2, int timeOffset, int categoryID, String description){
        Log.d(TAG, "handleDeviceEventResult: category_id=" + categoryID + ",event_id=" + eventId + ",time_offset=" + timeOffset + ",param_1=" + param1
        + ",param_2=" + param2 + ",description=" + description);
        Bundle bundle = new Bundle();
        bundle.putInt("category_id",categoryID);
        bundle.putInt("event_id",eventId);
        bundle.putInt("time_offset", timeOffset);
        bundle.putInt("param_1", param1);
        bundle.putInt("param_2", param2);
        bundle.putString("description", description);
        bundle.putInt("is_arspace", 1);
        AnalyticsProxy.logEvent("hardware_log",bundle);
    }

    @Override
    public void handleDeviceErrorResult(int deviceType, int errorCode, int param1, int param2, int timeOffset, int categoryID, String description, String solution) {
        Log.d(TAG, "handleDeviceErrorResult: category_id=" + categoryID + ",error_code=" + errorCode + ",time_offset=" + timeOffset + ",param_1=" + param1
                + ",param_2=" + param2 + ",description=" + description);
        Bundle bundle = new Bundle();
        bundle.putInt("category_id",categoryID);
        // The error code is stored under "event_id", so error and event entries share one key set;
        // deviceType and solution are not put in the Bundle.
        bundle.putInt("event_id",errorCode);
        bundle.putInt("time_offset", timeOffset);
        bundle.putInt("param_1", param1);
        bundle.putInt("param_2", param2);
        bundle.putInt("is_arspace", 1);
        bundle.putString("description", description);
        AnalyticsProxy.logEvent("hardware_log",bundle);
    }



    /**
     * Both internal result methods return null for any type and code.
     */
    @Override
    public String getUnityResult(int type, int errorCode) {
        return null;
    }

    @Override
    public String getNativeSDKResult(int type, int errorCode) {
        return null;
    }

    @Override
    public boolean errorIdNeedToCache(int errorCode) {
        return ERROR_NEED_CACHE_SET.contains(errorCode);
    }

    @Override
    public boolean eventIdNeedToCache(int eventId) {
        return EVENT_NEED_CACHE_SET.contains(eventId);
    }

    @Override
    public HashSet<Integer> getErrorNeedToCacheSet() {
        return ERROR_NEED_CACHE_SET;
    }

    @Override
    public HashSet<Integer> getEventNeedToCacheSet() {
        return EVENT_NEED_CACHE_SET;
    }




}
