/*
 * Picks the package name to use as the launcher host. If this app's own package is one of three
 * known names, that package is the answer; otherwise it is the first of those names found
 * installed on the device. Each lookup goes to the PackageManager, and a NameNotFoundException
 * moves the search on to the next name.
 */
package ai.nreal.nebula.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LauncherProxyUtil {

    private static final String TAG = LauncherProxyUtil.class.getSimpleName();

    private static final String MAINLAND = "ai.nreal.nebula.mainland";

    private static final String UNIVERSAL = "ai.nreal.nebula.universal";
    private static final String MAINLAND_HONOR = "com.hihonor.xrmn";
    /**
     * Exact, case-sensitive match against the three constants; null gives false.
     */
    private static boolean is2in1Pkg(String packageName) {
        return MAINLAND.equals(packageName) ||
                UNIVERSAL.equals(packageName) || MAINLAND_HONOR.equals(packageName);
    }

    /**
     * Probes in a fixed order: MAINLAND, then UNIVERSAL, then MAINLAND_HONOR. Each lookup sits
     * inside the previous one's catch, so it runs only when the earlier package is missing.
     * Example: with only UNIVERSAL installed, the first lookup throws, the second succeeds and
     * UNIVERSAL is returned. When none is installed the result is null, which callers must handle.
     */
    public static String get2in1Pkg(Context context){
        if(is2in1Pkg(context.getPackageName())){
            return context.getPackageName();
        }else{
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = context.getPackageManager().
                        getApplicationInfo(MAINLAND, 0);
                if(applicationInfo != null){
                    Log.d(TAG,"isAppExist: find package name:" + MAINLAND);
                    return MAINLAND;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "isAppExist: " + e.toString());
                try {
                    applicationInfo = context.getPackageManager().
                            getApplicationInfo(UNIVERSAL, 0);
                    if(applicationInfo != null){
                        Log.d(TAG,"isAppExist: find package name:" + UNIVERSAL);
                        return UNIVERSAL;
                    }
                } catch (PackageManager.NameNotFoundException exception) {
                    Log.d(TAG, "isAppExist: " + exception.toString());
                    try {
                        applicationInfo = context.getPackageManager().
                                getApplicationInfo(MAINLAND_HONOR, 0);
                        if(applicationInfo != null){
                            Log.d(TAG,"isAppExist: find package name:" + MAINLAND_HONOR);
                            return MAINLAND_HONOR;
                        }
                    } catch (PackageManager.NameNotFoundException packageNameException) {
                        Log.d(TAG, "isAppExist: " + packageNameException.toString());
                    }
                }
            }
        }
        return null;
    }
}
