package com.beltetec.glassesdisplayplugevent.helper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.display.DisplayModel;
import com.beltetec.logcontrol.LogControl;

/**
 * Tells the attached glasses from their USB devices (and, for the USB vendor of the air series,
 * from their display): -1 none, 1 Ella, 2 Air, 3 P55-E, 4 P55-F, 5 Flora (the types of
 * NRDisplayModel).
 */
public class GlassesTypeUtil {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_ELLA = 1;
    public static final int TYPE_AIR = 2;
    public static final int TYPE_FLORA = 5;

    /**
     * USB vendor id of the air series; its product id alone does not name the model.
     */
    public static final int XREAL_VENDOR_ID = 13080;

    public static int checkGlassesType() {
        Context context = GlassesInitSetting.getInstance().getContext();
        if (context == null) {
            LogControl.e("no context, GlassesInitSetting not initialised.");
            return TYPE_NONE;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean xrealDevice = false;
        boolean floraDevice = false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            if (isEllaDevice(vendorId, productId)) {
                return TYPE_ELLA;
            }
            if (vendorId == 21315 && productId == 512) {
                floraDevice = true;
            } else if (vendorId == XREAL_VENDOR_ID) {
                xrealDevice = true;
            }
        }
        if (floraDevice) {
            return TYPE_FLORA;
        }
        if (!xrealDevice) {
            return TYPE_NONE;
        }
        // The display names the model; a glasses display that none of the known models gives is
        // other glasses, and no readable product info keeps the air default.
        int displayType = glassesDisplayType(context);
        if (displayType > 0) {
            return displayType;
        }
        return displayType == TYPE_NONE ? TYPE_NONE : TYPE_AIR;
    }

    /**
     * True when glasses of the air series' vendor are attached that are none of the known models.
     */
    public static boolean isOtherXREALGlasses() {
        Context context = GlassesInitSetting.getInstance().getContext();
        if (context == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == XREAL_VENDOR_ID) {
                return checkGlassesType() == TYPE_NONE;
            }
        }
        return false;
    }

    /**
     * A USB device that belongs to some glasses.
     */
    public static boolean isGlassesDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        return isEllaDevice(vendorId, productId) || vendorId == XREAL_VENDOR_ID
                || (vendorId == 21315 && productId == 512);
    }

    private static boolean isEllaDevice(int vendorId, int productId) {
        return (vendorId == 1155 && productId == 22336)
                || (vendorId == 1449 && (productId == 1664 || productId == 62848))
                || vendorId == 3034
                || (vendorId == 2071 && productId == 2313)
                || (vendorId == 1158 && productId == 22332);
    }

    /**
     * The type of the first HDMI display: -1 for one that is not glasses, 0 when there is none or
     * its product info cannot be read.
     */
    private static int glassesDisplayType(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            DisplayModel model = new DisplayModel(display);
            if (model.isHdmi()) {
                return model.getNrealDisplay();
            }
        }
        return 0;
    }
}
