/*
 * Creates and upgrades the local nebula.db SQLite database with its settings, apps, category,
 * blacklist and securelist tables. Each instance first builds an ordered map of default settings.
 * onCreate writes that map into the settings table and creates the other tables. When the stored
 * version is older than DB_VERSION, onUpgrade copies the stored settings into the map, drops every
 * table and runs onCreate again. As a result, settings survive an upgrade while the contents of
 * the other four tables are lost.
 */
package ai.nreal.nebula.flutterPlugin.shared_content;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.FileUtils;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.LanguageUtil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DB_NAME = "nebula.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * rebuilds every table.
     */
    private static final int DB_VERSION = 59;

    private final Context mContext;

    /**
     * Insertion order matters, because onCreate numbers the rows in this order: FollowMode gets
     * _id 0, Theme 1, Language 2 and so on. The map starts with defaults, and an upgrade
     * overwrites them with stored values.
     */
    private Map<String, Object> mSettingTableMap = new LinkedHashMap<>();

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        initSettingTable();
    }

    /**
     * Theme and CarrierName both start as the flavor's carrier name. VersionCode and VersionName
     * are both filled from getAppVersionCode.
     */
    private void initSettingTable() {
        String carrierName = FlavorBuildUtil.getCarrierName();
        String supportLanguage = LanguageUtil.getSupportLanguage();
        mSettingTableMap.put("FollowMode", 0);
        mSettingTableMap.put("Theme", carrierName);
        mSettingTableMap.put("Language", supportLanguage);
        mSettingTableMap.put("LeftHand", false);
        mSettingTableMap.put("AutoOpenSpace", true);
        mSettingTableMap.put("AutoSleepTime", 600);
        mSettingTableMap.put("CarrierName", carrierName);
        mSettingTableMap.put("SerialNumber", "");
        mSettingTableMap.put("FirmwareVersion", "");
        mSettingTableMap.put("DbVersion", DB_VERSION);
        mSettingTableMap.put("AutoUpdate", 1);
        mSettingTableMap.put("ExtraPackage", "");
        mSettingTableMap.put("GlassID", "");
        mSettingTableMap.put("WebBuriedPoint", true);
        mSettingTableMap.put("OperatorCountry", "0");
        mSettingTableMap.put("OperatorCode", "0");
        mSettingTableMap.put("SimCountryIso", "NEBULA");
        mSettingTableMap.put("VersionCode", FileUtils.getAppVersionCode(mContext));
        mSettingTableMap.put("Domain", "http://api-test.example:31581");
        mSettingTableMap.put("VersionName", FileUtils.getAppVersionCode(mContext));
        mSettingTableMap.put("PhoneModel", android.os.Build.MODEL);
        mSettingTableMap.put("DomainDesc", "");
        mSettingTableMap.put("FrameRate", 30);
        mSettingTableMap.put("userId", "");
        mSettingTableMap.put("portrait", "");
        mSettingTableMap.put("email", "");
        mSettingTableMap.put("imCertificate", "");
        mSettingTableMap.put("imAppId", "");
        mSettingTableMap.put("soundAppId", "");
        mSettingTableMap.put("soundKey", "");
        mSettingTableMap.put("soundSecret", "");
        mSettingTableMap.put("x_NR_OS", "Android" + android.os.Build.VERSION.RELEASE);
        // A new random value is made for each helper instance. It only reaches the database on a
        // first create, or on an upgrade where the stored settings lack this key; otherwise the
        // stored value replaces it.
        mSettingTableMap.put("X_NR_DeviceID", UUID.randomUUID().toString());
        boolean isMainland = FlavorBuildUtil.isMainland();
        mSettingTableMap.put("isMainland", isMainland);
        mSettingTableMap.put("Tracking0DofStable", true);
        mSettingTableMap.put("isNrealX", false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: table create");
        db.execSQL(" CREATE TABLE IF NOT EXISTS settings " +
                "(_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT" +
                ");");
        // Ids are assigned from 0 upwards in map order. Every value is stored as text through
        // String.valueOf, so false becomes "false" and 600 becomes "600".
        int item_id = 0;
        Set<Entry<String, Object>> entries = mSettingTableMap.entrySet();
        for (Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            System.out.println("key:" + key + ", value:" + value);
            Log.e("_DatabaseHelper", "SettingTable: key:"+key+", value:"+value);
            db.execSQL(" INSERT INTO settings VALUES(?,?,?)", new Object[]{item_id++, key, String.valueOf(value)});
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY,name TEXT,package_name TEXT,icon TEXT,width INTEGER,height INTEGER,app_type INTEGER,distance REAL,is_recommend BLOB,multi_resolution BLOB,category TEXT,url TEXT);");
        // The unique index makes any insert with a package_name that is already present fail.
        db.execSQL("CREATE UNIQUE INDEX idx_package_name ON apps ( package_name ASC);");

        db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY,name TEXT,package_name TEXT,icon TEXT,width INTEGER,height INTEGER,app_type INTEGER,distance REAL,is_recommend BLOB,multi_resolution BLOB,category TEXT,url TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS category (_id INTEGER PRIMARY KEY,name TEXT,_order INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY,name TEXT,package_name TEXT,icon TEXT,width INTEGER,height INTEGER,app_type INTEGER,distance REAL,is_recommend BLOB,multi_resolution BLOB,category TEXT,url TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist (_id INTEGER PRIMARY KEY,package_name TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY,name TEXT,package_name TEXT,icon TEXT,width INTEGER,height INTEGER,app_type INTEGER,distance REAL,is_recommend BLOB,multi_resolution BLOB,category TEXT,url TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS securelist (_id INTEGER PRIMARY KEY,package_name TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY,name TEXT,package_name TEXT,icon TEXT,width INTEGER,height INTEGER,app_type INTEGER,distance REAL,is_recommend BLOB,multi_resolution BLOB,category TEXT,url TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "on db: " + db.getPath() + " upgrade from: " + oldVersion + " to: " + newVersion);
        // Must run before the DROP statements, because it reads the old settings table. Only the
        // settings are carried over to the rebuilt database.
        saveSettingDate(db);
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS apps");
        db.execSQL("DROP TABLE IF EXISTS category");
        db.execSQL("DROP TABLE IF EXISTS blacklist");
        db.execSQL("DROP TABLE IF EXISTS securelist");
        onCreate(db);
    }

    /**
     * Copies stored values into mSettingTableMap, then normalises Language and AutoSleepTime
     * before onCreate writes the map back. Stored keys that the map does not contain are only
     * logged, and they are lost after the rebuild.
     */
    private void saveSettingDate(SQLiteDatabase db) {
        // get all settings value.
        Cursor cursor = db.query("settings", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Columns 1 and 2 are name and value, matching the column order of the settings table
            // created in onCreate.
            String key = cursor.getString(1);
            String value = cursor.getString(2);
            if (mSettingTableMap.containsKey(key)) {
                if ("DbVersion".equals(key)) continue;//DbVersion must be current version
                mSettingTableMap.put(key, value);
            }
            Log.e("_DatabaseHelper", "saveSettingDate: key "+key +"  "+ value);
        }

        // outside mainland, a stored Chinese language setting is reset to English
        if (mSettingTableMap.containsKey("Language")) {
            Object value =  mSettingTableMap.get("Language");
            boolean isMainland = FlavorBuildUtil.isMainland();
            Log.d(TAG, "saveSettingDate: ,value=" + value + ", mainland= " + isMainland);
            // A null value is compared as the empty string, so only an exact "zh" is changed.
            if(!isMainland && TextUtils.equals(value == null ? "" : value.toString(), "zh")){
                Log.d(TAG, "saveSettingDate: change language to en ");
                mSettingTableMap.put("Language", "en");
            }
        }
        if (mSettingTableMap.containsKey("AutoSleepTime")) {
            // After a restore the value is a String. For example, "300" is kept as 300, while
            // "abc" or a null value falls back to 600. The result is stored back as an Integer.
            Object rawValue = mSettingTableMap.get("AutoSleepTime");
            String value = rawValue == null ? null : rawValue.toString();
            int defaultSleepTime = 10 * 60;
            if (value != null) {
                try {
                    defaultSleepTime = Integer.parseInt(value);
                }catch (Exception e){
                    defaultSleepTime = 10 * 60;
                }
            }
            // 0 and 60 fall back to the default sleep time
            if(defaultSleepTime == 0 || defaultSleepTime == 60 ){
                defaultSleepTime = 10  * 60;
            }
            Log.d(TAG, "saveSettingDate: ,AutoSleepTime value=" + value + ", defaultSleepTime= " + defaultSleepTime);
            mSettingTableMap.put("AutoSleepTime", defaultSleepTime);
        }

        cursor.close();
    }
}
