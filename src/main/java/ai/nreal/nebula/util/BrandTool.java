/*
 * Reports a coarse phone brand by substring matching on the lowercased brand, model and
 * manufacturer, and derives a hex identifier from the Android ID. The brand checks run in a fixed
 * order, so the first listed name found anywhere in the combined text wins, and OnePlus is
 * reported as oppo.
 */
package ai.nreal.nebula.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class BrandTool {

    /**
     * 获取手机品牌
     */
    public static String getPhoneBrand() {

        String brand;
        String BRAND = "sony";
        String OPPO = "oppo";
        String ONEPLUS = "oneplus";
        String LGE = "lge";
        String SAMSUNG = "samsung";
        String ZTE = "zte";

        String UNKNOW = "unknown";
        String phoneModel = Build.BRAND + " " + Build.MODEL + " " + Build.MANUFACTURER;
        phoneModel = phoneModel.toLowerCase();
        if (!TextUtils.isEmpty(phoneModel)) {
            if (phoneModel.contains(BRAND)) {
                brand = BRAND ;
            } else if (phoneModel.contains(OPPO)) {
                brand = OPPO ;
            } else if (phoneModel.contains(ONEPLUS)) {
                brand = OPPO ;// 一加手机按 oppo 处理
            } else if (phoneModel.contains(LGE)) {
                brand = LGE ;
            } else if (phoneModel.contains(SAMSUNG)) {
                brand = SAMSUNG ;
            } else if (phoneModel.contains(ZTE)) {
                brand = ZTE ;
            } else {
                brand = UNKNOW;
            }
        } else {
            brand = UNKNOW;
        }
        return brand;
    }

    // 获取设备的 UUID
    public static String getDeviceUUID(Context context) {
        String androidID = getAndroidID(context);
        // Both halves come from the same 32-bit hash: the high half is that hash sign-extended,
        // and the low half is the hash shifted into the top 32 bits. Android IDs with equal
        // hashCode therefore give the same result.
        UUID uuid = new UUID(androidID.hashCode(), ((long) androidID.hashCode() << 32));
        String uuidHex = uuid.toString();
        // Removing the dashes leaves 32 lowercase hex characters.
        uuidHex = uuidHex.replace("-", "");
        return uuidHex;
    }

    // 获取设备的 AndroidID
    private static String getAndroidID(Context context) {
        String androidID;
        Context app = context.getApplicationContext();
        androidID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A missing ID becomes an empty string, so hashCode in getDeviceUUID is not called on
        // null.
        if (androidID == null) {
            return "";
        }

        return androidID;
    }

}
