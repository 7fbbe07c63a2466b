/*
 * Bridges runtime permission requests between Flutter and RunningPermissionHelper on the
 * "ai.nreal.nebula/request_permission" channel. Flutter calls "_requestAll" or "_request", which
 * build a permission list and hand it to the helper together with mOnPermissionListener. The
 * helper's outcome returns through that listener, which invokes the Flutter methods
 * "permissionSuccess", "showAgain" or "showSettingAgain". Flutter answers the prompts with
 * "requestAgain" or "requestToSetting". System grant results reach the helper only through
 * onRequestPermissionsResult.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.helper.RunningPermissionHelper;
import ai.nreal.nebula.util.helper.RunningPermissionHelper.OnPermissionListener;
import ai.nreal.nebula.util.helper.RunningPermissionHelper.PermissionStatus;

import android.Manifest;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检测类, 以及跳转
 */
public class RequestPermissionPlugin extends BasePlugin {

    public static final String TAG = RequestPermissionPlugin.class.getSimpleName();
    public static final String methodChannelName = "ai.nreal.nebula/request_permission";
    /**
     * Kept so that "pushNotificationSuccess" can start the glasses on this activity. It is also
     * the activity the helper is built with.
     */
    private final MainActivity mActivity;
    private final RunningPermissionHelper mRunningPermissionHelper;
    // 以下变量名固定即可
    final String _request = "_request";
    final String _requestAll = "_requestAll";
    final String _permissionSuccess = "permissionSuccess";
    /**
     * Maps each helper status to one Flutter callback: success, error_again or error_to_setting.
     * Any other status sends nothing.
     */
    private final OnPermissionListener mOnPermissionListener =
            new OnPermissionListener() {

                @Override
                public void onPermissionResult(PermissionStatus status, String message) {
                    if (status == PermissionStatus.success) {
                        invokeMethod(_permissionSuccess, null);
                    } else if (status == PermissionStatus.error_again) {
                        showAgain(message);
                    } else if (status == PermissionStatus.error_to_setting) {
                        showSettingAgain(message);
                    }
                }


            };

    public RequestPermissionPlugin(MainActivity activity) {
        super(methodChannelName, "");
        mActivity = activity;
        mRunningPermissionHelper = new RunningPermissionHelper(activity);
    }

    @Override
    protected void onBaseMethodCall(@NonNull MethodCall call,
                                    @NonNull MethodChannel.Result result) {
        String method = call.method;
        Log.d(TAG, "onBaseMethodCall: method=" + method);
        switch (method) {
            // 请求全部权限(一次性申请所有必要权限)
            case _requestAll: {
                // The list mixes real Manifest permissions with the plain keys "openNotification",
                // "install" and "float_window", all passed to the helper in one request.
                List<String> needPermissions = new ArrayList<>();
                needPermissions.add(Manifest.permission.RECORD_AUDIO);
                needPermissions.add(Manifest.permission.CAMERA);
                // Example on API 33: RECORD_AUDIO, CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO,
                // READ_MEDIA_AUDIO, openNotification and install, with float_window added only in
                // multi-resume builds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android13 开始多媒体权限已拆分
                    needPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    needPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                    needPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                } else {
                    needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                // 通知权限
                needPermissions.add("openNotification");
                // 安装权限检测
                needPermissions.add("install");
                // 是否多窗口模式
                if (FlavorBuildUtil.isMultiResumeMode()) {
                    needPermissions.add("float_window");
                }
                // 如果是非国内版本,去掉安装权限
                if (!FlavorBuildUtil.isMainland()) {
                    // "install" is always added first and removed here for non-mainland builds, so
                    // it must stay in the list above for this removal to matter.
                    needPermissions.remove("install");
                }
                mRunningPermissionHelper.requestPermission(needPermissions, mOnPermissionListener);
                break;
            }
            case _request:
                // 权限申请
                List<String> arguments = (List<String>) call.arguments;
                if (arguments.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    arguments.add(Manifest.permission.READ_MEDIA_IMAGES);
                    arguments.add(Manifest.permission.READ_MEDIA_VIDEO);
                }
                mRunningPermissionHelper.requestPermission(arguments, mOnPermissionListener);
                break;
            // Starts the glasses only after Flutter reports that notification setup succeeded.
            case "pushNotificationSuccess":
                // 推送成功后再启动眼镜
                mActivity.start_glasses();
                break;
            case "requestAgain":
                // 授权提示再次请求取消关闭请求
                mRunningPermissionHelper.requestPermission();
                break;
            case "requestToSetting":
                // 跳转设置申请
                mRunningPermissionHelper.requestSettingPermission(true);
                break;

            case "requestUsbPermission":
                // This is the last case, so it needs no break.
                GlassSdkManager.getInstance().requestDeniedPermission();
        }
    }

    public void showAgain(String message) {
        invokeMethod("showAgain", message);
    }

    public void showSettingAgain(String message) {
        invokeMethod("showSettingAgain", message);
    }

    public void showUsbDecline() {
        // Sends an empty string rather than null as the argument.
        invokeMethod("showUsbDecline", "");
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The activity's permission callback must call this so the helper can turn the grant
        // results into a listener status.
        mRunningPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Events are not used by this plugin, so cancel and listen do nothing.
     */
    @Override
    protected void onBaseCancel(Object arguments) {

    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink events) {

    }


}
