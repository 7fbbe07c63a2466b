/*
 * Keeps one process-wide instance, so a listener set by the host activity stays in place whichever
 * engine attaches the plugin. getFlavorPlatform answers with the value from FlavorBuildUtil.
 * onClickAgree and allowPpAndTos are passed to the listener if one is set and are answered with
 * success either way.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.FlavorBuildUtil;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Tells Flutter the build's flavour platform over "ai.nreal.nebula/flavor_platform", and hands the
 * user's consent from the Flutter screen to the listener that the host activity sets.
 */
public class FlavorPlatformPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = FlavorPlatformPlugin.class.getSimpleName();
    /**
     * The private constructor makes this eager singleton the only instance, so the host must
     * register this same object with the engine for the listener to be reached.
     */
    private static final FlavorPlatformPlugin sInstance = new FlavorPlatformPlugin();

    private MethodChannel methodChannel;
    /**
     * Not cleared on detach, so it stays until setOnClickAgreeListener is called again, for
     * example with null.
     */
    private OnClickAgreeListener mOnClickAgreeListener;

    public interface OnClickAgreeListener {
        void onClickAgree();

        /**
         * The user accepted the privacy policy and the terms of service.
         */
        void allowPpAndTos();
    }

    private FlavorPlatformPlugin() {
    }

    public static FlavorPlatformPlugin getInstance() {
        return sInstance;
    }

    public void setOnClickAgreeListener(OnClickAgreeListener listener) {
        mOnClickAgreeListener = listener;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // A later attach replaces this reference, so only the most recent engine's channel is
        // tracked and cleared on detach.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ai.nreal.nebula/flavor_platform");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + call.method);
        switch (call.method) {
            case "getFlavorPlatform":
                result.success(FlavorBuildUtil.getFlavorPlatform());
                break;
            case "onClickAgree":
                // With no listener set the click is dropped, yet Flutter still gets success, so
                // the Dart side cannot tell the difference.
                if (mOnClickAgreeListener != null) {
                    mOnClickAgreeListener.onClickAgree();
                }
                result.success(null);
                break;
            case "allowPpAndTos":
                if (mOnClickAgreeListener != null) {
                    mOnClickAgreeListener.allowPpAndTos();
                }
                result.success(null);
                break;
            default:
                // Unknown method names reach Dart as a MissingPluginException.
                result.notImplemented();
        }
    }
}
