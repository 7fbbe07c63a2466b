package ai.nreal.platform;

import ai.nreal.log.Log;

import android.content.Context;

/**
 * The flavour platform's hooks (BuildConfig.FLAVOR_platform). The built platform is "Universal",
 * which has no carrier platform to tell of connected glasses: glassesPlugin only logs them.
 */
public class PlatformManager {
    private static final String TAG = PlatformManager.class.getSimpleName();

    private PlatformManager() {
    }

    public static void glassesPlugin(Context context, String customerId, String customerSn, String boxSn) {
        Log.d(TAG, "glassesPlugin: customerId = " + customerId + ", customerSn = " + customerSn + ", boxSn = " + boxSn);
    }
}
