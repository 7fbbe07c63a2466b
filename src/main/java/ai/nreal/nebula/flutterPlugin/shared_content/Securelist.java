/*
 * Holds the names for the securelist table, where each row has an _id and one package name, along
 * with the MIME types NebulaProvider.getType returns for it. sProjectionMap maps each column name
 * to itself and is filled once, when the class loads.
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Column and MIME-type constants for the securelist table served through NebulaProvider; the class
 * is never instantiated.
 */
public class Securelist implements BaseColumns {
    public static final String PATH_SECURELIST = "securelist";
    public static final String TABLE_NAME = "securelist";

    public static final String COLUMN_PACKAGE_NAME_TITLE = "package_name";

    /**
     * Both types embed the provider authority and the table name, e.g.
     * vnd.android.cursor.dir/vnd.<authority>.securelist for the whole table.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;

    private static final String[] PROJECTION = new String[]{_ID, COLUMN_PACKAGE_NAME_TITLE};

    /**
     * Public, static and mutable, so a change made through it is seen by every user of the class.
     */
    public static HashMap<String, String> sProjectionMap = new HashMap<String, String>();

    static {
        final int count = PROJECTION.length;
        // Identity mapping: for example, "package_name" maps to "package_name".
        for (int i = 0; i < count; i++) {
            String colunm = PROJECTION[i];
            sProjectionMap.put(colunm, colunm);
        }
    }

    private Securelist() {
    }
}
