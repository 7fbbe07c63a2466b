/*
 * Registers its own MethodChannel when attached to an engine and clears the handler when detached,
 * so calls reach CrashReporter only in between. Each call is logged, forwarded to the
 * CrashReporter singleton, and answered with a null success.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.analytics_push.analytics.CrashReporter;
import ai.nreal.log.Log;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Passes the Flutter side's errors and user id to CrashReporter over the
 * "ai.nreal.nebula/crash_report" channel. "recordException" takes a map of "simpleName", "message"
 * and "stackTrace"; "setUserId" takes the id as a String.
 */
public class CrashReportPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String TAG = CrashReportPlugin.class.getSimpleName();
    private MethodChannel methodChannel;
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Kept so setUserId can pass an application context, which outlives any activity.
        this.applicationContext = binding.getApplicationContext();
        this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ai.nreal.nebula/crash_report");
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The check covers a detach with no earlier attach. Clearing the handler stops the channel
        // from calling into this plugin afterwards.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + call.method);
        switch (call.method) {
            case "recordException": {
                // Unchecked cast: an argument that is not a map throws ClassCastException. A
                // missing key gives null for that field, and null is passed on to recordException.
                Map<String, Object> data = (Map<String, Object>) call.arguments;
                CrashReporter.getInstance().recordException((String) data.get("simpleName"),
                        (String) data.get("message"), (String) data.get("stackTrace"));
                result.success(null);
                break;
            }
            case "setUserId": {
                // The argument is the id itself, so a non-String value fails the cast.
                CrashReporter.getInstance().setUserId(applicationContext, (String) call.arguments);
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
