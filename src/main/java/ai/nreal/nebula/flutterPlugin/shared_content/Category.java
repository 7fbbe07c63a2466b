/*
 * Holds the contract constants for the category table, whose rows carry a name and an _order
 * value. The static block maps each of its three columns to itself in sProjectionMap, for example
 * "_order" to "_order".
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import java.util.HashMap;

public class Category implements BaseColumns {
    public static final String PATH_CATEGORY = "category";
    public static final String TABLE_NAME = "category";

    public static final String COLUMN_NAME_TITLE = "name";
    /**
     * Unlike ORDER, which is an SQL keyword, _order can be used unquoted as a column name.
     * DatabaseHelper creates this column as INTEGER.
     */
    public static final String COLUMN_NAME_TITLE_ORDER = "_order";

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;

    private static final String[] PROJECTION = new String[]{_ID, COLUMN_NAME_TITLE, COLUMN_NAME_TITLE_ORDER};

    public static HashMap<String, String> sProjectionMap = new HashMap<String, String>();

    static {
        final int count = PROJECTION.length;
        for (int i = 0; i < count; i++) {
            String colunm = PROJECTION[i];
            sProjectionMap.put(colunm, colunm);
        }
    }

    private Category() {
    }
}
