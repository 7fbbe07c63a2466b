package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageManagerPluginTest {
    @Test
    public void getPackageInfoAnswersThroughTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.versionName = "2.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(info);

        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new PackageManagerPlugin());
        BinaryMessenger dart = engine.getDartExecutor();

        BinaryMessenger.Reply found = dart.invokeFromDart("ai.nreal.nebula/packageManager", "getPackageInfo", "com.example.other");
        assertEquals("success", found.kind);
        assertEquals("2.0", ((Map<?, ?>) found.value).get("version"));

        BinaryMessenger.Reply missing = dart.invokeFromDart("ai.nreal.nebula/packageManager", "getPackageInfo", "com.example.absent");
        assertEquals("error", missing.kind);
        assertEquals("Name not found", missing.errorCode);

        assertEquals("notImplemented", dart.invokeFromDart("ai.nreal.nebula/packageManager", "nope", null).kind);
    }
}
