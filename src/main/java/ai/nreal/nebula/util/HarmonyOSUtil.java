/*
 * Detects a vendor OS by reflection and builds an OS version string that adds the vendor's
 * platform version when that OS is found.
 */
package ai.nreal.nebula.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class HarmonyOSUtil {
    public static final String TAG = "HarmonyOSUtil";

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is called as a static method. A missing class or method, or a null brand,
            // lands in the catch and yields false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
        }
        return false;
    }

    public static String getOSVersion() {
        if (HarmonyOSUtil.isHarmonyOs()) {
            // For release 12 this gives Android12; on the detected OS, a hyphen and the platform
            // version property follow.
            return "Android" + Build.VERSION.RELEASE + "-" + HarmonyOSUtil.getProp("hw_sc.build.platform.version", "");
        } else {
            return "Android" + Build.VERSION.RELEASE;
        }
    }

    private static String getProp(String property, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // SystemProperties is not public API, so it is reached by reflection; an empty result
            // or any failure returns defaultValue.
            Method getMethod = clazz.getDeclaredMethod("get", String.class);
            String value = (String) getMethod.invoke(clazz, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
