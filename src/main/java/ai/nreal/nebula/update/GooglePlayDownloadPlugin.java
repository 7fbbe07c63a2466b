/*
 * Flutter plugin that answers one method-channel call by opening the given URL in the Play Store
 * app.
 */
package ai.nreal.nebula.update;

import ai.nreal.log.Log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class GooglePlayDownloadPlugin implements FlutterPlugin, MethodCallHandler {
    public static final String TAG = GooglePlayDownloadPlugin.class.getSimpleName();

    private static String _methodJumpGooglePlayName = "jumpGooglePlay";
    private static String _pluginName = "ai.nreal.nebula/google_play_download";
    private Context applicationContext;
    private MethodChannel methodChannel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        applicationContext = flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), _pluginName);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops calls after detach; a later attach creates a new channel.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Method names match ignoring case, and any other call gets notImplemented. The argument
        // must be the URL as a String.
        if (call.method.equalsIgnoreCase(_methodJumpGooglePlayName)) {
            String apkUrl = (String) call.arguments;
            Log.e(TAG, "onMethodCall: apkUrl = " + apkUrl);
            // The reply is sent before the activity starts, so Dart receives true whether or not
            // the launch succeeds.
            result.success(true);
            Intent jumpGooglePlay = new Intent(Intent.ACTION_VIEW);
            jumpGooglePlay.setData(Uri.parse(apkUrl));
            // NEW_TASK is required because the intent is started from the application context, not
            // from an activity.
            jumpGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //跳转到谷歌商店
            jumpGooglePlay.setPackage("com.android.vending");
            applicationContext.startActivity(jumpGooglePlay);
        } else {
            result.notImplemented();
        }
    }

}
