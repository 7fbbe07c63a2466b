/*
 * Exposes package queries and app install and launch actions to Flutter over the
 * "ai.nreal.nebula/packageManager" method channel. onAttachedToEngine stores the application
 * context and registers this object as the call handler. onMethodCall then dispatches on the
 * method name and reads the argument as either a package-name string or a map. Each branch answers
 * through the Result, and install-related actions are handed to HelpUtils. onDetachedFromEngine
 * unregisters the handler, so no further calls arrive after detach.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.HelpUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PackageManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String TAG = PackageManagerPlugin.class.getSimpleName();
    private MethodChannel methodChannel;
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Stored before the handler is registered, so every dispatched call can use it for
        // PackageManager lookups and for startActivity.
        this.applicationContext = binding.getApplicationContext();
        this.methodChannel =
                new MethodChannel(binding.getBinaryMessenger(), "ai.nreal.nebula/packageManager");
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
    }

    @Override
    public void onMethodCall(
            @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + call.method);
        switch (call.method) {
            case "getPackageInfo":
                {
                    // The argument for this call is a bare package-name string, not a map.
                    String packageName = (String) call.arguments;
                    try {
                        PackageManager pm = applicationContext.getPackageManager();
                        // Flag 0 asks only for basic info. An uninstalled package throws
                        // NameNotFoundException, which becomes a channel error with code "Name not
                        // found".
                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                        Map<String, String> packageInfo = new HashMap<>();
                        packageInfo.put("appName", pi.applicationInfo.loadLabel(pm).toString());
                        packageInfo.put("packageName", pi.packageName);
                        packageInfo.put("version", pi.versionName);
                        // The version code is sent as a decimal string, for example 42 becomes
                        // "42".
                        packageInfo.put("buildNumber", String.valueOf(getLongVersionCode(pi)));
                        result.success(packageInfo);
                    } catch (PackageManager.NameNotFoundException e) {
                        result.error("Name not found", e.getMessage(), null);
                    }

                    break;
                }
            // 判断App是否有 Activity
            case "appHasActivity":
                {
                    // Expects a map with the keys "pkgName" and "activityClassName", both used to
                    // build an explicit component intent.
                    Map<String, String> params = (Map) call.arguments;
                    String pkgName = params.get("pkgName");
                    String activityClassName = params.get("activityClassName");

                    Intent intent = new Intent();
                    intent.setClassName(pkgName, activityClassName);
                    PackageManager packageManager = applicationContext.getPackageManager();
                    // resolveActivity returns null when no component matches the explicit intent,
                    // so the reply is true only if that activity exists in that package.
                    ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);

                    boolean existActivityClassName = false;
                    if (resolveInfo != null) {
                        existActivityClassName = true;
                    }
                    Log.d(TAG, "是否存在 existActivityClassName = " + existActivityClassName);
                    result.success(existActivityClassName);
                    break;
                }
            // 是否安装来自外部来源的应用
            case "canInstalls":
                {
                    boolean canInstalls = HelpUtils.canInstalls(applicationContext);
                    result.success(canInstalls);
                    break;
                }
            // 跳转到安装外部来源应用的设置
            case "showSettingInstall":
                {
                    HelpUtils.showSettingInstall(applicationContext);
                    result.success(null);
                    break;
                }
            case "installApk":
                {
                    // The string is passed unchanged to HelpUtils, and success is reported
                    // immediately without waiting for the install.
                    final String apk = (String) call.arguments;
                    HelpUtils.installApk(applicationContext, apk);
                    result.success(null);
                    break;
                }
            case "goToOtherApp":
                {
                    try {
                        String pkgName = (String) call.arguments;
                        // Any exception thrown while building or starting the launch intent is
                        // logged and answered as false, not as a channel error.
                        final Intent launch = applicationContext.getPackageManager().getLaunchIntentForPackage(pkgName);
                        applicationContext.startActivity(launch);
                        result.success(true);
                    } catch (Exception e) {
                        Log.d(TAG, "goToOtherApp: ", e);
                        result.success(false);
                    }
                    break;
                }
            default:
                {
                    // Unknown method names are reported back to Flutter as not implemented.
                    result.notImplemented();
                }
        }
    }

    @SuppressWarnings("deprecation")
    private static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }
}
