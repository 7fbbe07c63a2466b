/*
 * Holds the contract constants for the apps table, whose rows carry name, package, icon, size,
 * distance, type, recommendation, resolution, category and url fields. PROJECTION names all twelve
 * columns of the table created in DatabaseHelper, in its own order. The static block maps each of
 * those columns to itself in sProjectionMap. CONTENT_TYPE and CONTENT_ITEM_TYPE are the directory
 * and single-row MIME types under NebulaProvider.AUTHORITY.
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import java.util.HashMap;

public class NativeAppInfo implements BaseColumns {
    public static final String PATH_APPS = "apps";
    public static final String PATH_CARRIER_APPS = "carrier";
    /**
     * In Android's UriMatcher pattern syntax, # matches one numeric path segment, so this pattern
     * fits paths such as apps/12.
     */
    public static final String PATH_APP_ID = "apps/#";

    public static final String TABLE_NAME = "apps";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_ICON = "icon";
    public static final String COLUMN_NAME_WIDTH = "width";
    public static final String COLUMN_NAME_HEIGHT = "height";
    public static final String COLUMN_NAME_DISTANCE = "distance";
    public static final String COLUMN_NAME_IS_RECOMMENDED = "is_recommend";
    public static final String COLUMN_NAME_APP_TYPE = "app_type";
    public static final String COLUMN_NAME_MULTI_RESOLUTION = "multi_resolution";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CATEGORY = "category";

    /**
     * Public, unlike the projections of Blacklist and Category, so code outside the class can use
     * it as a full-column projection. Its order differs from the CREATE statement: distance comes
     * before app_type, and url comes before category.
     */
    public static final String[] PROJECTION = new String[]{
            _ID,
            COLUMN_NAME_NAME,
            COLUMN_NAME_PACKAGE_NAME,
            COLUMN_NAME_ICON,
            COLUMN_NAME_WIDTH,
            COLUMN_NAME_HEIGHT,
            COLUMN_NAME_DISTANCE,
            COLUMN_NAME_IS_RECOMMENDED,
            COLUMN_NAME_APP_TYPE,
            COLUMN_NAME_MULTI_RESOLUTION,
            COLUMN_URL,
            COLUMN_CATEGORY
    };

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + NebulaProvider.AUTHORITY + "." + TABLE_NAME;

    public static HashMap<String, String> sProjectionMap = new HashMap<String, String>();
    static {
        final int count = PROJECTION.length;
        for (int i = 0; i < count; i++) {
            String colunm = PROJECTION[i];
            sProjectionMap.put(colunm, colunm);
        }
    }

    private NativeAppInfo() {
    }
}
