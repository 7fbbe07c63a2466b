/*
 * Finds the first attached USB device that matches one of two id rules and, once USB permission is
 * held for it, reports it to the listener as connected. startPolling reads the device list,
 * reports a failed connect when the list is empty, and picks a match through getTypeString. With
 * permission, it sends the type string and a successful connect. Otherwise it asks the base class
 * to request permission, and a grant there posts startPolling again.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.beltetec.logcontrol.LogControl;

import java.util.HashMap;

/**
 * AirGlasses
 */
class AirGlasses extends AbstractGlasses {

    public AirGlasses(IPermissionResult iPermissionResult) {
        super(iPermissionResult);
    }

    /**
     * 查找air device并检查权限
     */
    @Override
    public void startPolling() {
        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogControl.d("device size = " + deviceList.size() + " thread= " + Thread.currentThread().getName());
        // An empty list reports a failed connect, but a list holding only non-matching devices
        // returns without telling the listener anything.
        if (deviceList.size() == 0) {
            if (mIPermissionResult != null) {
                mIPermissionResult.onConnect(false);
            }
            LogControl.d("device size = 0");
            return;
        }
        UsbDevice usbDevice = null;
        String typeString = "";
        // Stops at the first device that has a type string; if nothing matches, usbDevice is left
        // as the last device scanned and typeString stays empty, so the check below returns.
        for (final UsbDevice device : deviceList.values()) {
            usbDevice = device;
            typeString = getTypeString(usbDevice);
            if (!TextUtils.isEmpty(typeString)) {
                break;
            }
        }
        LogControl.d(usbDevice);
        if (usbDevice == null) {
            LogControl.d("device is null.");
            return;
        }
        if (TextUtils.isEmpty(typeString)) {
            LogControl.d("device not air.");
            return;
        }
        boolean hasPermission = mUsbManager.hasPermission(usbDevice);
        LogControl.d("to request  permission ,hasPermission= ", hasPermission);
        if (hasPermission) {
            mIPermissionResult.onUSBPermission(typeString,true);
            LogControl.d("Glasses air success  to connect");
            mIPermissionResult.onConnect(true);
        } else {
            requestPermission(usbDevice);
        }
    }


    /**
     * 根据vid、pid查看device 类型
     *
     * @param usbDevice device
     * @return 类型
     */
    private String getTypeString(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        // Vendor 13080 matches whatever the product id, while the second rule needs both ids to
        // match.
        if (13080 == vendorId) {
            LogControl.d("found air device");
            return "air glasses";
        }
        if (512 == productId && 21315 == vendorId) {
            return "flora error vid-pid";
        }
        return "";
    }


}
