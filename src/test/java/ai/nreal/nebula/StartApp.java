package ai.nreal.nebula;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start command's runner (README, build/start.sh). Robolectric is the host: it creates the
 * Application that the manifest names; the launcher activity is then started as a tap on the app's
 * icon starts it. Then it plays the Dart side: each line of standard input is
 * {@code <channel> <method> [<arguments as JSON>]}, sent through the Flutter stand-in; what the
 * Result answered and everything Java sends to Dart is printed, until input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        AppHost.serveBoundServices(app);
        Activity activity = AppHost.launch(app).get();
        System.out.println("== launcher activity resumed: " + activity.getClass().getName());

        BinaryMessenger dart = ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
        dart.setListener(message -> System.out.println("-> " + message));
        System.out.println("== channels:");
        for (String channel : dart.getChannels()) {
            System.out.println("   " + channel + (dart.listen(channel, null) ? " (events)" : ""));
        }
        shadowOf(Looper.getMainLooper()).idle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            Object arguments = parts.length == 3 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("<- " + parts[0] + " " + parts[1] + " " + arguments);
            BinaryMessenger.Reply reply = dart.invokeFromDart(parts[0], parts[1], arguments);
            for (int i = 0; i < 100 && !reply.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("=> " + (reply.isDone() ? reply : "no answer"));
        }
    }

    /** JSON as Dart's codec hands it to Java: maps, lists, strings, numbers, booleans, null. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
