package ai.nreal.firmwareDownloadManagerlib;

import ai.nreal.nebula.util.FileUtils;

import android.content.Context;
import android.os.Build;

/**
 * The app's version, package and the phone's model, as the firmware requests send them.
 */
public class AppUtils {

    public static String getVersionName(Context context) {
        return FileUtils.getAppVersionName(context);
    }

    public static long getVersionCode(Context context) {
        return FileUtils.getAppVersionCode(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPackageName(Context context) {
        if (context == null) {
            return null;
        }
        return context.getPackageName();
    }
}
