/*
 * Receives the query, insert and update results that ContentQueryHandler forwards on the UI
 * thread.
 */
package ai.nreal.android.toolkitsproxy;

import android.database.Cursor;
import android.net.Uri;

public interface ContentQueryListener {
    void onQueryComplete(int token, Cursor cursor);
    void onInsertComplete(int token, Object cookie, Uri uri);
    void onUpdateComplete(int token, Object cookie, int result);
}
