/*
 * Wraps one private SharedPreferences file with typed getters for toggles and device settings,
 * each with its own default when its key is missing. The constructor opens the file once and calls
 * readConfig, which caches the OTA, auto-launch and refresh-rate values in fields and normalizes
 * the stored refresh rate. isAutoOta, isAutoSpace and get3DMode call readConfig again, so they see
 * writes made since construction. The other getters read the preferences directly on each call.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DebugSetting {
    //toggle config
    private static final String SP_DEV_ENVIRONMENT = "flutter.AUTH0_WEB_ENVIRONMENT";
    private static final String SP_REFRESH_RATE = "flutter.REFRESH_RATE";
    private static final String SP_OTA_SWITCH = "flutter.OTA_SWITCH";
    private static final String SP_BRIGHTNESS = "flutter.BRIGHTNESS";
    private static final String SP_DUTY_CYCLE = "flutter.DUTY_CYCLE";
    private static final String SP_BRIGHT_DUTY_CYCLE_POWER = "flutter.BRIGHT_DUTY_CYCLE_POWER";
    private static final String SHARED_PREF_NAME = "FlutterSharedPreferences";
    public static final String USER_TOKEN = "flutter.USER_TOKEN";
    private static final String SP_START_OTHER_MR_APP = "flutter.START_OTHER_MR_APP";
    private static final String SP_LOCAL_LOG = "flutter.LOCAL_LOG"; // The log is saved locally
    private static final String SP_DISPLAY_PORT = "flutter.DISPLAY_PORT";
    private static final String SP_EXPERIENCE_PAGE = "flutter.HAS_SHOW_USER_EXPERIENCE_PAGE";
    private static final String SP_PUSH_MODE = "flutter.PUSH_MODE";
    private static final String SP_AUTO_LAUNCH_SPACE = "flutter.AUTO_LAUNCH_SPACE";
    private static final String SP_QVR_MODE = "flutter.TURN_ON_QVR";
    private static final String SP_RGB_MODE = "flutter.RGB_MODE";
    public static final String NIO_NREAL_SWITCH = "flutter.NIO_NREAL_SWITCH";
    public static final String NR_LOADER_SWITCH = "flutter.NR_LOADER_SWITCH";

    private boolean isAutoOta = true;
    private boolean isAutoSpace = true;
    /**
     * Once readConfig has run, this holds a mode code rather than a rate in hertz; the mapping is
     * in readConfig.
     */
    private long refreshRate = 3;
    private boolean isDebug = false;
    private Context context;
    private SharedPreferences sp;

    public DebugSetting(Context context) {
        this.context = context;
        sp = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        readConfig();
    }

    private void readConfig() {
        isAutoOta = sp.getBoolean(SP_OTA_SWITCH, true);
        // The default here is false, so the field's initial true is replaced as soon as the
        // constructor runs.
        isAutoSpace = sp.getBoolean(SP_AUTO_LAUNCH_SPACE, false);
        refreshRate = sp.getLong(SP_REFRESH_RATE, 3);
        // Stored hertz values are rewritten to mode codes and saved back: 60 becomes 3, 72 becomes
        // 4 and 120 becomes 2. Any other value, including a code already stored, is kept as it is,
        // so later calls write nothing.
        if (refreshRate == 60) {
            refreshRate = 3;
            sp.edit().putLong(SP_REFRESH_RATE, refreshRate).apply();
        } else if (refreshRate == 72) {
            refreshRate = 4;
            sp.edit().putLong(SP_REFRESH_RATE, refreshRate).apply();
        } else if (refreshRate == 120) {
            refreshRate = 2;
            sp.edit().putLong(SP_REFRESH_RATE, refreshRate).apply();
        }
        Log.e("_DebugSetting", "readConfig: isAutoOta=" + isAutoOta + ",isAutoSpace=" + isAutoSpace + ",refreshRate=" + refreshRate);
    }

    public boolean isAutoOta() {
        readConfig();
        return isAutoOta;
    }

    /**
     * Returns the field, which nothing in this class changes from its false initializer.
     */
    public boolean isDebug() {
        return isDebug;
    }

    public boolean isAutoSpace() {
        readConfig();
        return isAutoSpace;
    }

    public boolean qvrMode() {
        return sp.getBoolean(SP_QVR_MODE, false);
    }

    public boolean rgbMode() {
        return sp.getBoolean(SP_RGB_MODE, true);
    }

    public String startOtherMRApp() {
        return sp.getString(SP_START_OTHER_MR_APP, "");
    }

    public boolean openLocalLogFile() {
        return sp.getBoolean(SP_LOCAL_LOG, false);
    }

    public boolean pushSwitch() {
        return sp.getBoolean(SP_PUSH_MODE, false);
    }

    public int get3DMode() {
        readConfig();
        Log.d("_DebugSetting", "get3DMode: refreshRate=" + refreshRate);
        // Math.toIntExact throws ArithmeticException if the stored long lies outside int range; a
        // stored 72 yields 4 here.
        return Math.toIntExact(refreshRate);
    }

    public boolean getSpDisplayPort() {
        return sp.getBoolean(SP_DISPLAY_PORT, false);
    }

    public void setSpDisplayPort(boolean newDisplayPort) {
        sp.edit().putBoolean(SP_DISPLAY_PORT, newDisplayPort).apply();
    }

    public boolean getSpBrightDutyCyclePower() {
        return sp.getBoolean(SP_BRIGHT_DUTY_CYCLE_POWER, false);
    }

    public int getBrightness() {
        // The value is stored as a long and narrowed by the cast; an absent key gives 6 here and
        // 35 for the duty cycle below.
        return (int) sp.getLong(SP_BRIGHTNESS, 6);
    }

    public int getDutyCycle() {
        return (int) sp.getLong(SP_DUTY_CYCLE, 35);
    }

    public boolean getSpDevEnvironment() {
        return sp.getBoolean(SP_DEV_ENVIRONMENT, true);
    }

    public boolean getAllowPPAndTos() {
        return sp.getBoolean(SP_EXPERIENCE_PAGE, false);
    }

    public boolean isNioMode() {
        // Only a stored 1 counts; after saveNrealMode writes 0, this returns false.
        return sp.getLong(NIO_NREAL_SWITCH, 0) == 1;
    }

    public void saveNrealMode() {
        sp.edit().putLong(NIO_NREAL_SWITCH, 0).apply();
    }

    public boolean isLogin() {
        // A missing token and an empty token both count as logged out.
        return !TextUtils.isEmpty(sp.getString(USER_TOKEN, ""));
    }

    public boolean getNrLoaderSwitch() {
        return sp.getBoolean(NR_LOADER_SWITCH, true);
    }

    /**
     * 判断3D mode
     */
    public boolean is3DMode(int mode) {
        // Returns false only for -100, 1, 10 and 11; every other code, such as 3 from get3DMode,
        // counts as 3D.
        return !(mode == -100 || mode == 1 || mode == 10 || mode == 11);
    }
}
