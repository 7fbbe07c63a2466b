/*
 * Collects the glasses' separate USB functions, classified by vendor and product id, and reports a
 * connect once enough of them are present with permission. Each startPolling pass cancels any
 * queued pass and rebuilds the type-to-device map from the current device list. It requests
 * permission for the first recognised device that lacks it and ends the pass, and the base class
 * reruns startPolling after a grant. When every recognised device has permission, the pass
 * connects with four or more types, or with exactly three when RGB is absent; otherwise it queues
 * another pass after one second through mPollRunnable.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.hardware.usb.UsbDevice;

import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.logcontrol.LogControl;

import java.util.HashMap;
import java.util.Map;

/**
 * EllaGlasses
 */
class EllaGlasses extends AbstractGlasses {



    /**
     * 按类型保存的device
     */
    private final Map<Integer, UsbDevice> mUsbDeviceMap = new HashMap<>();

    /**
     * The next polling pass, run on the glasses thread without blocking the caller.
     */
    private final Runnable mPollRunnable = this::startPolling;


    /**
     * audio type
     */
    private static final int TYPE_CONNECTION_AUDIO = 0;
    /**
     * RGB type
     */
    private static final int TYPE_CONNECTION_RGB = 1;
    /**
     * OV camera type
     */
    private static final int TYPE_CONNECTION_OV = 2;
    /**
     * HID type
     */
    private static final int TYPE_CONNECTION_HID = 3;
    /**
     * TTY type
     */
    private static final int TYPE_CONNECTION_TTY = 4;
    /**
     * IMU type
     */
    private static final int TYPE_CONNECTION_IMU = 5;
    /**
     * glasses config type
     */
    private static final int TYPE_CONNECTION_GLASSES_CONFIG = 6;

    public EllaGlasses(IPermissionResult iPermissionResult) {
        super(iPermissionResult);
    }


    /**
     * 定时轮询是否有device
     */
    @Override
    public void startPolling() {
        // Drops any queued pass so that a rerun after a permission grant and the one-second timer
        // do not both stay pending.
        GlassesThreadHelper.get().removeThreadRunnable(mPollRunnable);
        // Rebuilt from scratch each pass, so devices that were unplugged drop out of the counts.
        mUsbDeviceMap.clear();
        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogControl.d("device size = " + deviceList.size() + " thread= " + Thread.currentThread().getName());
        // An empty list ends polling with a failed connect, and no further pass is queued.
        if (deviceList.size() == 0) {
            if (mIPermissionResult != null) {
                mIPermissionResult.onConnect(false);
            }
            LogControl.d("device size = 0");
            return;
        }
        for (final UsbDevice device : deviceList.values()) {
            int type = getType(device);
            // Only the first device of each type is kept. Unknown devices are skipped and
            // do not count toward the size checks below.
            if (type == -1) {
                continue;
            }
            if (!mUsbDeviceMap.containsKey(type)) {
                mUsbDeviceMap.put(type, device);
            }
            // Permission is checked for every recognised device, including a second device of a
            // type already stored; the first one without permission triggers a request and ends
            // the pass.
            if (!mUsbManager.hasPermission(device)) {
                requestPermission(device);
                return;
            } else {
                LogControl.d(" current " + getTypeString(type) + " Permission true");
            }

        }
        // Worked case: audio, OV and HID give three types without RGB, so the glasses connect;
        // audio, RGB and OV also give three, but they include RGB, so the pass falls through and
        // polls again.
        if (mUsbDeviceMap.size() == 3 && !mUsbDeviceMap.containsKey(TYPE_CONNECTION_RGB)) {
            LogControl.d(" devices  permission skip rgb to connect.");
            mIPermissionResult.onConnect(true);
            return;
        }
        // Fewer than four types means rescan after one second, scheduled on the glasses thread
        // so the calling thread is not blocked.
        if (mUsbDeviceMap.size() < 4) {
            LogControl.d(" usb  granted size  " + mUsbDeviceMap.size() + " ,need to pollingDevices");
            GlassesThreadHelper.postDelayThread(mPollRunnable, 1000);
        } else {
            LogControl.d(" devices  permission all success ，to connect.");
            mIPermissionResult.onConnect(true);
        }
    }

    /**
     * 根据vendorId、productId区分device 类型
     *
     * @param device UsbDevice
     * @return 返回类型
     */
    protected int getType(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        // OV needs vendor 1449 with product 1664 or 62848, and audio matches vendor 3034 alone.
        // RGB takes vendor 2071 with product 2313, or vendor 13080 with product 2313 or 2320; HID
        // and TTY each need one exact pair, and no id maps to the IMU or glasses-config types.
        if (vendorId == 1449
                && (productId == 1664
                || productId == 62848)) {
            LogControl.d("getType： found OV device");
            return TYPE_CONNECTION_OV;
        } else if (vendorId == 3034) {
            LogControl.d("getType： found AUDIO device");
            return TYPE_CONNECTION_AUDIO;
        } else if ((vendorId == 2071 && productId == 2313) ||
                vendorId == 13080 && (productId == 2313
                        || productId == 2320)) {
            LogControl.d("getType： found RGB device");
            return TYPE_CONNECTION_RGB;
        } else if (vendorId == 1158 && productId == 22332) {
            LogControl.d("getType： found LIGHT HID device");
            return TYPE_CONNECTION_HID;
        } else if (vendorId == 1155 && productId == 22336) {
            LogControl.d("getType： found LIGHT TTY device");
            return TYPE_CONNECTION_TTY;
        } else {
            LogControl.d("getType： not found  device return -1");
            return -1;
        }
    }

    /**
     * Label used only in logs; any type code without a case here, including -1, gives null.
     */
    protected String getTypeString(int type) {
        if (type == TYPE_CONNECTION_OV) {
            return "Ella-ov";
        } else if (type == TYPE_CONNECTION_AUDIO) {
            return "Ella-audio";
        } else if (type == TYPE_CONNECTION_RGB) {
            return "Ella-rgb";
        } else if (type == TYPE_CONNECTION_HID) {
            return "Ella-hid";
        } else if (type == TYPE_CONNECTION_TTY) {
            return "Ella-tty";
        }
        return null;
    }


}
