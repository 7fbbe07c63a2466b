/*
 * Receives the USB permission result broadcast set up by UsbPermissionHelper.requestPermission and
 * hands the grant flag and device to the helper singleton's pending callbacks.
 */
package com.obriza.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class UsbPermissionReceiver extends BroadcastReceiver {
    private static final String TAG = UsbPermissionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive action = " + intent.getAction());
        // A missing permission extra counts as denied; a missing device arrives as null and is
        // passed on unchanged.
        boolean granted = intent.getBooleanExtra("permission", false);
        UsbDevice usbDevice = intent.getParcelableExtra("device");
        UsbPermissionHelper.getInstance().notifyOnGrantedResult(granted, usbDevice);
    }
}
