/*
 * Forwards SQLiteOpenHelper's create, upgrade and downgrade hooks to an SQLiteOpenListener, so the
 * schema logic lives in the listener. The database uses the default cursor factory, passed as
 * null. With no listener, create and upgrade do nothing, while downgrade falls back to the base
 * class.
 */
package ai.nreal.android.toolkitsproxy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteOpenHelperW extends SQLiteOpenHelper {

    private static final String TAG = "SQLiteOpenHelperW";

    private SQLiteOpenListener mSQLiteOpenListener;

    public SQLiteOpenHelperW(Context context, String name, int version, SQLiteOpenListener sqLiteOpenListener) {
        super(context, name, null, version);
        mSQLiteOpenListener = sqLiteOpenListener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        if(mSQLiteOpenListener != null) {
            mSQLiteOpenListener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        if(mSQLiteOpenListener != null) {
            mSQLiteOpenListener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade");
        if(mSQLiteOpenListener != null) {
            mSQLiteOpenListener.onDowngrade(db, oldVersion, newVersion);
        } else {
            // Without a listener, the base class's default handling decides what happens when the
            // stored version is newer than the requested one.
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }
}
