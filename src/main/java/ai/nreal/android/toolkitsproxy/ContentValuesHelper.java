/*
 * Static helpers that create an empty ContentValues and store one int value in it under a key.
 */
package ai.nreal.android.toolkitsproxy;

import android.content.ContentValues;

public class ContentValuesHelper {
    public static ContentValues newContentValues() {
        return new ContentValues();
    }

    public static void putInt(ContentValues cv, String key, int value) {
        cv.put(key, value);
    }
}
