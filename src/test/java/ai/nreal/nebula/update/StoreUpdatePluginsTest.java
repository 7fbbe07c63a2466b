/*
 * Drives the two store-update plugins through a FlutterEngine's Dart executor, as if the calls
 * came from Dart. The OneStoreProxy test checks that "check" fails until an activity is attached,
 * and then starts an ozstore intent built from its arguments. It also checks that the store's
 * broadcast answers reach the event channel as a success map and an error, and that "download" and
 * its completion broadcast are handled the same way. The Google Play test checks that
 * jumpGooglePlay opens the given page with ACTION_VIEW, limited to the store package.
 */
package ai.nreal.nebula.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreUpdatePluginsTest {
    private static final String ONE_STORE = "ai.nreal.nebula/OneStore";
    private static final String ONE_STORE_EVENT = "ai.nreal.nebula/OneStoreEvent";

    @Test
    public void oneStoreUpdateCheckAndDownload() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new OneStoreProxy());
        BinaryMessenger dart = engine.getDartExecutor();
        // Before an activity is attached, the check is expected to answer false rather than start
        // anything.
        assertEquals(false, dart.invokeFromDart(ONE_STORE, "check", Map.of()).value);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine.getPlugins().attachToActivity(activity);
        // The test listens on the event channel before any broadcast arrives, so every event the
        // plugin sends is captured in getSent.
        dart.listen(ONE_STORE_EVENT, null);
        assertEquals(true, dart.invokeFromDart(ONE_STORE, "check", Map.of("pid", "P1", "versionName", "3.8.1",
                "versionCode", "5124", "packageName", "ai.nreal.nebula.universal")).value);
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals("ozstore.external.linked", check.getAction());
        // The data URI places the arguments after the LIVEUPDATE_MANUAL segment in this order:
        // pid, versionName, versionCode, packageName.
        assertEquals("ozstore://LIVEUPDATE_MANUAL/P1/3.8.1/5124/ai.nreal.nebula.universal", check.getDataString());

        // The store app answers the check.
        Intent answer = new Intent("android.lgt.appstore.LIVE_UPDATE_AUTO")
                .putExtra("IS_SUCCESS", true).putExtra("IS_UPDATE", true).putExtra("PID", "P1")
                .putExtra("UPDATE_VERSION_NAME", "3.9.0").putExtra("UPDATE_VERSION_CODE", 5200);
        app.sendBroadcast(answer);
        // A failure answer for the same pid, which is expected to become the second event, an
        // error whose name is the error code.
        app.sendBroadcast(new Intent("android.lgt.appstore.LIVE_UPDATE_AUTO")
                .putExtra("IS_SUCCESS", false).putExtra("PID", "P1").putExtra("ERROR_CODE", 509));

        assertEquals(true, dart.invokeFromDart(ONE_STORE, "download", "P1").value);
        assertEquals("ozstore://UPDATE/P1", shadowOf(activity).getNextStartedActivity().getDataString());
        app.sendBroadcast(new Intent("com.onestore.downloader.action.COMPLETE").putExtra("pid", "P1"));
        // Idling the main looper runs the queued work, so the completion event is delivered before
        // the events are counted.
        shadowOf(Looper.getMainLooper()).idle();

        List<BinaryMessenger.Message> sent = dart.getSent();
        // Three events in this order: the update answer, the error, and the download completion.
        assertEquals(3, sent.size());
        Map<?, ?> checked = (Map<?, ?>) ((Map<?, ?>) sent.get(0).value).get("check");
        assertEquals(true, checked.get("IS_UPDATE"));
        assertEquals(5200, checked.get("UPDATE_VERSION_CODE"));
        assertEquals("error", sent.get(1).kind);
        // The integer extra 509 arrives as the string "509" in the error's name, and the error
        // message includes the pid.
        assertEquals("509", sent.get(1).name);
        assertEquals("server busy P1", sent.get(1).value);
        assertEquals(Map.of("download_action", "com.onestore.downloader.action.COMPLETE", "pid", "P1"), sent.get(2).value);
    }

    @Test
    public void googlePlayOpensTheStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new GooglePlayDownloadPlugin());
        String page = "market://details?id=ai.nreal.nebula.universal";

        BinaryMessenger.Reply reply = engine.getDartExecutor().invokeFromDart(
                "ai.nreal.nebula/google_play_download", "jumpGooglePlay", page);
        assertEquals(true, reply.value);
        // No activity is attached in this test, so the started intent is read from the
        // application.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(page, store.getDataString());
    }
}
