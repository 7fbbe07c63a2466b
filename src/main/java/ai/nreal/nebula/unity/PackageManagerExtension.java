/*
 * Static helpers over PackageManager that list installed packages and read typed values from a
 * package's manifest meta-data. When a value is absent or of another type, they fall back to a
 * default.
 */
package ai.nreal.nebula.unity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageManagerExtension {

    public static final String TAG = PackageManagerExtension.class.getSimpleName();
    private static final String KEY_NREAL_DEVICE_SUPPORT = "com.obriza.supportDevices";
    //value is bool
    private static final String KEY_NREAL_SDK = "nreal_sdk";
    private static final String KEY_NREAL_FEATURES = "nr_features";

    //获取应用包名
    public static List<PackageInfo> getInstalledPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Below target SDK 30 the full installed list is returned. From 30 on, package visibility
        // rules apply, so packages are found through activities that handle ACTION_MAIN with
        // MATCH_ALL.
        if (context.getApplicationInfo().targetSdkVersion < 30) {
            return packageManager.getInstalledPackages(0);
        }
        List<ResolveInfo> ris = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN), PackageManager.MATCH_ALL);
        List<PackageInfo> packageInfo = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (ResolveInfo ri : ris) {
            final String pkgName = ri.activityInfo.packageName;
            // A package with several matching activities is added only once. It is marked seen
            // even when its lookup failed, so it is not retried.
            if (!added.contains(pkgName)) {
                try {
                    packageInfo.add(packageManager.getPackageInfo(pkgName, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            added.add(pkgName);
        }
        Log.e(TAG,"packageInfo size =  "+packageInfo.size());
        return packageInfo;
    }

    public static boolean useNrSdk(Context context, String pkg) {
        // True only when the meta-data value is a Boolean true; a String "true" fails the type
        // check in getMeta and gives false.
        return Boolean.TRUE.equals(getMeta(context, pkg, KEY_NREAL_SDK, false));
    }

    public static String deviceSupport(Context context, String pkg) {
        return getMeta(context, pkg, KEY_NREAL_DEVICE_SUPPORT, "");
    }

    public static String getNrFeatures(Context context, String pkg) {
        return getMeta(context, pkg, KEY_NREAL_FEATURES, "");
    }

    private static <T> T getMeta(Context context, String pkg, String key, T def) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pkg,
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) {
                return def;
            }
            Object obj = metaData.get(key);
            if (obj == null) {
                return def;
            }
            // The runtime class of def is the type check: with def "" a numeric value returns "",
            // and with def false only a Boolean passes. A null def skips the check.
            if (def != null && !def.getClass().isInstance(obj)) {
                return def;
            }
            return (T) obj;
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        return def;
    }

}
