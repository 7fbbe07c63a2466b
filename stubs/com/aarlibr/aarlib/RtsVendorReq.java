// Stand-in for the audio chip's vendor firmware tool (a device library, not served): a chip whose firmware version is unknown, which takes any non-empty image.
package com.aarlibr.aarlib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

public class RtsVendorReq {

    /** The chip's firmware version: unknown (""), as no chip answers here. */
    public static String RsAudio_GetDevFwVer(UsbDeviceConnection connection) {
        return "";
    }

    /**
     * Downloads the firmware image to the chip: 0 when taken, -1 without a connection, an
     * interface, a device or an image.
     */
    public static int RsAudio_FwDl(UsbDeviceConnection connection, UsbInterface usbInterface, UsbDevice device,
                                   byte[] firmware, Handler progressHandler, Object extra) {
        if (connection == null || usbInterface == null || device == null || firmware == null || firmware.length == 0) {
            return -1;
        }
        return 0;
    }
}
