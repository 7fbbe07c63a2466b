/*
 * Checks the help_util channel's analytics and A/B test calls. The bury-point domain and country
 * must end up in the Sensors Data SDK, and the user id and A/B info must become attributes of the
 * A/B client held by GBTestManager. Each test attaches a HelpUtilsPlugin, built on a set-up
 * Activity, to a fresh engine on the application.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;

import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.nebula.features.ab_test.GBTestManager;

import android.app.Activity;
import android.app.Application;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** The analytics and A/B test calls on the help_util channel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpUtilsAnalyticsTest {
    private static final String CHANNEL = "ai.nreal.nebula/help_util";
    private BinaryMessenger dart;

    @Before
    public void attach() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new HelpUtilsPlugin(Robolectric.buildActivity(Activity.class).setup().get()));
        dart = engine.getDartExecutor();
    }

    @Test
    public void buryPointDomainSetsTheServerAndRegion() {
        // After consent, as NebulaApplication starts analytics.
        AnalyticsPushInitializer.initAnalytics(RuntimeEnvironment.getApplication(), "key", "secret", "channel", false);
        Map<String, Object> domain = new HashMap<>();
        domain.put("domainUrl", "http://127.0.0.1:9/sa");
        domain.put("country", "JP");
        dart.invokeFromDart(CHANNEL, "setBuryPointDomain", domain);

        // Both values are read back from the shared SensorsDataAPI instance that the initializer
        // set up.
        assertEquals("http://127.0.0.1:9/sa", SensorsDataAPI.sharedInstance().getServerUrl());
        assertEquals("JP", SensorsDataAPI.sharedInstance().getCountry());
    }

    @Test
    public void abTestInfoAndUserIdBecomeTheClientsAttributes() {
        // Resetting the GBTestManager singleton gives this test a client shaped only by the calls
        // below.
        ReflectionHelpers.setStaticField(GBTestManager.class, "sInstance", null);
        // The user id is sent before the A/B info, and the attributes below hold both, so the
        // later call does not wipe the earlier one's value.
        dart.invokeFromDart(CHANNEL, "setUserId", "user-5");
        Map<String, Object> info = new HashMap<>();
        info.put("domainKey", "android-5");
        info.put("domain", "flutter-5");
        dart.invokeFromDart(CHANNEL, "setAbTestInfo", info);

        // The client and its attribute map are reached by reflection. The map object is kept so
        // that later changes to it can be watched.
        Object client = ReflectionHelpers.getField(GBTestManager.getInstance(), "mClient");
        Map<String, Object> attributes = ReflectionHelpers.getField(client, "attributes");
        assertEquals("user-5", attributes.get("id"));
        assertEquals("android-5", attributes.get("androidUserId"));
        assertEquals("flutter-5", attributes.get("flutterUserId"));

        // A second setUserId changes the same attribute map, which is why the map fetched earlier
        // already shows the new id.
        dart.invokeFromDart(CHANNEL, "setUserId", "user-6");
        assertEquals("user-6", attributes.get("id"));
    }
}
