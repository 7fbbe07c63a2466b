// Stand-in for usb-serial-for-android (not served here): finds the attached USB devices that have a serial (bulk in and out) interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Every device with both a bulk IN and a bulk OUT endpoint is taken as CDC ACM here,
            // while the library matches vendor and product IDs to choose among its several driver
            // types.
            if (hasBulkEndpoints(device)) {
                drivers.add(new CdcAcmSerialDriver(device));
            }
        }
        return drivers;
    }

    private static boolean hasBulkEndpoints(UsbDevice device) {
        boolean in = false;
        boolean out = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                if (usbInterface.getEndpoint(e).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (usbInterface.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) {
                    in = true;
                } else {
                    out = true;
                }
            }
        }
        return in && out;
    }
}
