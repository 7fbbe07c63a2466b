package ai.nreal.nebula.util;

import ai.nreal.nebula.NebulaApplication;

import java.util.Locale;

/**
 * The network type for analytics, in lower case: "wifi", "mobile" or "no", from the firmware
 * library's check of the application's connectivity.
 */
public class NetworkUtils {

    public static String getNetworkType() {
        return ai.nreal.firmwareDownloadManagerlib.network.NetworkUtils
                .getNetWorkType(NebulaApplication.getInstance()).toLowerCase(Locale.ROOT);
    }
}
