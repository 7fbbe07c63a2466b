/*
 * Checks that the flavor channel reports the platform flavor and forwards the two consent calls
 * from Flutter to the listener set on the shared plugin instance. The plugin is reached through
 * getInstance, so a listener set here would stay on it after the test; tearDown removes it again.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlavorPlatformPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/flavor_platform";

    @After
    public void tearDown() {
        // Clearing the listener keeps a later test that uses the same instance from calling into
        // this test's list.
        FlavorPlatformPlugin.getInstance().setOnClickAgreeListener(null);
    }

    @Test
    public void consentFromFlutterReachesTheListener() {
        List<String> heard = new ArrayList<>();
        FlavorPlatformPlugin.getInstance().setOnClickAgreeListener(new FlavorPlatformPlugin.OnClickAgreeListener() {
            @Override
            public void onClickAgree() {
                heard.add("onClickAgree");
            }

            @Override
            public void allowPpAndTos() {
                heard.add("allowPpAndTos");
            }
        });
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(FlavorPlatformPlugin.getInstance());
        BinaryMessenger dart = engine.getDartExecutor();

        // Asking for the flavor must not trigger either consent callback, so the list stays empty
        // until the consent methods are called.
        assertEquals("Universal", dart.invokeFromDart(CHANNEL, "getFlavorPlatform", null).value);
        assertEquals(0, heard.size());
        assertEquals("success", dart.invokeFromDart(CHANNEL, "onClickAgree", null).kind);
        assertEquals("success", dart.invokeFromDart(CHANNEL, "allowPpAndTos", null).kind);
        // The list's order shows that each callback ran once, in the order Flutter sent the calls.
        assertEquals(List.of("onClickAgree", "allowPpAndTos"), heard);
    }
}
