/*
 * Resolves an installed app's label in a requested language. When that language matches the device
 * default, the package manager's label is used directly; otherwise the app's resources are
 * reloaded under a locale built from the language code alone and its label resource is read from
 * them.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class PackageHelper {
    private static final String TAG = PackageHelper.class.getSimpleName();

    /**
     * Throws NameNotFoundException when packageName is not installed.
     */
    public static String getApplicationLabel(Context context, String packageName, String language) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // Only the language part is compared, so "en" matches a default of en-US.
        if (SettingsHelper.getCurrentLanguage().equals(language)) {
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } else {
            return getApplicationLabel(context, applicationInfo, language);
        }
    }

    /**
     * Reads labelRes from a copy of the target app's Resources under the given language. Only the
     * language part of the locale is set.
     */
    public static String getApplicationLabel(Context context, ApplicationInfo info, String language) throws PackageManager.NameNotFoundException {
        Resources resources = context.getPackageManager().getResourcesForApplication(info.packageName);
        // A copy is changed so the configuration of the fetched resources is not modified.
        Configuration configuration = new Configuration(resources.getConfiguration());
        final Locale locale = new Locale(language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // A labelRes of 0 means there is no label resource to localize, so the package manager's
        // label is returned instead.
        if (info.labelRes == 0) {
            return String.valueOf(context.getPackageManager().getApplicationLabel(info));
        }
        resources = context.createPackageContext(info.packageName, 0)
                .createConfigurationContext(configuration).getResources();
        return resources.getString(info.labelRes);
    }
}
