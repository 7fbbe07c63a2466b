/*
 * Checks that AnalyticsProxy's static calls reach the analytics service and arrive in the Firebase
 * and Sensors SDK recorders with the common parameters merged in. Each test starts from a released
 * proxy with the Sensors side started, and sets parameters on BPCommonParameterHelper. It then
 * installs a service interface with setProxy, logs events, and reads them back through the three
 * lookup helpers. The tests cover queueing before setProxy and replay after it, dropping the glass
 * fields once the glass type returns to 0, and every overload sent through a separate Binder so
 * that its arguments are marshalled.
 */
package ai.nreal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsPushInitializer;
import ai.nreal.analytics_push.AnalyticsService;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsProxyTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // release runs before initAnalytics so that queued events and a proxy installed by an
        // earlier test cannot leak into this one; the Sensors assertions later depend on
        // initAnalytics having run after it.
        AnalyticsProxy.release();
        // Consent given: the Sensors side starts.
        AnalyticsPushInitializer.initAnalytics(app, "key", "secret", "channel", false);
    }

    /** What NebulaApplication's connection does once AnalyticsService is bound. */
    private IBinder bindAnalyticsService() {
        // Builds and creates a real AnalyticsService, then returns the binder from its onBind;
        // each call makes a fresh service instance.
        Intent intent = new Intent(app, AnalyticsService.class);
        AnalyticsService service = Robolectric.buildService(AnalyticsService.class, intent).create().get();
        return service.onBind(intent);
    }

    /**
     * Returns the names of recorded Firebase events that start with the prefix, in recording
     * order; each test uses its own prefix (j1_, g_, p_) so that events logged elsewhere do not
     * enter its lists.
     */
    private static List<String> firebaseNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(null).getEvents()) {
            if (e.name.startsWith(prefix)) {
                names.add(e.name);
            }
        }
        return names;
    }

    /**
     * Keeps overwriting found, so the last recorded event with exactly this name wins; null comes
     * back when none matched, and a caller reading .params then fails with NullPointerException.
     */
    private static FirebaseAnalytics.Event firebaseEvent(String name) {
        FirebaseAnalytics.Event found = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(null).getEvents()) {
            if (e.name.equals(name)) {
                found = e;
            }
        }
        return found;
    }

    /**
     * Same last-match lookup over Sensors' tracked events, but it returns the event's properties
     * JSON, or null when the name was never tracked.
     */
    private static JSONObject sensorsEvent(String name) {
        JSONObject found = null;
        for (SensorsDataAPI.Event e : SensorsDataAPI.sharedInstance().getEvents()) {
            if (e.name.equals(name)) {
                found = e.properties;
            }
        }
        return found;
    }

    @Test
    public void eventsBeforeBindAreQueuedAndReplayedWithTheCommonParameters() throws Exception {
        // All common parameters are set before any event, so the replayed events must carry them;
        // the test expects the USB-attach intent to appear as app_start_type "glass" and glass
        // type 2 as "air".
        BPCommonParameterHelper helper = BPCommonParameterHelper.get();
        helper.setAppStartId();
        helper.setAppStartType(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        helper.setPassport("passport-1");
        helper.setGlassType(2);
        helper.setGlassId("SN-1");

        Bundle bundle = new Bundle();
        bundle.putString("from", "bundle");
        AnalyticsProxy.logEvent("j1_bundle", bundle);
        Map<String, String> map = new HashMap<>();
        map.put("from", "map");
        AnalyticsProxy.logEvent("j1_map", map);
        AnalyticsProxy.logEvent("j1_value", "v");
        AnalyticsProxy.setUserId("user-1");
        AnalyticsProxy.logEvent("j1_plain");
        // The typed overloads are not queued.
        AnalyticsProxy.logEvent("j1_typed", "k", true);
        // Nothing may reach Firebase before setProxy, including the typed overload that was not
        // queued.
        assertTrue(firebaseNames("j1_").isEmpty());

        // asInterface on this in-process binder returns the local service object, so calls here
        // skip parceling; setProxy is expected to flush the queue in call order before j1_after is
        // sent.
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(bindAnalyticsService()));
        AnalyticsProxy.logEvent("j1_after");

        List<String> expected = new ArrayList<>();
        for (String n : new String[]{"j1_bundle", "j1_map", "j1_value", "j1_plain", "j1_after"}) {
            expected.add(n);
        }
        // Exact list equality proves three rules: replay keeps logging order, j1_after comes after
        // every queued event, and j1_typed never arrives.
        assertEquals(expected, firebaseNames("j1_"));
        // The setUserId queued between events is replayed to both sides: as the Firebase user id
        // and as the Sensors login id.
        assertEquals("user-1", FirebaseAnalytics.getInstance(app).getUserId());
        assertEquals("user-1", SensorsDataAPI.sharedInstance().getLoginId());

        Bundle sent = firebaseEvent("j1_bundle").params;
        assertEquals("bundle", sent.getString("from"));
        assertEquals("glass", sent.getString("app_start_type"));
        assertEquals("passport-1", sent.getString("passport"));
        assertEquals("air", sent.getString("glass_type"));
        assertEquals("SN-1", sent.getString("glass_sn"));
        // Only checked as non-empty, because setAppStartId generates the id rather than taking
        // one.
        assertFalse(sent.getString("app_start_id").isEmpty());
        assertEquals("v", firebaseEvent("j1_value").params.getString("value"));

        // Map-based events reach Sensors with the common parameters merged into the same JSON.
        JSONObject tracked = sensorsEvent("j1_map");
        assertEquals("map", tracked.getString("from"));
        assertEquals("passport-1", tracked.getString("passport"));
        assertEquals("SN-1", sensorsEvent("j1_after").getString("glass_sn"));
    }

    /** After glasses disconnect, events no longer carry the earlier glass serial and type. */
    @Test
    public void glassDisconnectDropsTheGlassSerialAndType() throws Exception {
        BPCommonParameterHelper helper = BPCommonParameterHelper.get();
        helper.setGlassType(2);
        helper.setGlassId("SN-1");
        // Setting the type back to 0 after a serial was set stands for glasses disconnecting;
        // setProxy follows, so g_after goes straight through with whatever state is current.
        helper.setGlassType(0);
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(bindAnalyticsService()));
        AnalyticsProxy.logEvent("g_after");

        Bundle sent = firebaseEvent("g_after").params;
        assertFalse(sent.containsKey("glass_sn"));
        assertFalse(sent.containsKey("glass_type"));
        assertFalse(sensorsEvent("g_after").has("glass_sn"));
    }

    /** The :space process reaches the service through the binder proxy, not the local object. */
    @Test
    public void eachOverloadCrossesTheBinder() throws Exception {
        // The anonymous Binder has no attached local interface, so asInterface returns a
        // marshalling proxy; onTransact hands each parcel to the real service binder, and every
        // argument is written and read back through Parcel.
        final IBinder local = bindAnalyticsService();
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(remote));

        Bundle bundle = new Bundle();
        bundle.putInt("count", 7);
        AnalyticsProxy.logEvent("p_bundle", bundle);
        // A null Bundle must survive marshalling, and the service is expected to log a non-null
        // empty params bundle, which the p_null_bundle check below asserts.
        AnalyticsProxy.logEvent("p_null_bundle", (Bundle) null);
        Map<String, String> map = new HashMap<>();
        map.put("k", "m");
        AnalyticsProxy.logEvent("p_map", map);
        AnalyticsProxy.logEvent("p_value", "v");
        AnalyticsProxy.logEvent("p_plain");
        // The typed overloads arrive as strings: true becomes "true", 42 becomes "42", and 1.5
        // becomes "1.5".
        AnalyticsProxy.logEvent("p_bool", "flag", true);
        AnalyticsProxy.logEvent("p_int", "n", 42);
        AnalyticsProxy.logEvent("p_double", "d", 1.5);
        AnalyticsProxy.logEvent("p_string", "s", "text");
        // The user property reaches Firebase directly and is also attached to later Sensors
        // events, which the p_last check shows.
        AnalyticsProxy.setUserProperty("custom_channel", "store");
        AnalyticsProxy.setUserId("user-2");
        AnalyticsProxy.logEvent("p_last");

        assertEquals(7, firebaseEvent("p_bundle").params.getInt("count"));
        assertTrue(firebaseEvent("p_null_bundle").params != null);
        assertEquals("m", firebaseEvent("p_map").params.getString("k"));
        assertEquals("v", firebaseEvent("p_value").params.getString("value"));
        // A plain event is recorded exactly once after crossing the binder.
        assertEquals(1, firebaseNames("p_plain").size());
        assertEquals("true", firebaseEvent("p_bool").params.getString("flag"));
        assertEquals("42", firebaseEvent("p_int").params.getString("n"));
        assertEquals("1.5", firebaseEvent("p_double").params.getString("d"));
        assertEquals("text", firebaseEvent("p_string").params.getString("s"));
        assertEquals("text", sensorsEvent("p_string").getString("s"));
        assertEquals("store", FirebaseAnalytics.getInstance(app).getUserProperty("custom_channel"));
        assertEquals("store", sensorsEvent("p_last").getString("custom_channel"));
        assertEquals("user-2", FirebaseAnalytics.getInstance(app).getUserId());
        assertEquals("user-2", SensorsDataAPI.sharedInstance().getLoginId());
    }
}
