/*
 * Checks the locationManager channel's getLocation call under three conditions: two known fixes
 * with fine permission, no fix with only coarse permission, and no location permission at all.
 * attach adds a new plugin to a fresh engine on the application. fix builds a Location with the
 * given provider, accuracy and coordinates, stamped with the current time.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationManagerPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/locationManager";

    private BinaryMessenger attach(Application app) {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new LocationManagerPlugin());
        return engine.getDartExecutor();
    }

    @Test
    public void theTightestKnownFixIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS reports 30 m accuracy and network reports 5 m. The smaller number is the tighter
        // fix, so the network position 3.0, 4.0 is expected even though GPS is enabled too.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30f, 1.0, 2.0));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 5f, 3.0, 4.0));

        Map<?, ?> where = (Map<?, ?>) attach(app).invokeFromDart(CHANNEL, "getLocation", null).value;
        assertEquals(3.0, where.get("latitude"));
        assertEquals(4.0, where.get("longitude"));
    }

    @Test
    public void withNoFixTheAnswerIsNoPosition() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission with no last known fix gives a successful reply whose value is null,
        // not an error reply.
        BinaryMessenger.Reply reply = attach(app).invokeFromDart(CHANNEL, "getLocation", null);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
    }

    @Test
    public void withoutPermissionNothingIsRead() {
        BinaryMessenger dart = attach(RuntimeEnvironment.getApplication());
        // No permission is granted in this test, and the reply is notImplemented rather than an
        // error or a null success.
        assertEquals("notImplemented", dart.invokeFromDart(CHANNEL, "getLocation", null).kind);
    }

    private static Location fix(String provider, float accuracy, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both fixes in the first test get a current timestamp, so they differ only in accuracy
        // and position.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
