/*
 * Process-wide singleton that checks and requests Android USB permission for glasses devices and
 * routes the answer back to a single caller. Lookups find a device either by a fixed vendor id or
 * by an exact vendor and product pair, and the UsbDevice overloads then do the actual check or
 * request. A request stores the caller's callback, builds a broadcast PendingIntent aimed at
 * UsbPermissionReceiver with an action that carries the ids, and asks UsbManager.
 * notifyOnGrantedResult then delivers the outcome to the stored callback.
 */
package com.beltetec.nebula.controlmanager.control.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.receiver.UsbPermissionReceiver;

import java.util.HashMap;
import java.util.Map;

public class UsbPermissionHelper {
    /**
     * Prefix of the broadcast action, to which the ids are appended; for example, vid 13080 and
     * pid 2313 give this prefix followed by 13080.2313.
     */
    private static final String BASE_ACTION = "ai.nreal.vid.pid.";
    private final UsbManager mUsbManager;
    private final Context mContext;
    /**
     * Callbacks waiting for a permission answer, keyed by device; requestPermission clears the map
     * before adding, so it holds at most one entry.
     */
    private final Map<UsbDevice, OnGrantedResult> mGrantedResultMap = new HashMap<>(8);

    private static volatile UsbPermissionHelper sInstance;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static UsbPermissionHelper getInstance() {
        if (sInstance == null) {
            synchronized (UsbPermissionHelper.class) {
                if (sInstance == null) {
                    sInstance = new UsbPermissionHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * The USB manager is fetched here from GlassesInitSetting's context, so that context must be
     * set by the first getInstance call.
     */
    private UsbPermissionHelper() {
        mContext = GlassesInitSetting.getInstance().getContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }


    public boolean hasPermission() {
        LogControl.d();
        // Glasses type codes of 1 or lower are not treated as the air series and get false without
        // a scan.
        if (GlassesInitSetting.getInstance().checkGlassesType() <= 1) {
            LogControl.d("hasPermission: current glass not air series.");
            return false;
        }
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        UsbDevice airDevice = null;
        // Takes the first device with vendor 13080; if there is none, null is passed on and the
        // UsbDevice overload returns false.
        for (UsbDevice device : deviceList.values()) {
            int productId = device.getProductId();
            int vendorId = device.getVendorId();
            if (vendorId == 13080) {
                airDevice = device;
                break;
            }
        }
        return hasPermission(airDevice);
    }

    /**
     * Same scan, but both ids must match exactly; no match gives false.
     */
    public boolean hasPermission(int vid, int pid) {
        LogControl.d("vid:" + vid + "pid:" + pid);
        UsbDevice airDevice = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            int productId = device.getProductId();
            int vendorId = device.getVendorId();
            if (productId == pid && vendorId == vid) {
                airDevice = device;
                break;
            }
        }
        return hasPermission(airDevice);
    }

    public boolean hasPermission(UsbDevice usbDevice) {
        LogControl.d();
        if (usbDevice == null) {
            return false;
        }
        boolean hasPermission = mUsbManager.hasPermission(usbDevice);
        LogControl.d("hasPermission=" + hasPermission);
        return hasPermission;
    }

    public void requestPermission(OnGrantedResult grantedResult) {
        LogControl.d();
        // Unlike the hasPermission variants, this failure is reported through the callback, at
        // once and with a null device.
        if (GlassesInitSetting.getInstance().checkGlassesType() <= 1) {
            LogControl.d("requestPermission: current glass not air series.");
            grantedResult.onResult(false, null);
            return;
        }
        UsbDevice airDevice = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            int productId = device.getProductId();
            int vendorId = device.getVendorId();
            if (vendorId == 13080) {
                airDevice = device;
                break;
            }

        }
        requestPermission(airDevice, grantedResult);
    }

    public void requestPermission(int vid, int pid, OnGrantedResult grantedResult) {
        LogControl.d("vid=" + vid + "pid=" + pid);
        UsbDevice airDevice = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            int productId = device.getProductId();
            int vendorId = device.getVendorId();
            if (productId == pid && vendorId == vid) {
                airDevice = device;
                break;
            }
        }
        requestPermission(airDevice, grantedResult);
    }

    public void requestPermission(UsbDevice usbDevice, OnGrantedResult grantedResult) {
        // Pending callbacks are dropped first, so an earlier request that is still unanswered
        // never hears its result and only the latest caller is notified.
        removeAll();
        //设备没有
        if (usbDevice == null) {
            LogControl.d("requestPermission= usbDevice == null");
            grantedResult.onResult(false, null);
            return;
        }
        mGrantedResultMap.put(usbDevice, grantedResult);

        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        LogControl.d("requestPermission= usbDevice ", "vendorId=", vendorId, "productId=" + productId);

        int flags = 0;
        // From Android 12 on, a PendingIntent must declare its mutability; it is made mutable so
        // the system can add the permission result and device extras to the broadcast. Below that
        // level, the flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        String intentAction = BASE_ACTION + vendorId + "." + productId;
        LogControl.d("requestPermission= intentAction =", intentAction);
        // Request code 0 is shared, so it is the action, which carries vid and pid, that keeps the
        // PendingIntents for different devices apart.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent().setAction(intentAction).setClass(mContext, UsbPermissionReceiver.class), flags);
        //请求结果通过广播返回给UsbPermissionReceiver
        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
    }

    private void removeOnGrantedResult(UsbDevice usbDevice) {
        mGrantedResultMap.remove(usbDevice);
    }

    public void removeAll() {
        mGrantedResultMap.clear();
    }

    /**
     * Passes the result to every stored callback, then removes the entry keyed by the reported
     * device; since the map holds at most one entry, only the most recent requester hears it.
     */
    public void notifyOnGrantedResult(boolean granted, UsbDevice usbDevice) {
        LogControl.d("usb permission granted=" + granted, "map size=" + mGrantedResultMap.size());
        for (OnGrantedResult grantedResult : mGrantedResultMap.values()) {
            grantedResult.onResult(granted, usbDevice);
            removeOnGrantedResult(usbDevice);
        }
    }

    /**
     * The device is null when no matching device was found, or when the helper turned the request
     * down because of the glasses type.
     */
    public interface OnGrantedResult {

        /**
         * 获取权限，回调的方法
         *
         * @param granted 是否获取权限成功
         * @param usbDevice UsbDevice
         */
        void onResult(boolean granted, UsbDevice usbDevice);
    }


}
