/*
 * Scans every attached USB device and returns true as soon as one matches a hard-coded list of
 * vendor and product id pairs, or has vendor id 13080 with any product id. Each device's ids are
 * logged as they are checked, and an empty device list returns false.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NRUtility {
    static String TAG = "NRUtility";

    public static boolean isXRGlassesUSBConnected(Context context) {
        // The device map is keyed by device name; only its values are read here.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            final int vendorId = device.getVendorId();
            final int productId = device.getProductId();
            Log.i(TAG, "isXRGlassesUSBConnected: vid=" + vendorId + ", pid=" + productId);
            if ((vendorId == 1155 && productId == 22336) ||
                    (vendorId == 1449 && productId == 1664) ||
                    (vendorId == 3034 && productId == 19319) ||
                    (vendorId == 2071 && productId == 2313) ||
                    (vendorId == 1158 && productId == 22332)) {
                return true;
            } else if (vendorId == 13080) {
                return true;
            } else if (vendorId == 21315 && productId == 512) {
                return true;
            }
        }

        return false;
    }

}
