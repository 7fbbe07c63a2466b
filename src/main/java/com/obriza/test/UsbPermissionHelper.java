/*
 * Finds an attached USB device whose vendor and product IDs match one of two fixed pairs, and
 * makes sure the app holds permission for it before calling a connect callback. startPolling scans
 * UsbManager's device list. It then either calls back at once when permission is already held, or
 * goes through requestPermission, which stores one pending OnGrantedResult and fires a broadcast
 * PendingIntent. UsbPermissionReceiver gets that broadcast and calls notifyOnGrantedResult on the
 * shared singleton, which runs and drops the stored callbacks. init must run before the scanning
 * and request methods, since they use the context and UsbManager it sets.
 */
package com.obriza.test;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbPermissionHelper {
    private static final String TAG = UsbPermissionHelper.class.getSimpleName();
    public static final String BASE_ACTION = "ai.nreal.vid.pid.";
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile UsbPermissionHelper sInstance;
    private Context mContext;
    /**
     * Pending callbacks keyed by device; requestPermission clears the map before each put, so at
     * most one entry is held at a time.
     */
    private Map<UsbDevice, OnGrantedResult> mGrantedResultMap = new HashMap<>(8);
    private UsbManager mUsbManager;

    public interface OnUsbConnect {
        public void onConnect();
    }

    private UsbPermissionHelper() {
    }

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

    public void init(Context context) {
        this.mContext = context;
        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void startPolling(final OnUsbConnect onConnect) {
        UsbDevice usbDevice;
        // Only the context is checked here; both it and the UsbManager are set together in init.
        if (this.mContext == null) {
            Log.e(TAG, "startPolling: context = null");
            return;
        }
        HashMap<String, UsbDevice> hashMap = this.mUsbManager.getDeviceList();
        Log.d(TAG, "device size = " + hashMap.size() + " thread= " + Thread.currentThread().getName());
        if (hashMap.size() == 0) {
            Log.d(TAG, "device size = 0");
            return;
        }
        Iterator<UsbDevice> it = hashMap.values().iterator();
        UsbDevice usbDevice1 = null;
        String str = "";
        // Stops at the first device getTypeString recognizes. When the list runs out instead, str
        // stays empty and usbDevice is the last device scanned, so the empty-str branch below
        // rejects it.
        while (true) {
            if (!it.hasNext()) {
                usbDevice = usbDevice1;
                break;
            }
            usbDevice1 = it.next();
            str = getTypeString(usbDevice1);
            if (!TextUtils.isEmpty(str)) {
                usbDevice = usbDevice1;
                break;
            }
        }
        if (usbDevice == null) {
            Log.d(TAG, "device is null.");
            return;
        } else if (TextUtils.isEmpty(str)) {
            Log.d(TAG, "device not air.");
            return;
        } else {
            // Already permitted: connect at once without the broadcast round trip.
            boolean hasPermission = this.mUsbManager.hasPermission(usbDevice);
            Log.d(TAG, "to request  permission ,hasPermission= " + hasPermission);
            if (hasPermission) {
                if (onConnect != null) {
                    onConnect.onConnect();
                }
                Log.d(TAG, "Glasses air success  to connect");
                return;
            }
            // The request is made only when permission is not yet held, so onConnect runs once
            // from the callback.
            requestPermission(usbDevice, new OnGrantedResult() {
                @Override
                public void onResult(boolean granted, UsbDevice usbDevice) {
                    Log.d(UsbPermissionHelper.TAG, "granted=" + granted);
                    if (usbDevice == null) {
                        Log.d(UsbPermissionHelper.TAG, "usbDevice=null");
                        return;
                    }
                    if (granted) {
                        if (onConnect != null) {
                            onConnect.onConnect();
                        }
                    }
                }
            });
        }
    }

    private String getTypeString(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        // Only these two fixed vendor/product pairs are recognized; any other pair yields an empty
        // string, which startPolling treats as no match.
        if (vendorId == 13080 && productId == 1059) {
            Log.d(TAG, "found air boot device");
            return "boot";
        } else if (vendorId == 13080 && productId == 1060) {
            Log.d(TAG, "found air app device");
            return "app";
        } else {
            return "";
        }
    }

    /**
     * Linear scan for the first device with both IDs equal; with no match, the null device makes
     * the other overload return false.
     */
    public boolean hasPermission(int vendorId, int productId) {
        UsbDevice usbDevice;
        HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList();
        Iterator<UsbDevice> it = deviceList.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                usbDevice = null;
                break;
            }
            usbDevice = it.next();
            if (usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId) {
                break;
            }
        }
        return hasPermission(usbDevice);
    }

    public boolean hasPermission(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        boolean hasPermission = this.mUsbManager.hasPermission(usbDevice);
        Log.d(TAG, "hasPermission=" + hasPermission);
        return hasPermission;
    }

    /**
     * Same scan as hasPermission; with no match the null device is passed on, so the callback
     * fires at once with false.
     */
    public void requestPermission(int vendorId, int productId, OnGrantedResult onGrantedResult) {
        UsbDevice usbDevice;
        HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList();
        Iterator<UsbDevice> it = deviceList.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                usbDevice = null;
                break;
            }
            usbDevice = it.next();
            if (usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId) {
                break;
            }
        }
        requestPermission(usbDevice, onGrantedResult);
    }

    public void requestPermission(UsbDevice usbDevice, OnGrantedResult onGrantedResult) {
        // Clearing first drops any earlier pending callback, so a later grant broadcast reaches
        // only the newest request's callback.
        removeAll();
        if (usbDevice == null) {
            Log.d(TAG, "requestPermission= usbDevice == null");
            onGrantedResult.onResult(false, null);
            return;
        }
        this.mGrantedResultMap.put(usbDevice, onGrantedResult);
        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        Log.d(TAG, "requestPermission= usbDevice vendorId=" + vendorId + "productId=" + productId);
        // For vendor 13080 and product 1060 the action is ai.nreal.vid.pid.13080.1060; it only
        // labels the broadcast, because the explicit receiver class chooses the target.
        String action = BASE_ACTION + vendorId + "." + productId;
        Log.d(TAG, "requestPermission= intentAction =" + action);
        // The system sends its answer through this PendingIntent to UsbPermissionReceiver, which
        // then calls notifyOnGrantedResult.
        this.mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this.mContext, 0, new Intent().setAction(action).setClass(this.mContext, UsbPermissionReceiver.class), 0));
    }

    public interface OnGrantedResult {
        void onResult(boolean granted, UsbDevice usbDevice);
    }

    private void removeOnGrantedResult(UsbDevice usbDevice) {
        this.mGrantedResultMap.remove(usbDevice);
    }

    public void removeAll() {
        this.mGrantedResultMap.clear();
    }

    /**
     * Every pending callback gets the same result and device, whichever device it was stored
     * under; the entry keyed by the broadcast's device is then removed.
     */
    public void notifyOnGrantedResult(boolean granted, UsbDevice usbDevice) {
        Log.d(TAG, "" + this.mGrantedResultMap.size());
        for (OnGrantedResult onGrantedResult : this.mGrantedResultMap.values()) {
            onGrantedResult.onResult(granted, usbDevice);
            removeOnGrantedResult(usbDevice);
        }
    }
}
