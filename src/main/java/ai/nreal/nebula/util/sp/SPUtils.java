package ai.nreal.nebula.util.sp;

import ai.nreal.nebula.NebulaApplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value settings, in one SharedPreferences file of the application. Usable once
 * NebulaApplication.onCreate has set its instance.
 */
public class SPUtils {
    private static final String SP_NAME = "nebula_sp";
    private static volatile SPUtils instance;
    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        if (instance == null) {
            synchronized (SPUtils.class) {
                if (instance == null) {
                    instance = new SPUtils(NebulaApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /** "" when the key has no value. */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
