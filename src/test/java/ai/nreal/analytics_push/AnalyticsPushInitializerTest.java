/*
 * Checks the start sequence of AnalyticsPushInitializer against the SDK configuration it leaves
 * behind. preInit runs first and is expected to initialise FirebaseApp and register an instance of
 * the handler class it is given. initAnalytics with true then configures Firebase and Sensors from
 * the ANDROID_ID and SIM operator name seeded beforehand. The cloud-message and crash-reporter
 * steps are only run. A second initAnalytics with false switches Sensors debug mode off on the
 * same shared instance.
 */
package ai.nreal.analytics_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.internal.beans.LimitKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsPushInitializerTest {

    /** The app hands in its own handler class; this one only lets preInit be called. */
    public static class Handler implements IPushMessageHandler {
        @Override
        public boolean isPushEnable(Context context) {
            return false;
        }

        @Override
        public Notification getNotification(Context context, PushMessage message) {
            return null;
        }

        @Override
        public void onMessageReceive(PushMessage message) {
        }
    }

    @Test
    public void setUpAfterConsentStartsEachService() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeded before any init call, because initAnalytics reads them into the android_id user
        // property and the Sensors CARRIER limit key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Carrier");

        AnalyticsPushInitializer.preInit(app, "key", "secret", "channel", Handler.class);
        assertNotNull(FirebaseApp.getInstanceOrNull());
        // preInit receives a class, not an instance, and the factory is expected to hand back an
        // object of that class.
        assertTrue(PushMessageHandlerFactory.getPushMessageHandler() instanceof Handler);

        AnalyticsPushInitializer.initAnalytics(app, "key", "secret", "channel", true);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        // 3600000 ms is a one-hour session timeout.
        assertEquals(3600000L, firebase.getSessionTimeoutDuration());
        assertEquals("android-7", firebase.getUserProperty("android_id"));

        SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
        SAConfigOptions options = sensors.getConfigOptions();
        assertEquals(11, options.getAutoTrackEventType());
        assertTrue(options.isTrackAppCrash());
        assertEquals("Carrier", options.getLimitKeys().get(LimitKey.CARRIER));
        assertEquals("", options.getLimitKeys().get(LimitKey.IMEI));
        assertEquals(255, sensors.getFlushNetworkPolicy());
        // With the last argument true, Sensors is left with logging on and DEBUG_AND_TRACK.
        assertTrue(sensors.isLogEnabled());
        assertEquals(SensorsDataAPI.DebugMode.DEBUG_AND_TRACK, sensors.getDebugMode());

        // No messaging server is reachable: the token request fails and is only logged.
        AnalyticsPushInitializer.initCloudMessage(app);
        // Nothing is asserted after these two calls; they only have to return without throwing.
        AnalyticsPushInitializer.initCrashReporter(app, "crash-app", false);

        // Calling initAnalytics again is allowed and reconfigures the same shared Sensors
        // instance; false sets DEBUG_OFF.
        AnalyticsPushInitializer.initAnalytics(app, "key", "secret", "channel", false);
        assertEquals(SensorsDataAPI.DebugMode.DEBUG_OFF, sensors.getDebugMode());
    }
}
