package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;

import android.content.Intent;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Gives Flutter the action of the intent that started the host activity ("getAction" on
 * "ai.nreal.nebula/activity_action") and calls "onNewIntent" on that channel with the action of
 * each later intent.
 */
public class ActivityActionPlugin extends BasePlugin {
    private static final String TAG = ActivityActionPlugin.class.getSimpleName();
    public static final String methodChannelName = "ai.nreal.nebula/activity_action";

    private final String mLaunchAction;

    public ActivityActionPlugin(Intent intent) {
        super(methodChannelName, "");
        mLaunchAction = intent == null ? null : intent.getAction();
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: action = " + intent.getAction());
        invokeMethod("onNewIntent", intent.getAction());
    }

    @Override
    protected void onBaseMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getAction".equals(call.method)) {
            result.success(mLaunchAction);
        } else {
            result.notImplemented();
        }
    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink eventSink) {
    }

    @Override
    protected void onBaseCancel(Object arguments) {
    }
}
