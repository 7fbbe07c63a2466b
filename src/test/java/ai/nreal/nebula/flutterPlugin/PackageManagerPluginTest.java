/*
 * Checks the packageManager channel. It covers package info lookup, whether another app declares a
 * given activity, launching another app, the unknown-sources install permission and its settings
 * screen, and installing an APK through a content URI. Each test puts what it needs into
 * Robolectric's package manager and attaches a new PackageManagerPlugin to a fresh engine on the
 * application. It then inspects the channel replies and the intents that were started.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageManagerPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/packageManager";

    private BinaryMessenger attach(Application app) {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new PackageManagerPlugin());
        return engine.getDartExecutor();
    }

    @Test
    public void getPackageInfoAnswersThroughTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.versionName = "2.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        BinaryMessenger dart = attach(app);

        BinaryMessenger.Reply found = dart.invokeFromDart(CHANNEL, "getPackageInfo", "com.example.other");
        assertEquals("success", found.kind);
        // The reply value is a map whose version entry carries the installed PackageInfo's
        // versionName.
        assertEquals("2.0", ((Map<?, ?>) found.value).get("version"));

        BinaryMessenger.Reply missing = dart.invokeFromDart(CHANNEL, "getPackageInfo", "com.example.absent");
        // A package that is not installed gives an error reply whose code is the text Name not
        // found.
        assertEquals("error", missing.kind);
        assertEquals("Name not found", missing.errorCode);

        assertEquals("notImplemented", dart.invokeFromDart(CHANNEL, "nope", null).kind);
    }

    @Test
    public void activitiesAndLaunchesOfOtherApps() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        pm.addActivityIfNotPresent(main);
        // The launcher filter gives com.example.other a launchable Main activity, and goToOtherApp
        // below is expected to start exactly that component.
        pm.addIntentFilterForActivity(main, launcherFilter());
        BinaryMessenger dart = attach(app);
        ShadowApplication shadowApp = shadowOf(app);

        // appHasActivity takes a map of package name and full activity class name. It answers true
        // for the declared Main and false for a class the package does not declare.
        assertEquals(true, dart.invokeFromDart(CHANNEL, "appHasActivity",
                Map.of("pkgName", "com.example.other", "activityClassName", "com.example.other.Main")).value);
        assertEquals(false, dart.invokeFromDart(CHANNEL, "appHasActivity",
                Map.of("pkgName", "com.example.other", "activityClassName", "com.example.other.Gone")).value);

        assertEquals(true, dart.invokeFromDart(CHANNEL, "goToOtherApp", "com.example.other").value);
        assertEquals(main, shadowApp.getNextStartedActivity().getComponent());
        // For a package that is not installed the answer is false and nothing is started, so the
        // next started activity is null.
        assertEquals(false, dart.invokeFromDart(CHANNEL, "goToOtherApp", "com.example.absent").value);
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void installsFromUnknownSources() {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger dart = attach(app);
        ShadowApplication shadowApp = shadowOf(app);

        // The shadow's flag is switched both ways, so the reply is seen to follow the package
        // manager and not a fixed value.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, dart.invokeFromDart(CHANNEL, "canInstalls", null).value);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "canInstalls", null).value);

        // The unknown-sources settings screen opens for this app's own package, given as a
        // package: URI.
        dart.invokeFromDart(CHANNEL, "showSettingInstall", null);
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ai.nreal.nebula.universal", settings.getDataString());

        // The APK lies in Download under external storage. The expected content URI uses the
        // provider's authority and replaces the storage root with the external segment, giving
        // .../external/Download/update.apk.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/update.apk");
        dart.invokeFromDart(CHANNEL, "installApk", apk.getAbsolutePath());
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent views the file with the Android package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ai.nreal.nebula.universal.flutter_downloader.provider/external/Download/update.apk",
                install.getDataString());
    }

    /**
     * Builds a MAIN action with the LAUNCHER category, which is the filter that launchable
     * activities declare.
     */
    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
