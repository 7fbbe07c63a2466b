/*
 * Maps each content URI to a table and a row filter, then runs the query, insert, update or delete
 * on the database from DatabaseHelper. The UriMatcher code carries both facts: code / 2 indexes
 * TABLES, DIR_TYPES and ITEM_TYPES, and an odd code means a single-row URI whose last segment
 * becomes an _id condition. Unknown URIs throw IllegalArgumentException in every operation. Writes
 * that change rows notify observers, and each cursor from query is registered on its own URI.
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import ai.nreal.log.Log;
import ai.nreal.nebula.BuildConfig;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Serves the tables of nebula.db (DatabaseHelper) to this app and to the maker's other apps as
 * content://AUTHORITY/&lt;table&gt; for all rows and content://AUTHORITY/&lt;table&gt;/&lt;_id&gt;
 * for one row. Changes notify observers of the URI written.
 */
public class NebulaProvider extends ContentProvider {
    private static final String TAG = NebulaProvider.class.getSimpleName();
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID;

    /**
     * The matcher's code is the index of the table here times two, plus one for a single row.
     */
    private static final String[] TABLES = {Settings.TABLE_NAME, NativeAppInfo.TABLE_NAME,
            Category.TABLE_NAME, Blacklist.TABLE_NAME, Securelist.TABLE_NAME};
    /**
     * Must list the same tables in the same order as TABLES and the paths in the static block,
     * because all three share the index code / 2.
     */
    private static final String[] DIR_TYPES = {Settings.CONTENT_TYPE, NativeAppInfo.CONTENT_TYPE,
            Category.CONTENT_TYPE, Blacklist.CONTENT_TYPE, Securelist.CONTENT_TYPE};
    private static final String[] ITEM_TYPES = {Settings.CONTENT_ITEM_TYPE, NativeAppInfo.CONTENT_ITEM_TYPE,
            Category.CONTENT_ITEM_TYPE, Blacklist.CONTENT_ITEM_TYPE, Securelist.CONTENT_ITEM_TYPE};

    private static final String WHERE_ID = BaseColumns._ID + "=?";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {Settings.PATH_SETTINGS, NativeAppInfo.PATH_APPS, Category.PATH_CATEGORY,
                Blacklist.PATH_BLACKLIST, Securelist.PATH_SECURELIST};
        for (int i = 0; i < paths.length; i++) {
            // For example, at i = 2 the category path matches code 4 and category/7 matches code
            // 5, so 5 / 2 = 2 picks Category and the odd code marks one row. "#" matches only
            // digits, so category/abc is an unknown URI.
            sUriMatcher.addURI(AUTHORITY, paths[i], i * 2);
            sUriMatcher.addURI(AUTHORITY, paths[i] + "/#", i * 2 + 1);
        }
    }

    private DatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded. The only work here is building the
        // helper.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = sUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * For a single-row URI the row's _id joins the caller's selection as one more argument.
     */
    private static String selection(int code, String selection) {
        // For example, code 5 with selection "name=?" gives "(name=?) AND (_id=?)", and a null
        // selection gives just WHERE_ID.
        return code % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, WHERE_ID) : selection;
    }

    private static String[] selectionArgs(int code, Uri uri, String[] selectionArgs) {
        // The id goes last, matching WHERE_ID's place at the end of the selection. For example,
        // args ["x"] on category/7 become ["x","7"].
        return code % 2 == 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // No groupBy or having; the caller's projection, selection and sort order go to
        // SQLiteDatabase.query unchanged.
        Cursor cursor = db.query(TABLES[code / 2], projection, selection(code, selection),
                selectionArgs(code, uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor for change notices on the queried URI, which the write methods
        // below send.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // For example, code 3 gives NativeAppInfo's item type and code 2 gives its directory type.
        return code % 2 == 1 ? ITEM_TYPES[code / 2] : DIR_TYPES[code / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // The new row's _id comes back from the insert, so inserting at a row URI is refused.
        if (code % 2 == 1) {
            throw new IllegalArgumentException("Insert into a row URI " + uri);
        }
        long id = mDbHelper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        Log.d(TAG, "insert: " + uri + " id=" + id);
        // SQLiteDatabase.insert returns -1 on failure, in which case no URI is returned and no
        // observer is told.
        if (id < 0) {
            return null;
        }
        // Observers are told about the new row's own URI, for example settings/12.
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDbHelper.getWritableDatabase().delete(TABLES[code / 2], selection(code, selection),
                selectionArgs(code, uri, selectionArgs));
        // Nothing is notified when no row was removed, so observers are not woken for no-op
        // deletes.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDbHelper.getWritableDatabase().update(TABLES[code / 2], values,
                selection(code, selection), selectionArgs(code, uri, selectionArgs));
        // As with delete, a zero-row update sends no notice.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
