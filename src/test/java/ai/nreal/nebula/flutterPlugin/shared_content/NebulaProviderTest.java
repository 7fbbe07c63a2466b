/*
 * Tests the settings and securelist tables behind the universal content authority in two ways:
 * through ContentResolver together with the utility readers, and through ContentProviderPlugin on
 * the "flutter_plugin" channel. The assertions show each test starting from the seeded rows:
 * language "en", right hand (left hand false) and AutoSleepTime 600. The plugin calls go through
 * await, which pumps the main looper and sleeps until the reply is done, because the plugin may
 * answer later than the call returns.
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.flutterPlugin.content_provider_plugin.ContentProviderPlugin;
import ai.nreal.nebula.util.DbHelpUtil;
import ai.nreal.nebula.util.LanguageUtil;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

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
public class NebulaProviderTest {
    /**
     * Tables are appended to this prefix; a trailing "/N" addresses the row with id N.
     */
    private static final String BASE = "content://ai.nreal.nebula.universal/";

    @Test
    public void settingsAreServedAndChangedForTheUtils() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        assertEquals("en", LanguageUtil.getDbLanguage(app));
        assertFalse(DbHelpUtil.getLeftRightHand(app));
        // The reader's fallback of 0 is not used, so the seeded row supplies 600.
        assertEquals(600, (int) DbHelpUtil.getInt(app, "AutoSleepTime", 0));

        ContentValues language = new ContentValues();
        language.put("value", "ja");
        // Row 2 holds the language, as the "ja" read below shows; an update by id returns the
        // count 1.
        assertEquals(1, resolver.update(Uri.parse(BASE + "settings/2"), language, null, null));
        ContentValues leftHand = new ContentValues();
        leftHand.put("value", "true");
        // The same kind of update, this time chosen by a name selection instead of a row id.
        assertEquals(1, resolver.update(Uri.parse(BASE + "settings"), leftHand, "name=?", new String[]{"LeftHand"}));

        assertEquals("ja", LanguageUtil.getDbLanguage(app));
        assertTrue(DbHelpUtil.getLeftRightHand(app));
    }

    @Test
    public void missingLanguageAndHandRowsGiveTheDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // With rows 2 and 3 deleted, the readers fall back to "en" and false instead of failing.
        assertEquals(1, resolver.delete(Uri.parse(BASE + "settings/2"), null, null));
        assertEquals(1, resolver.delete(Uri.parse(BASE + "settings/3"), null, null));
        assertEquals("en", LanguageUtil.getDbLanguage(app));
        assertFalse(DbHelpUtil.getLeftRightHand(app));
    }

    @Test
    public void flutterPluginWorksOnTheProvider() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new ContentProviderPlugin());
        BinaryMessenger dart = engine.getDartExecutor();
        String uri = BASE + "securelist";

        Map<String, Object> insert = new HashMap<>();
        insert.put("uri", uri);
        // The unknown "bogus" key does not stop the insert, and the later query returns only _id
        // and package_name.
        insert.put("contentValues", new HashMap<>(Map.of("package_name", "com.example.a", "bogus", 1)));
        // The insert answers with the new row's URI; the table starts empty, so the id is 1.
        assertEquals(uri + "/1", await(dart, "insertContent", insert));

        Map<String, Object> update = new HashMap<>();
        update.put("uri", uri);
        update.put("where", "package_name=?");
        // The update takes its arguments under "whereArgs", while the delete below uses
        // "selectionArgs".
        update.put("whereArgs", List.of("com.example.a"));
        update.put("contentValues", new HashMap<>(Map.of("package_name", "com.example.b")));
        assertEquals(1, await(dart, "updateContent", update));

        // _id must come back as an Integer, because Map.equals would fail against a Long 1.
        assertEquals(List.of(Map.of("_id", 1, "package_name", "com.example.b")),
                await(dart, "getContent", new HashMap<>(Map.of("uri", uri))));

        Map<String, Object> delete = new HashMap<>();
        delete.put("uri", uri);
        delete.put("where", "package_name=?");
        delete.put("selectionArgs", List.of("com.example.b"));
        assertEquals(1, await(dart, "deleteContent", delete));
        // After the delete the query answers an empty list, not null.
        assertEquals(List.of(), await(dart, "getContent", new HashMap<>(Map.of("uri", uri))));
    }

    @Test
    public void wideIntegersComeBackWholeThroughTheFlutterPlugin() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues small = new ContentValues();
        small.put("_id", 1L);
        small.put("package_name", "com.example.a");
        resolver.insert(Uri.parse(BASE + "securelist"), small);
        ContentValues wide = new ContentValues();
        wide.put("_id", 5_000_000_000L);
        wide.put("package_name", "com.example.b");
        resolver.insert(Uri.parse(BASE + "securelist"), wide);
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new ContentProviderPlugin());
        assertEquals(List.of(Map.of("_id", 1, "package_name", "com.example.a"),
                        Map.of("_id", 5_000_000_000L, "package_name", "com.example.b")),
                await(engine.getDartExecutor(), "getContent", new HashMap<>(Map.of("uri", BASE + "securelist"))));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each time, about 5 s in
     * all; then requires a success reply and uses the reply's text as the failure message.
     */
    private static Object await(BinaryMessenger dart, String method, Object args) {
        BinaryMessenger.Reply reply = dart.invokeFromDart("flutter_plugin", method, args);
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it continue with a reply that is
                // not done.
                throw new AssertionError(e);
            }
        }
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }
}
