/*
 * Tests the toolkitsproxy wrappers: SQLiteOpenHelperW passing open events to a SQLiteOpenListener,
 * ContentQueryHandler reporting async results through ContentQueryListener, and
 * ContentObserverAdapter forwarding changes once a listener is set. The Notes provider under
 * test.notes is backed by a SQLiteOpenHelperW database whose table Recorder creates. runAll drains
 * every Robolectric looper and then the main one, because the handler's work and its callbacks may
 * be posted to different loopers.
 */
package ai.nreal.android.toolkitsproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Content queries, observers and databases that Unity reaches through toolkitsproxy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentToolsTest {
    /**
     * The authority matches the Notes provider, which ignores the rest of the path.
     */
    private static final Uri NOTES = Uri.parse("content://test.notes/notes");

    /** Records SQLiteOpenHelperW's calls; on create it makes the notes table. */
    static class Recorder implements SQLiteOpenListener {
        /**
         * Records callbacks in order, so tests can compare the exact sequence.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            // Only onCreate makes the table; upgrade and downgrade just record their versions.
            db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, n INTEGER)");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + "->" + newVersion);
        }
        @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("downgrade");
        }
    }

    /** A provider over a database opened through SQLiteOpenHelperW. */
    public static class Notes extends ContentProvider {
        SQLiteDatabase db;
        @Override public boolean onCreate() {
            // The database is opened once, at version 1, when the provider is created, with a new
            // Recorder that creates the notes table.
            db = new SQLiteOpenHelperW(getContext(), "notes.db", 1, new Recorder()).getWritableDatabase();
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The URI is ignored, and grouping and having are passed as null.
            return db.query("notes", p, s, a, null, null, o);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Appends the new row id to the URI; the first insert into a fresh table gives id 1,
            // which the expected text relies on.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("notes", null, v)));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return db.delete("notes", s, a); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return db.update("notes", v, s, a);
        }
    }

    /**
     * Every looper is idled first, then the main looper again, so callbacks posted to main by
     * background work also run.
     */
    private static void runAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openHelperCallsListenerOnCreateAndUpgrade() {
        Recorder recorder = new Recorder();
        // The first open creates, the second at the same version calls nothing, and the open at
        // version 3 makes one onUpgrade call for 1->3, not one per step.
        new SQLiteOpenHelperW(RuntimeEnvironment.getApplication(), "w.db", 1, recorder).getWritableDatabase().close();
        new SQLiteOpenHelperW(RuntimeEnvironment.getApplication(), "w.db", 1, recorder).getWritableDatabase().close();
        new SQLiteOpenHelperW(RuntimeEnvironment.getApplication(), "w.db", 3, recorder).getWritableDatabase().close();
        assertEquals(List.of("create", "upgrade 1->3"), recorder.calls);
    }

    @Test
    public void openHelperCallsListenerOnDowngrade() {
        // opening an existing database at a lower version goes to the listener's onDowngrade
        Recorder recorder = new Recorder();
        new SQLiteOpenHelperW(RuntimeEnvironment.getApplication(), "d.db", 2, recorder).getWritableDatabase().close();
        // Without this being forwarded, SQLiteOpenHelper's default onDowngrade would throw instead
        // of recording "downgrade".
        new SQLiteOpenHelperW(RuntimeEnvironment.getApplication(), "d.db", 1, recorder).getWritableDatabase().close();
        assertEquals(List.of("create", "downgrade"), recorder.calls);
    }

    @Test
    public void queryHandlerReportsInsertQueryAndUpdateOnUiThread() {
        Robolectric.setupContentProvider(Notes.class, "test.notes");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        List<String> got = new ArrayList<>();
        ContentQueryHandler handler = ContentQueryHandler.newInstance(resolver);
        handler.setContentQueryListener(activity, new ContentQueryListener() {
            @Override public void onQueryComplete(int token, Cursor cursor) {
                cursor.moveToFirst();
                // Column 0 is n, because the query asks only for that column.
                got.add("query " + token + " " + cursor.getCount() + " n=" + cursor.getInt(0));
            }
            @Override public void onInsertComplete(int token, Object cookie, Uri uri) {
                got.add("insert " + token + " " + cookie + " " + uri);
            }
            @Override public void onUpdateComplete(int token, Object cookie, int result) {
                got.add("update " + token + " " + cookie + " " + result);
            }
        });

        ContentValues values = ContentValuesHelper.newContentValues();
        ContentValuesHelper.putInt(values, "n", 5);
        // Each operation is drained before the next one starts, so the callbacks arrive in call
        // order.
        handler.startInsert(1, "a", NOTES, values);
        runAll();
        // The same values object is reused with n=6; the update has no selection, so it changes
        // the single row and reports 1.
        ContentValuesHelper.putInt(values, "n", 6);
        handler.startUpdate(2, "b", NOTES, values, null, null);
        runAll();
        handler.startQuery(3, null, NOTES, new String[] {"n"}, null, null, null);
        runAll();
        // Deleting n = 6 removes that row; no delete callback is recorded, so nothing is added to
        // got.
        handler.startDelete(4, null, NOTES, "n = ?", new String[] {"6"});
        runAll();

        assertEquals(List.of("insert 1 a content://test.notes/notes/1", "update 2 b 1", "query 3 1 n=6"), got);
        // A direct resolver query confirms that the delete ran.
        try (Cursor left = resolver.query(NOTES, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void observerAdapterForwardsChangesOnceContextIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Uri> got = new ArrayList<>();
        // The adapter's handler runs on the main looper, so onChange is delivered on idle.
        ContentObserverAdapter adapter = ContentObserverAdapter.newInstance(new Handler(Looper.getMainLooper()));
        activity.getContentResolver().registerContentObserver(NOTES, true, adapter);
        activity.getContentResolver().notifyChange(NOTES, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A change that arrives before any listener is set is dropped and not replayed later,
        // which the single-entry list below confirms.
        assertTrue(got.isEmpty());

        adapter.setContentObserverListener(activity, new ContentObserverListener() {
            @Override public void onChange(boolean selfChange) { }
            // Only the URI variant records; the child row URI is delivered because the observer
            // was registered with notifyForDescendants true.
            @Override public void onChange(boolean selfChange, Uri uri) { got.add(uri); }
        });
        Uri row = Uri.withAppendedPath(NOTES, "9");
        activity.getContentResolver().notifyChange(row, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(row), got);
    }
}
