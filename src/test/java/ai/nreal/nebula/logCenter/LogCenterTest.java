/*
 * Tests LogCenter in three ways. On the ReportLogcat channel, "prepareZipFile" gathers the dump
 * service's crash log and the current logcat capture into one zip in the cache's "zip" folder,
 * named from the firmware version and a hashed serial number, and "delete_all_file" removes what
 * it made. Unity exceptions are sent to Crashlytics. Device and native SDK reports become
 * analytics events. The tests run in NebulaApplication, whose start-up already began the logcat
 * capture, and the static proxies are released after each test so the next one binds again.
 */
package ai.nreal.nebula.logCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.nebula.NebulaApplication;
import ai.nreal.nebula.flutterPlugin.FlutterConfig;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.beltetec.nebula.controlmanager.GlassesTestRig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Runs in the app's own NebulaApplication, whose instance LogCenter reads. */
@RunWith(RobolectricTestRunner.class)
public class LogCenterTest {
    private static final String CHANNEL = "ai.nreal.nebula/ReportLogcat";

    @After
    public void release() {
        // Clears the static service proxies so that a binding from one test does not carry over
        // into the next.
        LogDumpServiceProxyHelper.release();
        AnalyticsProxy.release();
    }

    /**
     * Writes a value into the settings row with this name; this is where LogCenter gets the serial
     * number and firmware version.
     */
    private static void setting(NebulaApplication app, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        app.getContentResolver().update(Uri.parse("content://ai.nreal.nebula.universal/settings"),
                values, "name=?", new String[]{name});
    }

    /**
     * The first message named zip_file_callback that was sent to Dart, or null until it is sent;
     * its value is the zip's path.
     */
    private static BinaryMessenger.Message zipCallback(BinaryMessenger dart) {
        for (BinaryMessenger.Message m : dart.getSent()) {
            if ("zip_file_callback".equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void flutterZipsTheLogsUnderTheHashedSerialAndCleansUp() throws Exception {
        NebulaApplication app = (NebulaApplication) RuntimeEnvironment.getApplication();
        setting(app, "SerialNumber", "SN-42");
        // The underscores come back as dots in the zip's name, "1.2.3".
        setting(app, "FirmwareVersion", "1_2_3");
        File crash = new File(app.getExternalCacheDir(), "log/crash.txt");
        assertTrue(crash.getParentFile().mkdirs());
        Files.write(crash.toPath(), "{\"crashType\":3}\n".getBytes(StandardCharsets.UTF_8));
        // LogCacheHelper.init (onCreate) started the capture file.
        File logcat = new File(LogCacheHelper.getInstance().getCurrentLogFilename());
        assertTrue(logcat.exists());
        // The dump service that owns crash.txt, bound as the app binds it.
        Intent intent = new Intent(app, LogDumpService.class);
        // Answers the binding with the dump service's real binder, so bindLogDumpService connects
        // to the service that owns crash.txt.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, LogDumpService.class),
                Robolectric.buildService(LogDumpService.class, intent).create().get().onBind(intent));
        app.bindLogDumpService();
        // Delivers the service connection before zipping starts.
        shadowOf(Looper.getMainLooper()).idle();

        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new FlutterConfig());
        BinaryMessenger dart = engine.getDartExecutor();
        dart.invokeFromDart(CHANNEL, "prepareZipFile", null);
        // The zip is reported through a callback message, so the test polls for it instead of
        // reading the reply.
        GlassesTestRig.await(() -> zipCallback(dart) != null);

        File zip = new File((String) zipCallback(dart).value);
        assertEquals(new File(app.getExternalCacheDir(), "zip"), zip.getParentFile());
        StringBuilder sn = new StringBuilder();
        // SHA-256 of the serial written as lowercase hex, 64 characters; the names use the first
        // 62.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("SN-42".getBytes(StandardCharsets.UTF_8))) {
            sn.append(String.format("%02x", b));
        }
        String hashed = sn.substring(0, 62);
        // The zip name is the dotted version, the hashed serial, a 14-digit stamp, then a fixed
        // suffix.
        assertTrue(zip.getName(), zip.getName().matches("1\\.2\\.3_" + hashed + "_\\d{14}_00000000_Glass_WearableBeta\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(file.entries())) {
                entries.add(e.getName());
            }
            // The first entry is the copy of crash.txt; its name begins with its own version, not
            // the one from the settings.
            String copy = entries.get(0);
            assertTrue(copy, copy.matches("3\\.8\\.1_" + hashed + "_\\d{14}_00000000_Glass_WearableBeta_dump\\.log"));
            assertEquals("{\"crashType\":3}\n", new String(file.getInputStream(file.getEntry(copy)).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(entries.contains(logcat.getName()));
        // The capture file goes into the zip and is then deleted, and the zip folder holds only
        // this zip.
        assertFalse(logcat.exists());
        assertEquals(1, zip.getParentFile().list().length);

        // Removes both the zip folder and the crash log it was built from.
        dart.invokeFromDart(CHANNEL, "delete_all_file", null);
        assertFalse(zip.getParentFile().exists());
        assertFalse(crash.exists());
    }

    /**
     * Returns the parameters of the last recorded event with this name, so after each log call it
     * reads that call's event.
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
    public void unityExceptionsReachCrashlytics() {
        // The message becomes the exception's message and the stack becomes its cause's message.
        LogCenter.LogUnity(1, 7, "NullReferenceException", "at Scene.Update()");
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecorded();
        Throwable last = recorded.get(recorded.size() - 1);
        assertEquals("NullReferenceException", last.getMessage());
        assertEquals("at Scene.Update()", last.getCause().getMessage());
    }

    @Test
    public void deviceAndSdkReportsBecomeAnalyticsEvents() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyticsService.class);
        // Binds the analytics service's binder as the proxy, so that LogCenter's reports reach the
        // recorded events.
        AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(
                Robolectric.buildService(AnalyticsService.class, intent).create().get().onBind(intent)));

        // Arguments 12 to 16 go into event_id, param_1, param_2, time_offset and category_id, and
        // is_arspace is set to 1.
        LogCenter.LogDeviceError(11, 12, 13, 14, 15, 16, "error-desc", "stack");
        Bundle error = sent("hardware_log");
        assertEquals(12, error.getInt("event_id"));
        assertEquals(13, error.getInt("param_1"));
        assertEquals(14, error.getInt("param_2"));
        assertEquals(15, error.getInt("time_offset"));
        assertEquals(16, error.getInt("category_id"));
        assertEquals("error-desc", error.getString("description"));
        assertEquals(1, error.getInt("is_arspace"));

        // A device event uses the same event name as an error, and its first five numbers go into
        // the same five keys.
        LogCenter.LogDeviceEvent(21, 22, 23, 24, 25, "event-desc");
        Bundle event = sent("hardware_log");
        assertEquals(21, event.getInt("event_id"));
        assertEquals(22, event.getInt("param_1"));
        assertEquals(23, event.getInt("param_2"));
        assertEquals(24, event.getInt("time_offset"));
        assertEquals(25, event.getInt("category_id"));
        assertEquals("event-desc", event.getString("description"));

        // The error code reaches the event as the string "404", with the source set to "nrsdk".
        LogCenter.LogNativeSDK(1, 404, "desc", "stack");
        Bundle sdk = sent("error_track");
        assertEquals("404", sdk.getString("error_code"));
        assertEquals("nrsdk", sdk.getString("error_source"));
    }
}
