/*
 * Classifies an Android Display as one of a fixed set of glasses models. isNrealDisplay first
 * gates on isHdmi. On a device whose Build.PRODUCT is "eva", isHdmi asks the display by reflection
 * whether a real display is connected; elsewhere it requires "HDMI" in the display name.
 * isNrealDisplay then reads the product name, product id and manufacturer PnP id from the
 * display's DeviceProductInfo, directly on API 31 and up or by reflection below that, and passes
 * them to _equalsPidVid. A result of -1 means not HDMI or no match, 0 means the product info was
 * missing or a lookup threw, and a positive value is a GlassesType code.
 */
package ai.nreal.activitylife;

import android.hardware.display.DeviceProductInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NRDisplayModel {
    static String TAG = "NRDisplayModel";

    /**
     * Integer codes 1 to 5 that isNrealDisplay returns for a recognised model.
     */
    static class GlassesType {
        static int ELLA_GLASSES = 1;
        static int AIR_GLASSES = 2;
        static int P55_E_GLASSES = 3;
        static int P55_F_GLASSES = 4;
        static int FLORA_GLASSES = 5;
    }

    private static final String sDisplayVid = "MRG";
    private static final String sDisplayVidOldLight = "NRL";
    private static final String sDisplayPidOldLight = "12594";
    /**
     * Maps a product id string to a GlassesType code; it is filled once in the static block below
     * and only read afterwards.
     */
    private static final Map<String, Integer> sDisplayPidMap = new HashMap<>();

    static {
        sDisplayPidMap.put("12593", GlassesType.ELLA_GLASSES);
        sDisplayPidMap.put("12594", GlassesType.AIR_GLASSES);
        sDisplayPidMap.put("12596", GlassesType.P55_F_GLASSES);
        sDisplayPidMap.put("12597", GlassesType.P55_E_GLASSES);
        sDisplayPidMap.put("12598", GlassesType.FLORA_GLASSES);
    }

    public static boolean isHdmi(Display display) {
        if (display == null) {
            return false;
        } else if (Build.PRODUCT.equals("eva")) {
            Class clazz = display.getClass();

            try {
                // The method is looked up by name at runtime, so a display class without it throws
                // NoSuchMethodException, which the catch turns into false.
                Method getDeviceProductInfoMethod = clazz.getMethod("isRealDisplayConnected");
                getDeviceProductInfoMethod.setAccessible(true);
                Object ret = getDeviceProductInfoMethod.invoke(display);
                // A null reflective result is treated as not connected rather than being unboxed,
                // which would throw.
                if (ret == null) {
                    return false;
                } else {
                    return (boolean) ret;
                }
            } catch (Exception e) {
                Log.w(TAG, "isHdmi exception: " + e.toString());
                return false;
            }
        } else {
            // On other products the check is only a substring match on the display name, so a name
            // without "HDMI" returns false.
            if (!display.getName().contains("HDMI")) {
                return false;
            }
        }
        return true;
    }

    public static int isNrealDisplay(Display display) {
        if (!isHdmi(display)) {
            return -1;
        }

        try {
            // VERSION_CODES.S is API 31. If DeviceProductInfo is null here, getName throws, and
            // the catch below turns that into a result of 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                DeviceProductInfo deviceProductInfo = display.getDeviceProductInfo();
                String deviceName = deviceProductInfo.getName();

                String productId = deviceProductInfo.getProductId();
                String vid = deviceProductInfo.getManufacturerPnpId();
                return _equalsPidVid(deviceName, productId, vid);
            } else {
                // Older platforms expose getDeviceProductInfo only through reflection
                Class clazz = display.getClass();
                Method getDeviceProductInfoMethod = clazz.getMethod("getDeviceProductInfo");
                getDeviceProductInfoMethod.setAccessible(true);
                Object info = getDeviceProductInfoMethod.invoke(display);
                if (info == null) {
                    Log.i(TAG, "isNrealDisplay: deviceProductInfo=null");
                    return 0;
                } else {
                    Class infoClazz = info.getClass();
                    Method getProductIdMethod = infoClazz.getMethod("getProductId");
                    String productId = (String) getProductIdMethod.invoke(info);

                    Method getVidMethod = infoClazz.getMethod("getManufacturerPnpId");
                    String vid = (String) getVidMethod.invoke(info);

                    Method getName = infoClazz.getMethod("getName");
                    String deviceName = (String) getName.invoke(info);

                    return _equalsPidVid(deviceName, productId, vid);
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "isNrealDisplay exception: " + e.toString());
        }

        return 0;
    }
    /**
     * Returns 1 for the pair sDisplayVidOldLight plus product id "12594" without consulting the
     * map. A vid of "MRG" with a mapped product id returns that id's GlassesType, for example
     * "12597" gives 3. Anything else, including null ids, returns -1, because equals and
     * containsKey both yield false on null.
     */
    private static int _equalsPidVid(String name, String productId, String vid)
    {
        Log.i(TAG, "_equalsPidVid: name=" + name + " ,productId="+productId + " , manufacturerPnpId="+vid);
        if(sDisplayVidOldLight.equals(vid) && sDisplayPidOldLight.equals(productId)) {
            return 1;
        }
        else if(sDisplayVid.equals(vid)) {
            if(sDisplayPidMap.containsKey(productId))
            {
                Integer type = sDisplayPidMap.get(productId);
                if(type == null)
                    return -1;
                return type;
            }
        }
        return -1;
    }
}
