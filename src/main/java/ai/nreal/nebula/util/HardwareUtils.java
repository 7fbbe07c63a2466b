/*
 * Reads the battery's remaining charge, as a whole percentage, through the BatteryManager system
 * service.
 */
package ai.nreal.nebula.util;

import android.content.Context;
import android.os.BatteryManager;

public class HardwareUtils {
    /**
     * 获取电池容量
     *
     * @param context context
     * @return int
     */
    public static int getBatteryCapacity(Context context) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

}
