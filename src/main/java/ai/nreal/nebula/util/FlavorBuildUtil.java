/*
 * Build-flavor constants, each returned as a fixed literal. getApplicationId supplies the content
 * provider authority for DbHelpUtil, and versionCode names and filters the obb files in FileUtils.
 */
package ai.nreal.nebula.util;

public class FlavorBuildUtil {

    public static boolean isBundle() {
        return true;
    }

    public static boolean isSplit() {
        return false;
    }

    public static boolean isMultiResumeMode() {
        return true;
    }

    public static String crashAppId() {
        return "a";
    }

    public static String versionName() {
        return "3.8.1";
    }

    /**
     * Changing this value changes the expected obb file name, and deleteObbFile then removes
     * backups that carry the old code.
     */
    public static int versionCode() {
        return 5124;
    }

    public static String messageSecret() {
        return "a";
    }

    public static String analyticsAppKey() {
        return "a";
    }

    public static String getCarrierName() {
        return "Nebula";
    }

    public static String appBuildTime() {
        return "202410171852";
    }

    public static String getFlavorPid() {
        return "QA";
    }

    public static String getFlavorPlatform() {
        return "Universal";
    }

    public static String getApplicationId() {
        return "ai.nreal.nebula.universal";
    }

    public static boolean isLGFlavor() {
        return false;
    }

    public static boolean isMainland() {
        return false;
    }

    public static String channel() {
        return "Universal";
    }

    public static boolean isDebug() {
        return false;
    }
}
