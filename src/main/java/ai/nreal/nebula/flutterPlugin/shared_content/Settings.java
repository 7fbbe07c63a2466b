package ai.nreal.nebula.flutterPlugin.shared_content;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Column and MIME-type constants for the settings table served through NebulaProvider: one row per
 * setting, its value stored as text; the class is never instantiated.
 */
public class Settings implements BaseColumns {
    public static final String PATH_SETTINGS = "settings";
    public static final String TABLE_NAME = "settings";

    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_VALUE = "value";

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;

    /**
     * Column order matches the CREATE TABLE for settings in DatabaseHelper.
     */
    private static final String[] PROJECTION = new String[]{_ID, COLUMN_NAME_NAME, COLUMN_NAME_VALUE};

    public static HashMap<String, String> sProjectionMap = new HashMap<String, String>();

    static {
        final int count = PROJECTION.length;
        for (int i = 0; i < count; i++) {
            String colunm = PROJECTION[i];
            sProjectionMap.put(colunm, colunm);
        }
    }

    private Settings() {
    }
}
