/*
 * Feeds analytics events into AnalyticsUtil and checks what reaches the FirebaseAnalytics test
 * double's event list. attach makes an AnalyticsService instance the AnalyticsProxy's service and
 * registers the AnalyticsUtil singleton on a new Flutter engine. The first test sends channel
 * calls and the app lifecycle hooks. The second switches networks through shadow connectivity and
 * broadcasts and checks the nebula_network reports. The singleton and the event list can keep
 * state from earlier work, so the second test counts only events after a recorded index.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs in the app's own NebulaApplication, whose instance AnalyticsUtil and NetworkUtils read. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {
    private static final String CHANNEL = "ai.nreal.nebula/analytics";

    private BinaryMessenger attach(Application app) {
        Intent intent = new Intent(app, AnalyticsService.class);
        // The service is created with the same intent it is bound with, and its binder becomes the
        // proxy's service before any event is sent.
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(
                Robolectric.buildService(AnalyticsService.class, intent).create().get().onBind(intent)));
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(AnalyticsUtil.getInstance());
        return engine.getDartExecutor();
    }

    /**
     * Every matching event is scanned and the last one wins, so repeated names yield the most
     * recent parameters; none at all fails with the event name as message.
     */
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

        // "log" answers 0.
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
        // The pause event carries "extend_session" as a long equal to 1.
        assertEquals(1L, sent("nebula_application_pause").getLong("extend_session"));
        assertEquals("normal", sent("nebula_application_quit").getString("trigger"));
    }

    /**
     * Sets both wifi and mobile: only the given type is connected and active, and the other is
     * disconnected. For example, TYPE_MOBILE leaves wifi DISCONNECTED and makes mobile CONNECTED
     * and active.
     */
    private static void network(Application app, int type) {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = t == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    t, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            connectivity.setNetworkInfo(t, info);
            if (up) {
                connectivity.setActiveNetworkInfo(info);
            }
        }
    }

    /** Each network's time, from the glasses' connection or the change onto it, is reported on the change off it. */
    @Test
    public void aNetworkChangeReportsTheTimeOnThePreviousNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        attach(app);
        network(app, ConnectivityManager.TYPE_WIFI);
        // With wifi already active, the connection statistics start timing on wifi.
        AnalyticsUtil.getInstance().deviceConnectStatistics();
        // Only events after this index are counted, so those from the other test or from setup do
        // not leak into the comparison.
        int before = FirebaseAnalytics.getInstance(null).getEvents().size();

        // The last broadcast comes while still on wifi (another network went): nothing to report.
        int[] changes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI};
        // Trace: the move to mobile reports "wifi", the move back reports "cellular", and the
        // third broadcast on wifi adds nothing, giving "wifi", "wifi cellular", "wifi cellular".
        List<String> reported = new ArrayList<>();
        for (int change : changes) {
            network(app, change);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            reported.add(networkReports(before));
        }
        assertEquals(List.of("wifi", "wifi cellular", "wifi cellular"), reported);
        // Unplugged still on wifi 20 s after the change onto it, with a broadcast on wifi in between:
        // those 20 s are reported too.
        ReflectionHelpers.setField(AnalyticsUtil.getInstance(), "wifiTime", System.currentTimeMillis() - 20_000);
        // This broadcast arrives while still on wifi, so it reports nothing; the disconnect after
        // it reports wifi timed from the rewound wifiTime.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AnalyticsUtil.getInstance().deviceDisconnectStatistics();
        assertEquals("wifi cellular wifi", networkReports(before));
        // Durations are reported in whole seconds: a start 20 000 ms back gives 20, and sent picks
        // this latest nebula_network event.
        assertEquals(20, sent("nebula_network").getInt("duration"));
    }

    /**
     * Joins the "type" of each nebula_network event from index from on, separated by spaces and
     * trimmed; it returns "" when there are none.
     */
    private static String networkReports(int from) {
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(null).getEvents();
        StringBuilder types = new StringBuilder();
        for (FirebaseAnalytics.Event e : events.subList(from, events.size())) {
            if (e.name.equals("nebula_network")) {
                types.append(e.params.getString("type")).append(' ');
            }
        }
        return types.toString().trim();
    }
}
