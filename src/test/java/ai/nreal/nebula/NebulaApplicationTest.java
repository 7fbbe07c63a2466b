/*
 * Calls NebulaApplication's private appStart twice on a cleared settings store. It checks that the
 * two resulting app_start analytics events carry context_update_first_start "1" and then "0". The
 * analytics proxy is wired to the binder of a directly created AnalyticsService so that the events
 * are recorded, and release drops that proxy after the test.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertEquals;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.nebula.util.sp.SPUtils;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Robolectric creates the manifest's NebulaApplication for this test. */
@RunWith(RobolectricTestRunner.class)
public class NebulaApplicationTest {

    @After
    public void release() {
        AnalyticsProxy.release();
    }

    @Test
    public void appStartTellsTheFirstStartOfAVersion() {
        NebulaApplication app = (NebulaApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AnalyticsService.class);
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(
                Robolectric.buildService(AnalyticsService.class, intent).create().get().onBind(intent)));
        // A fresh install: this process's settings hold no version yet.
        ReflectionHelpers.setStaticField(SPUtils.class, "instance", null);
        app.getSharedPreferences("nebula_sp", Context.MODE_PRIVATE).edit().clear().commit();

        // appStart is private, so it is reached by reflection; the first call sees no stored
        // version, and the second sees the one the first call stored.
        ReflectionHelpers.callInstanceMethod(app, "appStart");
        ReflectionHelpers.callInstanceMethod(app, "appStart");

        List<String> firstStart = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(app).getEvents()) {
            if (e.name.equals("app_start")) {
                firstStart.add(e.params.getString("context_update_first_start"));
            }
        }
        // Only the last two app_start events are compared, so any logged earlier, such as during
        // application creation, are ignored.
        assertEquals(List.of("1", "0"), firstStart.subList(firstStart.size() - 2, firstStart.size()));
    }
}
