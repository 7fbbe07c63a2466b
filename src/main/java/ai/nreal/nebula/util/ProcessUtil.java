/*
 * Inspects the processes running for this app. It finds, detects or kills the one named
 * <package>:space, and decides whether the current process is the main one by comparing its name
 * with the flavor's application id.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class ProcessUtil {
    private static final String TAG = ProcessUtil.class.getSimpleName();

    /**
     * 杀掉本应用的 :space 进程
     */
    public static void killSpaceProcess(Context application) {

        ActivityManager activityManager = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();

        // Matching the exact suffixed name means the main process, whose name has no suffix, is
        // never killed. Only the first match is killed, and nothing happens if none is running.
        String processName = application.getPackageName() + ":space";
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {

            if (processName.equals(appProcess.processName)) {
                android.os.Process.killProcess(appProcess.pid);
                break;
            }
        }
    }

    /**
     * Runs the same scan as killSpaceProcess but only reports whether a match is running.
     */
    public static boolean hasSpaceProcess(Context application) {

        ActivityManager activityManager = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();

        String processName = application.getPackageName() + ":space";
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {

            if (processName.equals(appProcess.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Application.getProcessName needs API 28. The main process name equals the application id,
     * while a process whose name carries a :suffix compares unequal.
     */
    public static boolean isMainProcess() {
        String currentProcessName = Application.getProcessName();
        String packageName = FlavorBuildUtil.getApplicationId() ;
        Log.i(TAG, "isMainProcess:  current process: " + currentProcessName + ",applicationId :" + packageName);
        return currentProcessName.equals(packageName);
    }

}
