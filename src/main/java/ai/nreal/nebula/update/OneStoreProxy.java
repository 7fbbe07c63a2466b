/*
 * Flutter plugin that bridges an external store app: method calls launch the store through
 * deep-link intents, and an event stream forwards the store's broadcasts to Dart. "check" and
 * "download" need an attached activity, so the ActivityAware callbacks keep activity current and
 * onMethodCall answers false when it is null. onListen registers a BroadcastReceiver for the
 * update-check action and the install and download actions. Its onReceive turns each broadcast
 * into a map or an error on the EventSink. onCancel or engine detach unregisters it. The check
 * result arrives later as an event, not as the method result.
 */
package ai.nreal.nebula.update;

import ai.nreal.log.Log;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

public class OneStoreProxy implements ActivityAware, FlutterPlugin, MethodCallHandler, StreamHandler {
    private static final String TAG = OneStoreProxy.class.getSimpleName();
    /**
     * Download lifecycle actions; each one is forwarded to Dart as a download_action event.
     */
    private static final String DOWNLOAD_PREFIX = "com.onestore.downloader.action.";
    private static final String ACTION_DOWNLOADER_ADDED = DOWNLOAD_PREFIX + "ADDED";
    private static final String ACTION_DOWNLOADER_STOPPED = DOWNLOAD_PREFIX + "STOPPED";
    private static final String ACTION_DOWNLOADER_COMPLETE = DOWNLOAD_PREFIX + "COMPLETE";
    private static final String ACTION_DOWNLOADER_ERROR = DOWNLOAD_PREFIX + "ERROR";

    // 功能INTENT
    // 업데이트 완료 위임. 설치성공
    private static final String PREFIX = "com.onestore.install.action.";
    private static final String ACTION_INSTALL_SUCCESS = PREFIX + "INSTALL_SUCCESS";
    private static final String ACTION_INSTALL_FAIL = PREFIX + "INSTALL_FAILED";

    // 업데이트 진행현황.
    private static final String ACTION_DOWNLOADER_PROGRESS = PREFIX + "PROGRESS";
    // channel
    private static final String METHOD_CHANNEL_NAME = "ai.nreal.nebula/OneStore";
    private static final String EVENT_CHANNEL_NAME = "ai.nreal.nebula/OneStoreEvent";

    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    private Activity activity;
    private Context applicationContext;
    private BroadcastReceiver receiver;
    /**
     * dataMap and resultMap are replaced with new maps on every broadcast, so maps already sent
     * are not changed afterwards.
     */
    private HashMap<String, Object> dataMap;
    private HashMap<String, HashMap<String, Object>> resultMap;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        // 初始化方法通道
        methodChannel = new MethodChannel(binaryMessenger, METHOD_CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this);
        // 初始化事件通道
        eventChannel = new EventChannel(binaryMessenger, EVENT_CHANNEL_NAME);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (null != methodChannel) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
        if (null != eventChannel) {
            eventChannel.setStreamHandler(null);
        }
        eventChannel = null;
        // Unregisters the receiver if the stream was never cancelled, then drops the context.
        if (null != receiver && null != applicationContext) {
            applicationContext.unregisterReceiver(receiver);
            receiver = null;
        }
        applicationContext = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Without an activity nothing can be launched, so every call, including unknown ones, gets
        // false rather than notImplemented.
        if (null == activity) {
            result.success(false);
            return;
        }
        Log.i(TAG, "onMethodCall: " + call.method);
        if (call.method.equals("check")) {
            // "check" expects a map argument with four String entries; versionCode is read as a
            // String too.
            String pid = call.argument("pid");
            String versionName = call.argument("versionName");
            String versionCode = call.argument("versionCode");
            String packageName = call.argument("packageName");
            check(pid, versionName, versionCode, packageName);
            // true only means the intent was started; the update answer comes back through the
            // event channel.
            result.success(true);
        } else if (call.method.equals("download")) {
            // "download" expects the pid itself as the argument, not a map.
            String pid = call.arguments();
            download(pid);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    private void check(String pid, String versionName, String versionCode, String packageName) {
        Log.e(TAG, "check:  pid= " + pid + " -- " + versionCode + " -- " + versionName + " -- " + packageName);
        Intent intent = new Intent("ozstore.external.linked");
        intent.setData(Uri.parse("ozstore://LIVEUPDATE_MANUAL/" + pid + "/" + versionName + "/" + versionCode + "/" + packageName));
        activity.startActivity(intent);
    }

    private void download(String pid) {
        Intent intent = new Intent("ozstore.external.linked");
        intent.setData(Uri.parse("ozstore://UPDATE/" + pid));
        Log.i(TAG, "download: pid= " + pid + ", intent= " + intent);
        activity.startActivity(intent);
    }

    @Override
    public void onListen(Object arguments, EventSink events) {
        // 注册广播
        receiver = createOneStoreEventReceiver(events);
        IntentFilter intentFilter = new IntentFilter();
        // ===　添加需要接收的通知的名称.
        intentFilter.addAction("android.lgt.appstore.LIVE_UPDATE_AUTO");
        // 업데이트 완료 위임
        intentFilter.addAction(ACTION_INSTALL_SUCCESS);
        intentFilter.addAction(ACTION_INSTALL_FAIL);

        intentFilter.addAction(ACTION_DOWNLOADER_ADDED);
        intentFilter.addAction(ACTION_DOWNLOADER_PROGRESS);
        intentFilter.addAction(ACTION_DOWNLOADER_STOPPED);
        intentFilter.addAction(ACTION_DOWNLOADER_COMPLETE);
        intentFilter.addAction(ACTION_DOWNLOADER_ERROR);

        applicationContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onCancel(Object arguments) {
        // Undoes the registration from onListen. receiver is cleared so that engine detach does
        // not unregister it a second time.
        applicationContext.unregisterReceiver(receiver);
        receiver = null;
    }

    private BroadcastReceiver createOneStoreEventReceiver(EventSink events) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String action = intent.getAction();
                if ("android.lgt.appstore.LIVE_UPDATE_AUTO".equals(action)) {
                    // A check broadcast without extras is dropped with no event, so Dart gets
                    // neither a success nor an error for it.
                    if (extras == null) {
                        Log.e(TAG, "onReceive:check -> no extras");
                        return;
                    }
                    // Missing keys read from the Bundle as false, null or 0, so an absent
                    // IS_SUCCESS counts as a failure.
                    if (extras.getBoolean("IS_SUCCESS")) {
                        dataMap = new HashMap<>();
                        dataMap.put("IS_UPDATE", extras.getBoolean("IS_UPDATE"));
                        dataMap.put("PID", extras.getString("PID"));
                        dataMap.put("PACKAGENAME", extras.getString("PACKAGENAME"));
                        dataMap.put("UPDATE_VERSION_NAME", extras.getString("UPDATE_VERSION_NAME"));
                        dataMap.put("UPDATE_VERSION_CODE", extras.getInt("UPDATE_VERSION_CODE"));

                        resultMap = new HashMap<>();
                        // The success event has the shape {"check": {IS_UPDATE, PID, PACKAGENAME,
                        // UPDATE_VERSION_NAME, UPDATE_VERSION_CODE}}, with the version code as an
                        // int.
                        resultMap.put("check", dataMap);

                        events.success(resultMap);
                    } else {
                        String pid = extras.getString("PID");
                        int errorCode = extras.getInt("ERROR_CODE");
                        Log.e(TAG, "onReceive:check -> error pid= " + pid + " code=" + errorCode);
                        String errorMsg = "";
                        // Known codes get a message: 100 is no data, 200 is server error and 509
                        // is server busy. Any other code, such as 0 when ERROR_CODE is absent,
                        // gives an empty message. For example, 509 sends error code "509" with
                        // message "server busy" and the pid as details.
                        if (errorCode == 100) {
                            errorMsg = "no data";
                        } else if (errorCode == 200) {
                            errorMsg = "server error";
                        } else if (errorCode == 509) {
                            errorMsg = "server busy";
                        }
                        events.error(errorCode + "", errorMsg, pid);
                    }
                } else {
                    Log.e(TAG, "onReceive: download action " + action);
                    // Any other registered action becomes {"download_action": action, "pid":
                    // value}. The pid keeps whatever type the extra holds and is left out when
                    // there are no extras.
                    dataMap = new HashMap<>();
                    dataMap.put("download_action", action);
                    if (extras != null) {
                        dataMap.put("pid", extras.get("pid"));
                    }
                    events.success(dataMap);
                }
            }
        };
    }
}
