package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsService;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/** Runs in the app's own NebulaApplication, whose instance AnalyticsUtil and NetworkUtils read. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {
    private static final String CHANNEL = "ai.nreal.nebula/analytics";

    private BinaryMessenger attach(Application app) {
        Intent intent = new Intent(app, AnalyticsService.class);
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(
                Robolectric.buildService(AnalyticsService.class, intent).create().get().onBind(intent)));
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(AnalyticsUtil.getInstance());
        return engine.getDartExecutor();
    }

    private static Bundle sent(String name) {
        Bundle found = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(null).getEvents()) {
            if (e.name.equals(name)) {
                found = e.params;
            }
        }
        assertNotNull(name, found);
        return found;
    }

    @Test
    public void flutterAndAppEventsReachTheService() {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger dart = attach(app);

        assertEquals(0, dart.invokeFromDart(CHANNEL, "log", "hello").value);
        Map<String, Object> call = new HashMap<>();
        call.put("event", "j2_home");
        Map<String, String> param = new HashMap<>();
        param.put("screen", "home");
        call.put("param", param);
        assertEquals("success", dart.invokeFromDart(CHANNEL, "logEvent", call).kind);
        Map<String, Object> bare = new HashMap<>();
        bare.put("event", "j2_bare");
        dart.invokeFromDart(CHANNEL, "logEvent", bare);
        assertEquals("notImplemented", dart.invokeFromDart(CHANNEL, "nope", null).kind);

        AnalyticsUtil util = AnalyticsUtil.getInstance();
        Intent fromNotification = new Intent();
        fromNotification.putExtra("message_id", "m-1");
        util.applicationStart(fromNotification);
        util.applicationResume();
        util.applicationPause();
        util.applicationQuit(null);

        assertEquals("home", sent("j2_home").getString("screen"));
        sent("j2_bare");
        assertEquals("push_click", sent("nebula_application_start").getString("trigger"));
        sent("nebula_application_resume");
        assertEquals(1L, sent("nebula_application_pause").getLong("extend_session"));
        assertEquals("normal", sent("nebula_application_quit").getString("trigger"));
    }

    @Test
    public void aNetworkChangeReportsTheTimeOnThePreviousNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        attach(app);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        AnalyticsUtil.getInstance().deviceConnectStatistics();

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("wifi", sent("nebula_network").getString("type"));
    }
}
