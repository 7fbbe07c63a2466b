// Stand-in for the Sensors analytics SDK (not served here): the app's manifest meta-data.
package com.sensorsdata.analytics.android.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppInfoUtils {

    /** The application's meta-data, or an empty Bundle when it has none. */
    public static Bundle getAppInfoBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall through to an empty bundle
        }
        return new Bundle();
    }
}
