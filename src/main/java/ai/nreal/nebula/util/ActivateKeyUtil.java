/*
 * Maps a device to an activation key name by checking its product type first and its device type
 * second, and returns null when neither matches.
 */
package ai.nreal.nebula.util;

public class ActivateKeyUtil {
    public static String getActivateKey(int deviceType, long productType) {
        // 优先按 productType 区分机型，其次按 deviceType
        if (productType == 100L) {
            return "adapter_100";
        }
        if (productType == 200L) {
            return "streaming_box_200";
        }

        if (deviceType == 1) {
            return "air_activation";
        } else if (deviceType == 2) {
            return "light_activation";
        }
        return null;
    }
}
