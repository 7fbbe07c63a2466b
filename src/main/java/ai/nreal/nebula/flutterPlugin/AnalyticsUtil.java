/*
 * Turns app, glasses, battery, network, push and OTA events into analytics events sent through
 * AnalyticsProxy, and exposes a Flutter method channel so Dart code can log too. One shared
 * instance keeps start timestamps for wear, display mode, USB connection, activation and network
 * periods. Each "end" call turns a timestamp into a duration in seconds and resets it to 0, so an
 * end call without a matching start logs nothing. deviceConnectStatistics starts the connection
 * state and a battery upload repeated every five minutes, and deviceDisconnectStatistics closes
 * the open periods, stops the repeat and resets the battery origins.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics_push.PushMessage;
import ai.nreal.log.Log;
import ai.nreal.nebula.NebulaApplication;
import ai.nreal.nebula.receiver.DataAnalyticsReceiver;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.util.BrandTool;
import ai.nreal.nebula.util.HardwareUtils;
import ai.nreal.nebula.util.NetworkUtils;
import ai.nreal.nebula.util.NotificationUtil;
import ai.nreal.nebula.util.SimUtil;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil implements FlutterPlugin, MethodChannel.MethodCallHandler, DataAnalyticsReceiver.NetworkStateListener {

    private static final String TAG = AnalyticsUtil.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AnalyticsUtil instance;
    private MethodChannel methodChannel;
    private DataAnalyticsReceiver networkReceiver;

    private static final String ACTION_GLASSES_2D_1080 = "GLASSES_2D_1080";

    private static final String ACTION_GLASSES_3D_1080 = "GLASSES_3D_1080";
    /**
     * Only ever holds ACTION_GLASSES_2D_1080, ACTION_GLASSES_3D_1080 or null, so the identity
     * checks against those constants match; it marks which display-mode period is open.
     */
    private String displayModel;
    /**
     * Millisecond start of the open MR (3D) period; 0 means none is open.
     */
    private long mrSwtichTime;
    /**
     * Millisecond start of the open mirror (2D) period; 0 means none is open.
     */
    private long mirrorSwtichTime;

    private long glassPutOnTime;

    private long startActivateTime;

    private long usbConnectTime;

    /**
     * Start of the current wifi period; it is only reported when the network changes or the
     * glasses are unplugged.
     */
    private long wifiTime;
    private long mobileNetTime;
    /**
     * Last network type seen; uploadNetworkData compares against it to decide which period just
     * ended.
     */
    private String connectivityMode;

    /**
     * Origin values are the first readings after a reset and feed the per-minute slopes on unplug;
     * 0 means unset.
     */
    private float batteryOriginTemperature;
    private int batteryOriginCapacity;

    private float curBatteryOriginTemperature;
    private int curBatteryOriginCapacity;

    /**
     * Used only for the delayed OTA messages, so removeMessages by "what" cannot cancel the
     * battery runnable on mainHandler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Device name mapped to the "what" code of its pending OTA message; an entry exists only while
     * a report is waiting.
     */
    private Map<String, Integer> otaWhatCache = new HashMap<>();

    /**
     * Calls batteryDataUpload, which posts this same runnable again, making a five-minute loop
     * until removed.
     */
    private Runnable batteryDataUploadRunnable = () -> {
        batteryDataUpload();
    };
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private AnalyticsUtil() {

    }


    public static AnalyticsUtil getInstance() {
        if (instance == null) {
            synchronized (AnalyticsUtil.class) {
                if (instance == null) {
                    instance = new AnalyticsUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Dart code must use this exact channel name.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ai.nreal.nebula/analytics");
        methodChannel.setMethodCallHandler(this);
        // Network changes are timed only while the plugin is attached.
        networkReceiver = new DataAnalyticsReceiver(this);
        flutterPluginBinding.getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (networkReceiver != null) {
            binding.getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // "log" expects a String argument and only writes it to the local log; "logEvent" expects
        // a map and forwards it to AnalyticsProxy; both answer 0.
        if (call.method.equals("log")) {
            String message = (String) call.arguments;
            Log.i(TAG, "Flutter Analytics: " + message);
            result.success(0);
        } else if (call.method.equals("logEvent")) {
            Map<String, Object> params = ((Map<String, Object>) call.arguments);
            logEvent(params);
            result.success(0);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Only a switch from mode 2, 3 or 4 to mode 1 is reported, as a 3-to-2 switch; every other
     * pair is logged locally and ignored.
     */
    public void switchMirrorMode(int curMode, int tarMode) {
        Log.d(TAG, "switchMirrorMode: curMode = " + curMode + ", tarMode = " + tarMode);
        if (curMode == 4 || curMode == 3
                || curMode == 2) {
            if (tarMode == 1) {
                glass2D1080Statistics();
            }
        }
    }


    public void glassPutOn() {
        glassPutOnTime = getCurrentTimestamp();
        Log.i(TAG, "glassPutOn time: " + glassPutOnTime);
    }

    /**
     * Logs the time worn in whole seconds, e.g. put on at 1,000,000 ms and off at 1,095,500 ms
     * gives 95; the reset to 0 makes a second put-off without a new put-on log nothing.
     */
    public void glassPutOff() {
        Log.i(TAG, "glassPutOff: put on time is " + glassPutOnTime);
        if (glassPutOnTime != 0) {
            long glassPutOffTime = getCurrentTimestamp();
            long duration = (glassPutOffTime - glassPutOnTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putLong("duration", duration);
            AnalyticsProxy.logEvent("nebula_glasses_wear_duration",
                    bundle);
            glassPutOnTime = 0;
        }
    }

    public void glass2D1080Statistics() {
        Log.i(TAG, "glass2D1080Statistics");
        modeSwitchStatistics("3-2");
        mrDurationStatistics();
    }

    public void glass3D1080Statistics() {
        Log.i(TAG, "glass3D1080Statistics");
        modeSwitchStatistics("2-3");
        mirrorDurationStatistics();
    }

    public void startSpaceStatistics() {
        Log.i(TAG, "startSpaceStatistics");
        mirrorDurationStatistics();
    }

    public void nebulaResumeStatistics() {
        Log.i(TAG, "nebulaResumeStatistics");
        mrDurationStatistics();
    }

    public void modeSwitchStatistics(String action) {
        Log.i(TAG, "modeSwitchStatistics: action = " + action);
        Bundle bundle = new Bundle();
        bundle.putString("mode_change", action);
        AnalyticsProxy.logEvent("nebula_display_mode_switch",
                bundle);
    }
    /**
     * Closes the MR period if one is open, then starts a mirror period and marks the display as
     * 2D. Example: MR started at 10,000 ms and this runs at 70,000 ms, so mr_mode_duration is 60
     * and mrSwtichTime becomes 0.
     */
    public void mrDurationStatistics() {
        Log.i(TAG, "mrDurationStatistics : mr mode start time: " + mrSwtichTime);
        if ((displayModel == ACTION_GLASSES_3D_1080) &&
                (mrSwtichTime != 0)) {
            long mrMode_swithOff_time = getCurrentTimestamp();
            long mrMode_duration = (mrMode_swithOff_time - mrSwtichTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putLong("mr_mode_duration", mrMode_duration);
            AnalyticsProxy.logEvent("nebula_display_mode_duration",
                    bundle);
            mrSwtichTime = 0;
        }
        // The mirror period always restarts here, even when no MR period was open.
        mirrorSwtichTime = getCurrentTimestamp();
        Log.i(TAG, "mrDurationStatistics : mirror mode start time: " + mirrorSwtichTime);
        displayModel = ACTION_GLASSES_2D_1080;
    }

    /**
     * Mirror image of mrDurationStatistics: closes an open mirror period, then starts an MR period
     * and marks the display as 3D.
     */
    public void mirrorDurationStatistics() {
        Log.i(TAG, "mirrorDurationStatistics : mirror mode start time: " + mirrorSwtichTime);
        if ((displayModel == ACTION_GLASSES_2D_1080) &&
                (mirrorSwtichTime != 0)) {
            long mirrorMode_swithOff_time = getCurrentTimestamp();
            long mirrorMode_duration = (mirrorMode_swithOff_time - mirrorSwtichTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putLong("mirror_mode_duration", mirrorMode_duration);
            AnalyticsProxy.logEvent("nebula_display_mode_duration",
                    bundle);
            mirrorSwtichTime = 0;
        }
        mrSwtichTime = getCurrentTimestamp();
        Log.i(TAG, "mirrorDurationStatistics : mr mode start time: " + mrSwtichTime);
        displayModel = ACTION_GLASSES_3D_1080;

    }

    /**
     * Marks the start of a connection: the display is assumed to begin in mirror (2D) mode, the
     * USB timestamp is set, and the battery upload loop starts.
     */
    public void deviceConnectStatistics() {

        Bundle bundle = new Bundle();
        AnalyticsProxy.logEvent("nebula_glasses_plug_in", bundle);

        Bundle i = new Bundle();
        String key = "args_monitor_name";
        String value = "glass_plug_in";
        i.putString(key, value);
        AnalyticsProxy.logEvent("monitor", i);

        mirrorSwtichTime = getCurrentTimestamp();
        Log.i(TAG, "deviceConnectStatistics : mirror start time is " + mirrorSwtichTime);
        displayModel = ACTION_GLASSES_2D_1080;
        usbConnectTime = getCurrentTimestamp();
        Log.i(TAG, "plug_in time is " + usbConnectTime);
        batteryDataUpload();

        // Only "mobile" and "wifi" start a timed period; any other type is still stored as the
        // current mode but has no start time.
        String networkType = NetworkUtils.getNetworkType();
        switch (networkType) {
            case "mobile":
                mobileNetTime = getCurrentTimestamp();
                break;
            case "wifi":
                wifiTime = getCurrentTimestamp();
                break;
        }
        connectivityMode = networkType;
    }

    /**
     * Without a recorded plug-in there is nothing to close, so every report below needs
     * deviceConnectStatistics to have run first.
     */
    public void deviceDisconnectStatistics() {
        if (usbConnectTime == 0) {
            return;
        }
        long plug_out;
        int plug_duration;
        long mirror_swithOff_time;
        long mr_duration;
        // One last battery report; the runnable it posts again is removed on the next line, which
        // stops the five-minute loop. Reversing the two lines would leave the loop running.
        batteryDataUpload();
        mainHandler.removeCallbacks(batteryDataUploadRunnable);
        int curBatteryCapacity = HardwareUtils.getBatteryCapacity(NebulaApplication.getInstance());
        plug_out = getCurrentTimestamp();
        Log.i(TAG, "plug_out time is " + plug_out);
        // Whole minutes, truncated: 119 seconds gives 1, so slopes need at least two full minutes.
        plug_duration = (int)((plug_out - usbConnectTime) / 60000);
        Log.i(TAG, "plug_duration is " + plug_duration);
        // Slopes are per minute of connection
        if (plug_duration > 1) {
            Bundle bundle = new Bundle();
            // Per-minute change; e.g. 5 minutes, capacity 80 to 70 gives capacitySlope 2.0, and
            // temperature 30 to 35 gives temperatureSlope 1.0.
            float temperatureSlope = (curBatteryOriginTemperature - batteryOriginTemperature) / plug_duration;

            float capacitySlope = (float)(batteryOriginCapacity - curBatteryCapacity) / plug_duration;
            bundle.putFloat("temperature_slope", temperatureSlope);
            bundle.putFloat("capacity_slope", capacitySlope);
            // The event's duration is in seconds, unlike plug_duration.
            bundle.putInt("duration", (int)((plug_out - usbConnectTime) / 1000));
            AnalyticsProxy.logEvent("nebula_glasses_plug_out",
                    bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("duration", (int)((plug_out - usbConnectTime) / 1000));
            AnalyticsProxy.logEvent("nebula_glasses_plug_out",
                    bundle);
        }


        Bundle i = new Bundle();
        String key = "args_monitor_name";
        String value = "glass_plug_out";
        i.putString(key, value);
        AnalyticsProxy.logEvent("monitor", i);

        // Closes whichever display-mode period is open at plug-out, using plug_out as its end
        // time.
        if (ACTION_GLASSES_3D_1080.equals(displayModel)) {
            Bundle mr_duration_bundle = new Bundle();
            mirror_swithOff_time = plug_out;
            mr_duration = (mirror_swithOff_time - mrSwtichTime) / 1000;
            mr_duration_bundle.putInt("mr_mode_duration", (int)mr_duration);
            AnalyticsProxy.logEvent("nebula_display_mode_duration",
                    mr_duration_bundle);
            mrSwtichTime = 0;
        } else {
            Bundle mirror_duration_bundle = new Bundle();
            mirror_swithOff_time = plug_out;
            long mirror_duration = (mirror_swithOff_time - mirrorSwtichTime) / 1000;
            mirror_duration_bundle.putInt("mirror_mode_duration", (int)(mirror_duration));
            AnalyticsProxy.logEvent("nebula_display_mode_duration",
                    mirror_duration_bundle);
            mirrorSwtichTime = 0;
        }

        String curNet = NetworkUtils.getNetworkType();
        // Unplugged on the network in use since plug-in or the last change: its period ends here
        // and the next one starts, as uploadNetworkData reports a period only when the network
        // changes.
        long netStart = "wifi".equals(curNet) ? wifiTime : "mobile".equals(curNet) ? mobileNetTime : 0;
        if (curNet.equals(connectivityMode) && netStart != 0) {
            Bundle net = new Bundle();
            // netStart is non-zero only for "wifi" or "mobile", so any other type never reaches
            // this line and "cellular" here always means mobile.
            net.putString("type", "wifi".equals(curNet) ? "wifi" : "cellular");
            net.putInt("duration", (int)((plug_out - netStart) / 1000));
            AnalyticsProxy.logEvent("nebula_network", net);
            if ("wifi".equals(curNet)) {
                wifiTime = plug_out;
            } else {
                mobileNetTime = plug_out;
            }
        }
        // When the network is unchanged this reports nothing and keeps the start just set; when it
        // differs, the previous period is reported as ending now and a new one begins.
        uploadNetworkData(curNet);
        long curtime = plug_out;
        Log.i(TAG, "firabase disconnect curtime is " + curtime);
        // Clearing the origins makes the next connection take fresh first readings; usbConnectTime
        // 0 blocks a second disconnect report.
        batteryOriginTemperature = 0;
        batteryOriginCapacity = 0;
        usbConnectTime = 0;
    }

    public void deviceStartAnalytics() {
        Bundle bundle = new Bundle();
        String sn = GlassSdkManager.getInstance().getGlassesID();
        bundle.putString("sn", sn);
        AnalyticsProxy.logEvent("nebula_analysis_start",
                bundle);
    }

    public void deviceStartActivate() {
        startActivateTime = System.currentTimeMillis();
    }

    /**
     * Needs deviceStartActivate first; startActivateTime is cleared so each start yields at most
     * one report, with duration_of_stay in whole seconds since that start.
     */
    public void deviceActivatedStatistics(boolean active) {
        if (startActivateTime <= 0) {
            return;
        }
        long activeStatTime = System.currentTimeMillis();
        int step = (int)((activeStatTime - startActivateTime) / 1000);

        startActivateTime = 0;

        Bundle bundle = new Bundle();
        long activeTime = GlassSdkManager.getInstance().getActivationTime();

        String sn = GlassSdkManager.getInstance().getGlassesID();
        String phone_uuid = BrandTool.getDeviceUUID(NebulaApplication.getInstance());
        bundle.putLong("active_time", activeTime);
        bundle.putString("serialNo", sn);
        bundle.putString("phone_uuid", phone_uuid);
        bundle.putString("device_modle", Build.MODEL);
        bundle.putInt("system_mark", Build.VERSION.SDK_INT);
        bundle.putString("carrier_name", SimUtil.getCellularOperatorType(NebulaApplication.getInstance()));
        bundle.putBoolean("active_status", active);
        bundle.putInt("duration_of_stay", step);

        AnalyticsProxy.logEvent("nebula_device_activation",
                bundle);
    }

    /**
     * A notification click is checked first; otherwise the presence of source bounds on the intent
     * selects the trigger value.
     */
    public void applicationStart(Intent intent) {

        Rect rect =  intent.getSourceBounds();

        Bundle bundle = new Bundle();
        // Start time in seconds, not milliseconds.
        bundle.putLong("time", System.currentTimeMillis() / 1000);

        if (NotificationUtil.isNotificationClick(intent)) {
            Log.i(TAG, "applicationStart: trigger = push_click");
            bundle.putString("trigger", "push_click");
        } else if (rect == null) {
            Log.i(TAG, "applicationStart: trigger = icon_click");
            bundle.putString("trigger", "glass_plug_in");
        } else {
            Log.i(TAG, "applicationStart: trigger = glass_plug_in");
            bundle.putString("trigger", "icon_click");
        }

        AnalyticsProxy.logEvent("nebula_application_start",
                bundle);
    }

    public void applicationPause() {
        Bundle bundle = new Bundle();
        bundle.putLong("extend_session", 1);
        AnalyticsProxy.logEvent("nebula_application_pause",
                bundle);
    }

    public void applicationResume() {
        AnalyticsProxy.logEvent("nebula_application_resume");
    }

    /**
     * A null serial number is reported as a normal quit; any other value, including an empty one,
     * as a quit caused by unplugging.
     */
    public void applicationQuit(String sn) {
        Log.i(TAG, "applicationQuit: sn = " + sn);
        Bundle bundle = new Bundle();
        if (sn == null) {
            bundle.putString("trigger", "normal");
        } else {
            bundle.putString("trigger", "glass_plug_out");
        }

        AnalyticsProxy.logEvent("nebula_application_quit",
                bundle);
    }

    public void permissionAgree() {
        Log.i(TAG, "permissionAgree");
        AnalyticsProxy.logEvent("nebula_permission_agree");
    }

    public void pushReceived(PushMessage message) {
        Log.i(TAG, "pushReceived: messageId = " + message.getMessageId());
        Bundle bundle = new Bundle();
        bundle.putString("messageId", message.getMessageId());
        bundle.putString("title", message.getTitle());
        bundle.putString("text", message.getText());
        AnalyticsProxy.logEvent("nebula_push_received",
                bundle);
    }

    public void pushMessageClicked(String messageId) {
        Log.i(TAG, "pushMessageClicked: messageId = " + messageId);
        Bundle bundle = new Bundle();
        // An empty or null id is left out of the event rather than sent blank.
        if (!TextUtils.isEmpty(messageId)) {
            bundle.putString("messageId", messageId);
        }
        AnalyticsProxy.logEvent("nebula_push_click",
                bundle);
    }

    @Override
    public void onNetworkChanged(String networkStatus) {
        Log.i(TAG, "onNetworkChanged: network = " + networkStatus);
        uploadNetworkData(networkStatus);
    }

    /**
     * Reports the period of the previous network only on a real wifi/mobile switch. Example: mode
     * "wifi" since 100,000 ms and "mobile" arrives at 220,000 ms, so a wifi event with duration
     * 120 is logged and mobileNetTime starts at 220,000. Other network types change nothing, not
     * even connectivityMode.
     */
    public void uploadNetworkData(String newNetwork) {
        Log.i(TAG, "uploadNetworkData: network = " + newNetwork);
        switch (newNetwork) {
            case "wifi": {
                // The old period is reported only if it had a start time; a switch from an untimed
                // network just starts the new one.
                if ("mobile".equals(connectivityMode) && mobileNetTime != 0) {
                    long curTime = getCurrentTimestamp();
                    int duration = (int)((curTime - mobileNetTime) / 1000);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "cellular");
                    bundle.putInt("duration", duration);
                    AnalyticsProxy.logEvent("nebula_network",
                            bundle);
                }
                // A broadcast on the same network keeps its period running.
                if (!"wifi".equals(connectivityMode)) {
                    wifiTime = getCurrentTimestamp();
                }
                connectivityMode = newNetwork;
                break;
            }
            case "mobile": {
                if ("wifi".equals(connectivityMode) && wifiTime != 0) {
                    long curTime = getCurrentTimestamp();
                    int duration = (int)((curTime - wifiTime) / 1000);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "wifi");
                    bundle.putInt("duration", duration);
                    AnalyticsProxy.logEvent("nebula_network",
                            bundle);
                }
                if (!"mobile".equals(connectivityMode)) {
                    mobileNetTime = getCurrentTimestamp();
                }
                connectivityMode = newNetwork;
                break;
            }
        }
    }

    /**
     * Temperature is a float field, so an origin reading of exactly 0 is treated as unset and
     * replaced by the next reading.
     */
    public void setBatteryTemperature(int temperature) {
        // The first reading after a reset becomes the origin temperature
        if (batteryOriginTemperature == 0) {
            batteryOriginTemperature = temperature;
        }
        curBatteryOriginTemperature = temperature;
    }

    /**
     * Reports the latest OTA result per device after a 10 second delay;
     * a new result for the same device replaces the pending one.
     */
    public void otaResult(String device, boolean result) {
        // The "what" code identifies this device's pending message so a later result can cancel
        // it; a missing entry means no report is pending.
        Integer what = otaWhatCache.get(device);
        if (what == null) {
            what = 0;
        }
        if (what == 0) {
            // A new code is taken from the clock and kept until the delayed message runs.
            what = (int)System.currentTimeMillis();
            otaWhatCache.put(device, what);
        } else {
            handler.removeMessages(what);
        }
        // Runs on the main looper after the delay, sends the result and drops the cache entry so
        // the next result schedules a fresh message.
        Message m = Message.obtain(handler, () -> {
            Map<String, String> map = new HashMap<>();
            map.put("device", device);
            map.put("result", String.valueOf(result));
            AnalyticsProxy.logEvent("ota", map);
            otaWhatCache.remove(device);
        });
        m.what = what;
        // Ten seconds; any result for the same device within that time cancels this one and
        // restarts the wait.
        handler.sendMessageDelayed(m, 10 * 1000);
    }

    private void batteryDataUpload() {
        Log.i(TAG, "batteryDataUpload");

        // The first capacity after a reset becomes the origin used in the unplug slope.
        int curBatteryCapacity = HardwareUtils.getBatteryCapacity(NebulaApplication.getInstance());
        // The first reading after a reset becomes the origin capacity
        if (batteryOriginCapacity == 0) {
            batteryOriginCapacity = curBatteryCapacity;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("battery_capacity", curBatteryCapacity);
        bundle.putFloat("battery_temperature", curBatteryOriginTemperature);
        bundle.putLong("currentTimestamp", getCurrentTimestamp());
        AnalyticsProxy.logEvent("nebula_battery_info",
                bundle);
        // Reschedules itself every five minutes; only removeCallbacks in
        // deviceDisconnectStatistics stops this.
        mainHandler.postDelayed(batteryDataUploadRunnable, 5 * 60 * 1000);
    }
    /**
     * Expects "event" as the event name and an optional "param" map of strings; null params are
     * ignored, and without "param" the event is sent with no data.
     */
    private void logEvent(Map<String, Object> params) {
        if (params != null) {
            String action = (String) params.get("event");
            Map<String, String> data = (Map<String, String>) params.get("param");
            if (data == null) {
                AnalyticsProxy.logEvent(action);
            } else {
                AnalyticsProxy.logEvent(action, data);
            }
        }
    }

    private long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }
}
