/*
 * Runs a permission flow for one Activity that mixes Android runtime permissions (names containing
 * "android.permission") with custom settings keys for notifications, install, battery optimisation
 * and floating windows. requestPermission merges the requested names into a pending set, asks the
 * system for the runtime ones not yet granted, and collects the custom keys that are still off
 * into needSetting. The Activity must pass its permission results to onRequestPermissionsResult,
 * which sorts each denial into needAgain, needSetting or a calendar/location skip set, then
 * reports one status to the listener. requestSettingPermission either tells the listener to send
 * the user to settings or opens the settings screen itself, and a lifecycle callback re-runs the
 * request on the next resume. notifySuccess clears all pending state.
 */
package ai.nreal.nebula.util.helper;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.nebula.util.HelpUtils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningPermissionHelper {
    public static final String TAG = RunningPermissionHelper.class.getSimpleName();

    /**
     * Custom keys share the pending set with runtime permissions and are told apart only by
     * lacking ANDROID_PERMISSION; hasSettingPermission matches them with contains, not equals.
     */
    public static final String CUSTOM_OPEN_NOTIFICATION = "openNotification";
    public static final String CUSTOM_POWER = "power";
    public static final String CUSTOM_FLOAT_WINDOW = "float_window";

    //安装授权参数
    public static final String CUSTOM_INSTALL = "install";
    /**
     * Substring test that marks a name as a runtime permission; any name without it is handled as
     * a custom settings key.
     */
    public static final String ANDROID_PERMISSION = "android.permission";
    private Activity mActivity;
    /**
     * Pending permissions accumulated across calls so the no-argument requestPermission can replay
     * them; trimmed by the calendar/location skip set and emptied only by notifySuccess.
     */
    private Set<String> mPermissionList = new HashSet<>();

    /**
     * Replaced on every requestPermission(list, listener) call; the no-argument form passes the
     * current listener back in.
     */
    private OnPermissionListener mListener;

    /**
     * 需要手动进入app权限设置自定义权限列表
     */
    private Set<String> needSetting = new HashSet<>();

    /**
     * 需要再次请求授权的权限列表
     */
    private Set<String> needAgain = new HashSet<>();

    /**
     * 被拒绝后不再重复申请的日历和位置权限
     */
    private Set<String> checkCalendarLocation = new HashSet<>();

    /**
     * Set by requestSettingPermission and used once on the next resume to re-run the request;
     * requestPermission and notifySuccess clear it.
     */
    private boolean isOpenSetting = false;

    /**
     * Request code given to the system; onRequestPermissionsResult does not compare against it, so
     * the Activity decides which results to pass on.
     */
    private static final int REQUEST = 0x7b;

    /**
     * Registers on the Application, so the callbacks keep firing for every activity of the app
     * until mActivity is destroyed.
     */
    public RunningPermissionHelper(Activity activity) {
        mActivity = activity;
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            /**
             * 从设置页返回时会调用onResume，再次检查权限授权
             */
            @Override
            public void onActivityResumed(Activity activity) {
                // The flag is cleared before re-requesting so each trip to settings triggers one
                // re-check.
                if (isOpenSetting) {
                    isOpenSetting = false;
                    requestPermission();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Destruction of other activities is ignored; only the helper's own activity
                // removes the callbacks.
                if (activity == mActivity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

            }

        });
    }


    /**
     * 手动权限列表申请权限
     */
    public void requestPermission() {
        // The set is copied into a List to match the overload, which then edits mPermissionList
        // itself.
        requestPermission(new ArrayList<>(mPermissionList), mListener);
    }

    /**
     * 请求权限
     *
     * @param permissions 具体权限列表
     */
    public void requestPermission(List<String> permissions, OnPermissionListener listener) {
        this.mListener = listener;
        // With a null listener nothing is cleared and the call simply returns; otherwise
        // notifySuccess also resets all pending state.
        if (permissions == null || permissions.size() == 0) {
            if (listener != null) {
                notifySuccess();
            }
            return;
        }
        Log.e(TAG, "requestPermission: " + checkCalendarLocation.toString());
        // Works on a copy so the removals below never touch the caller's list.
        List<String> filterPermission = new ArrayList(permissions);
        // Calendar is skipped for good once denied, both in this call and in the stored set.
        if (checkCalendarLocation.contains(Manifest.permission.READ_CALENDAR)) {
            filterPermission.remove(Manifest.permission.READ_CALENDAR);
            mPermissionList.remove(Manifest.permission.READ_CALENDAR);
        }
        // onRequestPermissionsResult adds both location permissions together when either is
        // denied, so both are dropped here together.
        if (checkCalendarLocation.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            filterPermission.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionList.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (checkCalendarLocation.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            filterPermission.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            mPermissionList.remove(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The set removes duplicates and keeps earlier pending names: with {CAMERA} pending, a
        // call with [RECORD_AUDIO] leaves {CAMERA, RECORD_AUDIO}.
        mPermissionList.addAll(filterPermission);

        // Per-round state is reset before stitchingPermission refills needSetting, so the size
        // check below sees only this round's custom keys.
        isOpenSetting = false;
        needSetting.clear();
        needAgain.clear();
        Log.e(TAG, "requestPermission: " + filterPermission + " ,mPermissionList=" + mPermissionList);
        String[] pendingPermission = stitchingPermission(mPermissionList);
        if (pendingPermission != null) {
            // The answer arrives later, through the Activity, in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(mActivity, pendingPermission, REQUEST);
        } else {

            // All runtime permissions are granted but some custom key is still off, so the
            // listener is told without opening settings.
            if (needSetting.size() > 0) {
                requestSettingPermission(false);
            } else {
                Log.d(TAG, "Permission all ok " + mPermissionList);
                notifySuccess();
            }
        }
    }

    /**
     * requestSettingPermission
     *
     * @param isClick true: 直接跳转到设置页面；false: 通知监听者需要去设置
     */
    public void requestSettingPermission(boolean isClick) {
        Log.e(TAG, "requestSettingPermission: needSetting=" + needSetting + ",directRequest=" + isClick);
        // Set before the listener check, so even with no listener the next resume re-runs the
        // request.
        isOpenSetting = true;
        // Without a click only the listener is told, so without a listener there is nothing to do.
        if (!isClick && mListener == null) {
            return;
        }

        // A runtime permission that needs settings comes before every custom one, and the call
        // returns after the first match.
        for (String customPermission : needSetting) {
            //需要手动打开系统设置
            if (customPermission.contains(ANDROID_PERMISSION)) {
                if (isClick) {
                    // Opens this app's details page, where runtime permissions can be switched on
                    // by hand.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    mActivity.startActivity(intent);
                } else {
                    // The listener gets the first runtime permission found in needSetting and can
                    // call again with isClick true.
                    mListener.onPermissionResult(PermissionStatus.error_to_setting, customPermission);
                }
                return;
            }
        }

        //通知通道权限
        if (needSetting.contains(CUSTOM_OPEN_NOTIFICATION) &&
                !NotificationManagerCompat.from(mActivity).areNotificationsEnabled()) {
            if (isClick) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
                mActivity.startActivity(intent);
            } else {
                mListener.onPermissionResult(PermissionStatus.error_to_setting, CUSTOM_OPEN_NOTIFICATION);
            }
            return;
        }

        //安装权限
        if (needSetting.contains(CUSTOM_INSTALL) && !HelpUtils.canInstalls(mActivity)) {
            if (isClick) {
                HelpUtils.showSettingInstall(mActivity);
            } else {
                mListener.onPermissionResult(PermissionStatus.error_to_setting, CUSTOM_INSTALL);
            }
            return;
        }

        //忽略电池优化权限
        if (needSetting.contains(CUSTOM_POWER) && !HelpUtils.hasIgnoringPower(mActivity)) {
            if (isClick) {
                HelpUtils.showSettingPowerManager(mActivity);
            } else {
                mListener.onPermissionResult(PermissionStatus.error_to_setting, CUSTOM_POWER);
            }
            return;
        }

        if (needSetting.contains(CUSTOM_FLOAT_WINDOW) && !Settings.canDrawOverlays(mActivity)) {
            if (isClick) {
                HelpUtils.showSettingFloatWindow(mActivity);
            } else {
                mListener.onPermissionResult(PermissionStatus.error_to_setting, CUSTOM_FLOAT_WINDOW);
            }
            return;
        }

        // Nothing is left off, so success is reported and all state is cleared.
        notifySuccess();
    }

    /**
     * Reports whether a custom key is already on; an unknown key counts as on, so
     * stitchingPermission never adds it to needSetting.
     */
    private boolean hasSettingPermission(String per) {
        boolean isSetPermis = false;
        if (per.contains(CUSTOM_OPEN_NOTIFICATION)) {
            isSetPermis = NotificationManagerCompat.from(mActivity).areNotificationsEnabled();
        } else if (per.contains(CUSTOM_INSTALL)) {
            isSetPermis = HelpUtils.canInstalls(mActivity);
        } else if (per.contains(CUSTOM_POWER)) {
            isSetPermis = HelpUtils.hasIgnoringPower(mActivity);
        } else if (per.contains(CUSTOM_FLOAT_WINDOW)) {
            isSetPermis = Settings.canDrawOverlays(mActivity);
        } else {
            isSetPermis = true;
        }
        return isSetPermis;
    }

    /**
     * Returns the runtime permissions that are not granted, or null when there are none. As a side
     * effect, it adds the custom permissions that are still off to needSetting. The buffer holds
     * one slot per permission in the list.
     */
    private String[] stitchingPermission(Set<String> permissionList) {
        String[] pendingPermission = new String[permissionList.size()];
        int count = 0;
        for (String permission : permissionList) {
            if (permission.contains(ANDROID_PERMISSION)) {
                if (ActivityCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermission[count] = permission;
                    count++;
                }
            } else {
                //自定义权限，类似系统设置等
                if (!hasSettingPermission(permission)) {
                    needSetting.add(permission);
                }
            }

        }

        // Buffer entries are filled from index 0 in order, so the empty tail is skipped: three
        // entries with CAMERA and RECORD_AUDIO denied and one custom key give [CAMERA,
        // RECORD_AUDIO, null], compacted to length 2.
        String[] permissions = null;
        if (count != 0) {
            permissions = new String[count];
            int index = 0;
            for (int i = 0; i < pendingPermission.length; i++) {
                if (TextUtils.isEmpty(pendingPermission[i])) {
                    continue;
                }
                permissions[index] = pendingPermission[i];
                index++;
            }
        }

        return permissions;
    }


    /**
     * The owning Activity must call this from its own result callback after requestPermission
     * asked the system.
     */
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult:  requestCode= " + requestCode + "permissions = "
                + Arrays.toString(permissions) + " grantResults = " + Arrays.toString(grantResults));
        // Empty arrays mean the request produced no answer, so the stored set is asked for again.
        if (permissions.length == 0 && grantResults.length == 0) {
            // 回调结果为空时重新请求权限
            requestPermission();
            return;
        }
        Map<String, Integer> permissonStatus = new HashMap<>();
        // Results are matched to names by index, so both arrays are read to grantResults.length.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            // 1 for granted and 0 for denied, used only for the analytics event below.
            permissonStatus.put(permission, (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? 1 : 0);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                needAgain.remove(permission);
                Log.e(TAG, "onRequestPermissionsResult: "+permission+" 允许了" );

            } else {
                // After a denial, false means permanently denied or blocked by policy, so only
                // settings can grant it; true means it may be asked again.
                boolean permissionRationale = mActivity.shouldShowRequestPermissionRationale(permission);
                Log.e(TAG, "hasPermissions: " + permission + " permissionRationale= " + permissionRationale);
                // A denied calendar permission goes into neither needAgain nor needSetting: if
                // only READ_CALENDAR is requested and denied, both sets stay empty and the
                // listener gets success.
                if (Manifest.permission.READ_CALENDAR.equals(permission)) {
                    checkCalendarLocation.add(permission);
                    needAgain.remove(permission);
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                        || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    // Denying either location permission blocks both from later requests.
                    checkCalendarLocation.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    checkCalendarLocation.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    needAgain.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
                    needAgain.remove(Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    if (!permissionRationale) {
                        //权限被永久拒绝，或者策略禁止使用该权限
                        needSetting.add(permission);
                    } else {
                        needAgain.add(permission);
                    }
                    Log.e(TAG, "onRequestPermissionsResult: "+permission+" 没有允许" );
                }
            }
        }
        // Logs each permission's 1/0 result as a "monitor" analytics event.
        Bundle bundle = new Bundle();
        bundle.putString("args_monitor_name", "permission_result");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("permission_result", permissonStatus);
        } catch (JSONException e) {
            Log.e(TAG, "onRequestPermissionsResult: error= " + e);
        }
        bundle.putString("args_permission_type", jsonObject.toString());
        AnalyticsProxy.logEvent("monitor", bundle);

        Log.e(TAG, "onRequestPermissionsResult:needAgain= " + needAgain);
        Log.e(TAG, "onRequestPermissionsResult:needSetting= " + needSetting);
        // needAgain outranks needSetting, and only one permission is reported, taken from the
        // set's iteration order.
        if (needAgain.size() > 0) {
            //拒绝，再次申请
            if (mListener != null) {
                String per = needAgain.iterator().next();
                mListener.onPermissionResult(PermissionStatus.error_again, per);
            }
        } else if (needSetting.size() > 0) {
            //需要跳设置页面
            Log.e(TAG, "跳到setting");
            if (mListener != null) {
                // A runtime permission is preferred; otherwise custom keys are picked in the same
                // order requestSettingPermission checks them.
                List<String> settingList = new ArrayList<>(needSetting);
                String baseOne = "";
                for (String per : settingList) {
                    if (per.contains(ANDROID_PERMISSION)) {
                        baseOne = per;
                        break;
                    }
                }
                if (TextUtils.isEmpty(baseOne)) {
                    if (settingList.contains(CUSTOM_OPEN_NOTIFICATION)) {
                        baseOne = CUSTOM_OPEN_NOTIFICATION;
                    } else if (settingList.contains(CUSTOM_INSTALL)) {
                        baseOne = CUSTOM_INSTALL;
                    } else if (settingList.contains(CUSTOM_POWER)) {
                        baseOne = CUSTOM_POWER;
                    } else if (settingList.contains(CUSTOM_FLOAT_WINDOW)) {
                        baseOne = CUSTOM_FLOAT_WINDOW;
                    }
                }
                mListener.onPermissionResult(PermissionStatus.error_to_setting, baseOne);
            }
        } else {
            notifySuccess();
        }
    }

    /**
     * 权限申请成功
     */
    private void notifySuccess() {
        // Clearing mPermissionList means a later no-argument requestPermission finds an empty list
        // and reports success at once.
        isOpenSetting = false;
        needSetting.clear();
        needAgain.clear();
        mPermissionList.clear();
        if (mListener != null) {
            mListener.onPermissionResult(PermissionStatus.success, null);
        }
    }

    /**
     * Receives the status and the permission or custom key to act on; the key is null on success.
     */
    public interface OnPermissionListener {

        void onPermissionResult(PermissionStatus status, String customPermission);
    }

    /**
     * On error_again the caller can request the permission again; on error_to_setting,
     * requestSettingPermission(true) opens the matching settings screen.
     */
    public enum PermissionStatus {
        success, error_again, error_to_setting
    }

}
