/*
 * Base for Flutter plugins that wires up an optional method channel and an optional event channel
 * and hands their calls to subclass hooks. Channels are created on attach only for non-empty names
 * and removed on detach, after which onAttached and onDetached let subclasses set up or clear
 * their own state. Stream listen and cancel go to onBaseListen and onBaseCancel, and incoming
 * method calls go to onBaseMethodCall.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class BasePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler {
    protected Context mContext;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private final String methodChannelName;
    private final String eventChannelName;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected EventChannel.EventSink mEvents;

    public BasePlugin(String methodChannelName, String eventChannelName) {
        this.methodChannelName = methodChannelName;
        this.eventChannelName = eventChannelName;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        mContext = flutterPluginBinding.getApplicationContext();
        // An empty name means the subclass does not use that channel and it stays null.
        if (!TextUtils.isEmpty(methodChannelName)) {
            methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), methodChannelName);
            methodChannel.setMethodCallHandler(this);
        }
        if (!TextUtils.isEmpty(eventChannelName)) {
            eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), eventChannelName);
            eventChannel.setStreamHandler(this);
        }
        // Called after the channels exist, so subclasses can use them here.
        onAttached();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
        onDetached();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        Log.e("TAG", "onListen: onBaseListen");
        // The hook runs before mEvents is set, so during onBaseListen mEvents still holds the
        // previous sink.
        onBaseListen(arguments, eventSink);
        mEvents = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.e("TAG", "onCancel: onBaseCancel");
        onBaseCancel(arguments);
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        onBaseMethodCall(methodCall, result);
    }

    /**
     * Posts to the main thread, and drops the call if the plugin was detached before it ran.
     */
    protected void invokeMethod(String method, Object arg) {
        mainHandler.post(() -> {
            if (methodChannel == null) {
                return;
            }
            methodChannel.invokeMethod(method, arg);
        });
    }

    protected abstract void onBaseListen(Object arguments, EventChannel.EventSink eventSink);

    protected abstract void onBaseCancel(Object arguments);

    protected abstract void onBaseMethodCall(MethodCall methodCall, MethodChannel.Result result);

    protected void onAttached() {

    }

    protected void onDetached() {

    }

}
