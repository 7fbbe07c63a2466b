/*
 * Reads named settings from a content provider whose authority is the build's application id, then
 * converts the text to the type the caller asks for. getString, getInt and getBoolean all go
 * through getT, which scans the whole settings table for a row whose name column matches, and they
 * fall back to the caller's default when no row does. The three glasses getters are getString
 * calls with an empty default. getLeftRightHand instead reads a single row addressed by id and
 * parses its third column as a boolean.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DbHelpUtil {
    public static final String TAG = DbHelpUtil.class.getSimpleName();

    /**
     * This method will obtain the Glasses SN of the device
     *
     * @param context context
     */
    public static String getGlassesSN(Context context) {
        return getString(context, "SerialNumber", "");
    }

    /**
     * This method will obtain the glasses firmware version
     *
     * @param context context
     */
    public static String getFirmwareVersion(Context context) {
        return getString(context, "FirmwareVersion", "");
    }

    /**
     * This method will obtain the glasses id
     *
     * @param context context
     */
    public static String getGlassesID(Context context) {
        return getString(context, "GlassID", "");
    }

    /**
     * This method will obtain the left and right hand settings
     *
     * @param context context
     */
    public static boolean getLeftRightHand(Context context) {
        boolean isLeftHand = false;
        // The trailing path segment selects one row of the settings table, and only the first row
        // the cursor returns is read.
        Uri uri = Uri.parse(String.format("content://%s/settings/3",
                FlavorBuildUtil.getApplicationId()));
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String value = cursor.getString(2);
                Log.i(TAG, "land Debug: syncLeftRightHand: " + value);
                try {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; a null
                    // or other value, like a null or empty cursor, leaves the result false.
                    isLeftHand = Boolean.parseBoolean(value);
                } catch (NumberFormatException exception) {
                    //ignore
                }
            }
            cursor.close();
        }
        return isLeftHand;
    }

    /**
     * Returns the value column (index 2) of the first row whose name column equals name. It
     * returns null when no row matches, when the cursor is null or when the query throws; an
     * exception is logged, not rethrown.
     */
    public static String getT(Context context, String name) {
        String value = null;
        Uri uri = Uri.parse(String.format("content://%s/settings/",
                FlavorBuildUtil.getApplicationId()));
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String getName = cursor.getString(cursor.getColumnIndex("name"));// 获取property名称
                    String getValue = cursor.getString(2);// 获取property值
                    // A null name makes equals throw, and the catch below turns that into a null
                    // result.
                    if (name.equals(getName)) {
                        value = getValue;
                        break;
                    }

                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "getT: e=" + e.getMessage());
        }
        return value;
    }

    public static Integer getInt(Context context, String getName, int defaultValue) {
        String resultValue = getT(context, getName);
        if (resultValue == null) {
            return defaultValue;
        }
        // Integer.parseInt throws NumberFormatException for stored text that is not a whole
        // number, such as "3.5"; only an absent row falls back to defaultValue.
        return Integer.parseInt(resultValue);
    }

    public static Boolean getBoolean(Context context, String getName, boolean defaultValue) {
        String resultValue = getT(context, getName);
        if (resultValue == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(resultValue);
    }

    public static String getString(Context context, String getName, String defaultValue) {
        String resultValue = getT(context, getName);
        if (resultValue == null) {
            return defaultValue;
        }
        return resultValue;
    }
}
