/*
 * Receives schema create, upgrade and downgrade events from SQLiteOpenHelperW, together with the
 * old and new version numbers.
 */
package ai.nreal.android.toolkitsproxy;

import android.database.sqlite.SQLiteDatabase;

public interface SQLiteOpenListener {
    void onCreate(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
