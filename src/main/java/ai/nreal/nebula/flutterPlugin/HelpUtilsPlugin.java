/*
 * Handles the help_util channel from Flutter: it configures analytics and A/B testing, sets the
 * user id, opens system settings or the controller screen, ends the process, and answers USB
 * device size and display port queries. The base class is handed both channel names through the
 * constructor. Only onBaseMethodCall does work here; the event channel's listen and cancel hooks
 * do nothing. Of all the cases, only deviceSize and getDisplayPort send a result back to Dart.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.BPCommonParameterHelper;
import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.log.Log;
import ai.nreal.nebula.features.ab_test.GBTestManager;
import ai.nreal.nebula.util.CpuTool;
import ai.nreal.nebula.util.DbHelpUtil;
import ai.nreal.nebula.util.DebugSetting;
import ai.nreal.nebula.util.FileUtils;
import ai.nreal.nebula.util.HelpUtils;
import ai.nreal.nebula.util.SimUtil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class HelpUtilsPlugin extends BasePlugin
{
    public static final String TAG = HelpUtilsPlugin.class.getSimpleName();

    public static final String METHOD_CHANNEL_NAME = "ai.nreal.nebula/help_util";
    public static final String EVENT_CHANNEL_NAME = "ai.nreal.nebula/help_util_event";

    private final String spaceToLoginAccount = "spaceToLoginAccount";
    private boolean isSpaceToLogin = false;
    /**
     * Activity handed in at construction. Only showNioControl uses it, and that call finishes it.
     */
    private final Activity mActivity;

    public HelpUtilsPlugin(Activity activity)
    {
        super(METHOD_CHANNEL_NAME, EVENT_CHANNEL_NAME);
        mActivity = activity;
    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink eventSink)
    {

    }

    @Override
    protected void onBaseCancel(Object arguments)
    {

    }

    @Override
    protected void onBaseMethodCall(MethodCall call, MethodChannel.Result result)
    {
        Log.d(TAG, "onBaseMethodCall: " + call.method);
        switch (call.method)
        {
            case "setBuryPointDomain":
            {
                // The arguments must be a map with String values under domainUrl and country; a
                // missing key passes null to the analytics push setup.
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                String domain = (String) data.get("domainUrl");
                String country = (String) data.get("country");

                Log.d(TAG, "setBuryPointDomain : domainUrl=" + domain + ",country=" + country);

                AnalyticsPushInitializer.setServerAndRegion(domain, country);
                break;
            }
            case "setAbTestInfo":
            {
                Map<String, Object> data = (Map<String, Object>) call.arguments;

                // The names cross over: domain fills the second user-id argument of start and
                // domainKey the third, right after the context.
                String android_user_id = (String) data.get("domainKey");
                String flutter_user_id = (String) data.get("domain");

                GBTestManager.getInstance().start(mContext, flutter_user_id, android_user_id);
                break;
            }
            case "setUserId":
            {
                // The same id goes to analytics, to the common tracking parameters as the
                // passport, and to the A/B test attributes.
                String user_id = (String) call.arguments;
                AnalyticsProxy.setUserId(user_id);
                BPCommonParameterHelper.get().setPassport(user_id);
                GBTestManager.getInstance().setAttrUserId(user_id);
                break;
            }

            case "goToSetting":
            {
                // Opens this app's details page in system settings. NEW_TASK lets it start from a
                // non-Activity context. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings
                // screen out of the back stack and the recents list.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);
                break;
            }
            case "goToWifiSetting":
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            }
            case "killProcess"://杀死进程
            {
                // Ends the current process at once, so no reply reaches Dart and the Flutter
                // engine goes down with it.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            }
            case "showNioControl" :
            {
                goToNioModel(mActivity);
                break;
            }
            case "deviceSize" :
            {
                // Replies with whatever HelpUtils reports for the attached USB devices, passed to
                // Dart unchanged.
                result.success(HelpUtils.getUsbDeviceSize(mContext));
                break;
            }
            case "getDisplayPort" :
            {
                boolean displayPort = HelpUtils.displayPort(mContext);
                Log.d(TAG, "onBaseMethodCall: displayPort= " + displayPort);
                result.success(displayPort);
                break;
            }
            case "writeLogToFile":
                //保存系统信息至日志
                DebugSetting debugSetting = new DebugSetting(mContext);//调试设置
                Log.d(TAG, "onBaseMethodCall: " + "\n"
                        + "SimOperator:" + SimUtil.getCellularOperatorType(mContext) + "\n"
                        + "debugSetting:get3DMode=" + debugSetting.get3DMode() + "\n"
                        + "debugSetting:startOtherMRApp=" + debugSetting.startOtherMRApp() + "\n"
                        + "debugSetting:qvrMode=" + debugSetting.qvrMode() + "\n"
                        + "debugSetting:pushSwitch=" + debugSetting.pushSwitch() + "\n"
                        + "DbHelpUtil:getLeftRightHand=" + DbHelpUtil.getLeftRightHand(mContext) + "\n"
                        + "DbHelpUtil:getGlassesID=" + DbHelpUtil.getGlassesID(mContext) + "\n"
                        + "DbHelpUtil:getGlassesSN=" + DbHelpUtil.getGlassesSN(mContext) + "\n"
                        + "Build.MODEL=" + Build.MODEL + "\n"
                        + "Build.PRODUCT=" + Build.PRODUCT + "\n"
                        + ":Build.BRAND=" + Build.BRAND + "\n"
                        + ":Build.BRAND=" + Build.VERSION.SDK_INT + "\n"
                        + ":getAppVersionCode=" + FileUtils.getAppVersionCode(mContext) + "\n"
                        + ":getAppVersionName=" + FileUtils.getAppVersionName(mContext) + "\n"
                        + ":getCpuModel=" + CpuTool.getCpuModel() + "\n"
                        + ":电量=" + HelpUtils.getBattery(mContext) + "\n"
                        + ":分辨率 widthPixels=" + Resources.getSystem().getDisplayMetrics().widthPixels + "\n"
                        + ":分辨率 heightPixels=" + Resources.getSystem().getDisplayMetrics().heightPixels
                );
                break;
        }
    }

    /**
     * Starts the controller Bluetooth activity by class name within the caller's package, then
     * finishes the caller so it leaves the back stack.
     */
    public static void goToNioModel(Activity activity)
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//为Activity指定Task
        intent.setComponent(new ComponentName(activity, "ai.nreal.blecontrollib.view.NioBluetoothActivity"));
        activity.startActivity(intent);
        activity.finish();
    }
}
