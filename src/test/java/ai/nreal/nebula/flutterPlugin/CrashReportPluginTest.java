/*
 * Checks that the crash-report channel passes a Flutter error and a user id into Crashlytics, and
 * that it rejects methods it does not know. A new plugin is added to a fresh engine, and the test
 * sends three calls the way Dart would. It then reads back what Crashlytics recorded.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportPluginTest {
    @Test
    public void flutterErrorsAndUserIdReachCrashlytics() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new CrashReportPlugin());
        BinaryMessenger dart = engine.getDartExecutor();

        Map<String, Object> error = new HashMap<>();
        error.put("simpleName", "FlutterError");
        error.put("message", "null check");
        error.put("stackTrace", "#0 main (package:app/main.dart:3)");
        // The error map carries the Dart type name, the message and the stack trace as strings.
        // The assertions below show the message becoming the Throwable's own message and the stack
        // trace text becoming its cause's message.
        assertEquals("success", dart.invokeFromDart("ai.nreal.nebula/crash_report", "recordException", error).kind);
        assertEquals("success", dart.invokeFromDart("ai.nreal.nebula/crash_report", "setUserId", "user-9").kind);
        // An unknown method name gets a notImplemented reply, not an error reply.
        assertEquals("notImplemented", dart.invokeFromDart("ai.nreal.nebula/crash_report", "nope", null).kind);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        List<Throwable> recorded = crashlytics.getRecorded();
        // Only the newest recorded Throwable is checked, so earlier records held by the same
        // Crashlytics instance do not affect this test.
        Throwable last = recorded.get(recorded.size() - 1);
        assertEquals("null check", last.getMessage());
        assertEquals("#0 main (package:app/main.dart:3)", last.getCause().getMessage());
        assertEquals("user-9", crashlytics.getUserId());
    }
}
