/*
 * Installs two packages into Robolectric's package manager and checks how PackageManagerExtension
 * reports them. The first package has meta-data and two MAIN activities; the second has an empty
 * bundle and one activity. getInstalledPackages must list each launchable package once, even when
 * it has several MAIN activities. The three meta-data readers must return the stored values, or
 * their defaults when a key is missing or the package is unknown.
 */
package ai.nreal.nebula.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageManagerExtensionTest {
    @Test
    public void listsLaunchablePackagesOnceAndReadsTheirMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Bundle meta = new Bundle();
        meta.putBoolean("nreal_sdk", true);
        meta.putString("com.obriza.supportDevices", "NrealLight|XrealAir");
        meta.putString("nr_features", "HAND_TRACKING");
        install(pm, "com.example.game", meta, "Main", "Settings");
        install(pm, "com.example.plain", new Bundle(), "Main");

        List<String> names = new ArrayList<>();
        for (PackageInfo info : PackageManagerExtension.getInstalledPackages(app)) {
            names.add(info.packageName);
        }
        // The game package has two MAIN activities, so a count of exactly 1 shows that duplicate
        // entries are collapsed into one.
        assertEquals(1, names.stream().filter("com.example.game"::equals).count());
        assertTrue(names.contains("com.example.plain"));

        assertTrue(PackageManagerExtension.useNrSdk(app, "com.example.game"));
        assertEquals("NrealLight|XrealAir", PackageManagerExtension.deviceSupport(app, "com.example.game"));
        assertEquals("HAND_TRACKING", PackageManagerExtension.getNrFeatures(app, "com.example.game"));

        // Missing keys and unknown packages give the defaults.
        assertFalse(PackageManagerExtension.useNrSdk(app, "com.example.plain"));
        assertEquals("", PackageManagerExtension.getNrFeatures(app, "com.example.plain"));
        // A package that was never installed also gives the empty default rather than an
        // exception.
        assertEquals("", PackageManagerExtension.deviceSupport(app, "com.example.absent"));
    }

    /**
     * Registers a package whose ApplicationInfo carries the given meta-data, plus one activity per
     * name. Each activity is named pkg + "." + name and gets an ACTION_MAIN filter. For example,
     * ("com.example.game", meta, "Main") adds com.example.game.Main.
     */
    private static void install(ShadowPackageManager pm, String pkg, Bundle meta, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = meta;
        pm.installPackage(info);
        for (String activity : activities) {
            ComponentName component = new ComponentName(pkg, pkg + "." + activity);
            pm.addActivityIfNotPresent(component);
            // The ACTION_MAIN filter is what makes each activity count as launchable for
            // getInstalledPackages.
            pm.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_MAIN));
        }
    }
}
