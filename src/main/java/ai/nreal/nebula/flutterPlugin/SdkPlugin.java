/*
 * Exposes glasses SDK state and controls to Flutter through the "ai.nreal.nebula/device" method
 * channel and pushes events through the "ai.nreal.nebula/event" event channel. onMethodCall
 * matches method names case-insensitively and forwards them to GlassSdkManager. Most device
 * getters and setters are guarded by isSdkStarted and return a fallback (-1, false or error "2")
 * when the SDK has not started. OTA queries run on a private HandlerThread and report back by
 * invoking a Flutter method of the same name. onGlassesEvent and onActivateEvent post to the main
 * looper and write to the sink stored by onListen.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;
import ai.nreal.nebula.sdk.GlassSdkManager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * sdk眼镜状态插件
 */
public class SdkPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final String TAG = SdkPlugin.class.getSimpleName();

    public static final String ACTION_GLASS_ACTIVATE_START = "glass_activate_start";  // 激活眼镜开始
    public static final String ACTION_GLASS_ACTIVATE_SUCCESS = "glass_activate_success";  // 激活眼镜成功
    public static final String ACTION_GLASS_ACTIVATE_FAILED = "glass_activate_failed";  // 激活眼镜失败
    public static final String ACTION_GLASS_SWITCH_LOW_BATTERY = "action_glass_switch_low_battery";  // 切换眼镜低电量模式

    /**
     * Main-looper handler. Every write to the event sink and every outgoing invokeMethod is posted
     * here.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private Context applicationContext;
    /**
     * Set by onListen and cleared by onCancel. While it is null, glasses events are dropped.
     */
    private EventChannel.EventSink listenEvents;
    /**
     * True only when the plugin was constructed with the USB device-attached intent action. It is
     * reported once and then cleared.
     */
    private boolean isUsbAction;
    /**
     * Background handler for getOtaNum and otaCheckDp, so those SDK calls run off the calling
     * thread.
     */
    private final Handler mThreadHandler;

    public SdkPlugin(String action) {
        // Compares the launching intent action against Android's USB_DEVICE_ATTACHED action
        // string.
        isUsbAction = "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action);

        // 创建HandlerThread实例
        HandlerThread handlerThread = new HandlerThread("sdk_plugin_thread");
        // 启动线程
        handlerThread.start();
        // 使用Handler关联HandleThread实例的Looper对象
        mThreadHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;
        methodChannel = new MethodChannel(messenger, "ai.nreal.nebula/device");
        // The method channel is registered before the event channel. Both share the same messenger
        // and this object as handler.
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger, "ai.nreal.nebula/event");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Null checks let detach run safely even if attach never completed.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
    }

    @Override
    public void onMethodCall(
            @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        // Read once per call, so every branch below uses the same snapshot of the SDK state.
        boolean sdkStarted = GlassSdkManager.getInstance().isSdkStarted();
        Log.i(TAG, "on method call:" + method + " ，arguments= " + call.arguments);
        if (method.equalsIgnoreCase("getDeviceInfo")) {
            if (!sdkStarted) {
                // Error code "2" tells Flutter that device info cannot be read before the SDK has
                // started.
                result.error("2", "Call Device info not available.", null);
            } else {
                result.success(getDeviceInfo());
            }
        } else if (method.equalsIgnoreCase("setSleepTime")) {
            if (!sdkStarted) {
                result.success(false);
                return;
            }
            // Unboxes the Integer argument and delegates to setSleepTime, which sets the power
            // state first.
            result.success(setSleepTime((Integer) call.arguments));
        } else if (method.equalsIgnoreCase("isSdkStarted")) {
            //是否已经初始化SDK成功
            result.success(sdkStarted);
        } else if (method.equalsIgnoreCase("isSdkStatus")) {
            //获取SDK当前状态
            result.success(GlassSdkManager.getInstance().isSdkStatus());
        } else if (method.equalsIgnoreCase("getSleepTime")) {
            if (!sdkStarted) {
                // Getters reply -1 when the SDK is not started, while setters reply false.
                result.success(-1);
                return;
            }
            result.success(GlassSdkManager.getInstance().getSleepTime());
        } else if (method.equalsIgnoreCase("getDisplayDuty")) {
            if (!sdkStarted) {
                result.success(-1);
                return;
            }
            result.success(GlassSdkManager.getInstance().getDisplayDuty());
        } else if (method.equalsIgnoreCase("setDisplayDuty")) {
            if (!sdkStarted) {
                result.success(false);
                return;
            }
            int dutyCycle = (int) call.arguments;
            // Power state 1 is set before each display, brightness or sleep setter, matching the
            // order used in setSleepTime.
            GlassSdkManager.getInstance().setPowerState(1);
            result.success(GlassSdkManager.getInstance().setDisplayDuty(dutyCycle));
        } else if (method.equalsIgnoreCase("getOledBrightness")) {
            // 获取oled bright
            if (!sdkStarted) {
                result.success(-1);
                return;
            }
            result.success(GlassSdkManager.getInstance().getOledBrightness());
        } else if (method.equalsIgnoreCase("setOledBrightness")) {
            // 设置oled bright
            if (!sdkStarted) {
                result.success(false);
                return;
            }
            int oledBright = (int) call.arguments;
            GlassSdkManager.getInstance().setPowerState(1);
            result.success(GlassSdkManager.getInstance().setOledBrightness(oledBright));
        } else if (method.equalsIgnoreCase("setRGBMode")) {
            //set rgb mode
            boolean status = (boolean) call.arguments;
            // Maps the boolean argument to 1 for true and 0 for false before passing it to the
            // SDK.
            int state = status ? 1 : 0;
            GlassSdkManager.getInstance().setRGBCameraState(state);
            result.success(null);
        } else if (method.equalsIgnoreCase("setLeftRightHand")) {
            //设置左右手
            int status = (int) call.arguments;
            GlassSdkManager.getInstance().setUserProfile(status);
            result.success(null);
        } else if (method.equalsIgnoreCase("isUsbAction")) {
            Log.e(TAG, "onMethodCall: isUsbAction= " + isUsbAction );
            // One-shot flag: after a USB launch, the first "isUsbAction" call replies true and
            // every later call replies false.
            result.success(isUsbAction);
            isUsbAction = false;
        } else if (method.equalsIgnoreCase("getICStatus")) {
            int flag = (int) call.arguments;
            String status = GlassSdkManager.getInstance().getICStatus(flag);
            Log.e(TAG, "onMethodCall: flag="+ flag + " getICStatus= " + status );
            result.success(status);
        } else if (method.equalsIgnoreCase("setLogTrigger")) {
            int flag = (int) call.arguments;
            Log.e(TAG, "onMethodCall: setLogTrigger= " + flag );
            GlassSdkManager.getInstance().setLogTrigger(flag);
            result.success(null);
        } else if (method.equalsIgnoreCase("setDebugBrightDutyCycle")) {
            int flag = (int) call.arguments;
            Log.e(TAG, "onMethodCall:flag= " + flag );
            GlassSdkManager.getInstance().setDebugDutyBrightPower(flag);
            result.success(null);
        } else if (method.equalsIgnoreCase("getGlassesType")) {
            Log.e(TAG, "onMethodCall: getGlassesType");
            result.success(GlassSdkManager.getInstance().getGlassesType());
        } else if (method.equalsIgnoreCase("getSupportedDisplayMode")) {
            Log.e(TAG, "onMethodCall: getSupportedDisplayMode");
            // 获取眼镜支持的显示模式
            result.success(GlassSdkManager.getInstance().getSupportedDisplayMode());
        } else if (method.equalsIgnoreCase("startOta")) {
            final String otaPath = (String) call.arguments;
            Log.d(TAG, "onMethodCall: " + " real startOta." + "otaPath=" + otaPath);
            GlassSdkManager.getInstance().prepareOta(otaPath);
            result.success("");
        } else if (method.equalsIgnoreCase("glassActivationComplete")) {
            Log.d(TAG, "onMethodCall: GlassSdkManager notifyConnectGlassesComplete.");
            // The SDK is notified before the success flag is read, and that flag is then passed to
            // the activation statistics.
            GlassSdkManager.getInstance().notifyConnectGlassesComplete();
            boolean success = (boolean) call.arguments;
            AnalyticsUtil.getInstance().deviceActivatedStatistics(success);
            result.success("");
        } else if (method.equalsIgnoreCase("onRealDisconnect")) {
            GlassSdkManager.getInstance().onRealDisconnect();
            result.success(null);
        } else if (method.equalsIgnoreCase("isNative")) {
            boolean isNative = GlassSdkManager.getInstance().isNative();
            Log.d(TAG, "onMethodCall:aNative= " + isNative);
            result.success(isNative);
        } else if (method.equalsIgnoreCase("forceUpdateOta")) {
            //强制更新OTA
            GlassSdkManager.getInstance().glassesOta(null,true);
            result.success(null);
        } else if (method.equalsIgnoreCase("is3DMode")) {
            //是否是3D模式
            result.success(GlassSdkManager.getInstance().is3DMode());
        } else if (method.equalsIgnoreCase("getOtaNum")) {
            //获取ota版本号
            mThreadHandler.post(() -> {
                // The argument is read inside the background task, after onMethodCall has
                // returned.
                String otaPath = (String) call.arguments;
                int otaNum = GlassSdkManager.getInstance().getOtaNum(otaPath);
                Log.i(TAG, "onMethodCall: getOtaNum = " + otaNum );
                invokeMethod("getOtaNum",otaNum);
            });
        }else if (method.equalsIgnoreCase("setScreenColor")) {
            //设置屏幕颜色
            int color = (int) call.arguments;
            result.success(GlassSdkManager.getInstance().setScreenColor(color));
        }else if (method.equalsIgnoreCase("getScreenColor")) {
            //获取屏幕颜色
            result.success(GlassSdkManager.getInstance().getScreenColor());
        }else if (method.equalsIgnoreCase("otaCheckDp")) {
            //ota检测
            mThreadHandler.post(() ->{
                int otaResult =  GlassSdkManager.getInstance().otaCheckDp();
                Log.i(TAG, "onMethodCall: otaResult = " + otaResult );
                invokeMethod("otaCheckDp",otaResult);
            });

        }


    }

    /**
     * Sets power state 1, applies the sleep time, then logs the SDK's read-back value next to the
     * requested one and returns the setter's status.
     */
    public boolean setSleepTime(int sleeptime) {
        GlassSdkManager.getInstance().setPowerState(1);
        boolean status = GlassSdkManager.getInstance().setSleepTime(sleeptime);
        Log.i(TAG,
                "Sleep Debug:" + status + " set sleep time: " + sleeptime + " real: "
                        + GlassSdkManager.getInstance().getSleepTime());
        return status;
    }

    private HashMap<String, String> getDeviceInfo() {
        // Builds a map with serialNo, glassId, firmwareVerUI, firmwareVer and internalUIFw, all
        // read from GlassSdkManager at call time.
        HashMap<String, String> result = new HashMap<>();
        String glassId = GlassSdkManager.getInstance().getGlassesID();
        result.put("serialNo", GlassSdkManager.getInstance().getSN());
        result.put("glassId", glassId);
        result.put("firmwareVerUI", GlassSdkManager.getInstance().getGlassesUIFw());
        result.put("firmwareVer", GlassSdkManager.getInstance().getGlassesFw());
        result.put("internalUIFw", GlassSdkManager.getInstance().getInternalUIFw());
        Log.i(TAG, "getDeviceInfo:" + result);
        return result;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        listenEvents = events;
    }

    public void onGlassesEvent(String action, Object data) {
        // Returns early so nothing is posted when no one is listening. The sink is read again
        // inside the task because onCancel may clear it before the task runs.
        if (listenEvents == null) {
            return;
        }
        mMainHandler.post(
                () -> {
                    EventChannel.EventSink sink = listenEvents;
                    if (sink == null) {
                        return;
                    }
                    Log.d(TAG, "onGlassesEvent: action= " + action );
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("action", action);
                    // For "device_connected" the payload is replaced by fresh device info, or an
                    // "UNAVAILABLE" error if the SDK is not started. Any other action forwards its
                    // data unchanged.
                    if (action.equalsIgnoreCase("device_connected")) {
                        if (!GlassSdkManager.getInstance().isSdkStarted()) {
                            sink.error("UNAVAILABLE", "Event Device info not available", null);
                            return;
                        }
                        params.put("data", getDeviceInfo());
                    } else {
                        params.put("data", data);
                    }
                    sink.success(params);
                });
    }

    @Override
    public void onCancel(Object arguments) {
        listenEvents = null;
    }

    public void onActivateEvent(Object data) {
        // Unlike onGlassesEvent, this sends the data directly, without the action and data map.
        mMainHandler.post(
                () -> {
                    if (listenEvents != null) {
                        listenEvents.success(data);
                    }
                });
    }

    private void invokeMethod(String method, Object data) {
        mMainHandler.post(
                () -> {
                    // The channel becomes null on detach, so a task posted before detach is logged
                    // and dropped.
                    if (methodChannel == null) {
                        Log.d(TAG, "invokeMethod: methodChannel = null");
                        return;
                    }
                    methodChannel.invokeMethod(method, data);
                });
    }
}
