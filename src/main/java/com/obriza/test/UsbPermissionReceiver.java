package com.obriza.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

/**
 * Forwards the USB permission result to the helper singleton.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
    private static final String TAG = UsbPermissionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String str = TAG;
        Log.d(str, "onReceive action = " + intent.getAction());
        // A missing "permission" extra counts as denied, and "device" may be null.
        boolean booleanExtra = intent.getBooleanExtra("permission", false);
        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
        UsbPermissionHelper.getInstance().notifyOnGrantedResult(booleanExtra, usbDevice);
    }
}
