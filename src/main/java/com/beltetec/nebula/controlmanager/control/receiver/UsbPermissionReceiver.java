/*
 * Takes the USB permission result broadcast, reads the grant flag and the device, and passes both
 * to the UsbPermissionHelper singleton on the glasses helper thread instead of the receiver's
 * thread.
 */
package com.beltetec.nebula.controlmanager.control.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

public class UsbPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogControl.d("onReceive action = ", intent.getAction());
        // A missing extra reads as false, so the request counts as denied.
        boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        GlassesThreadHelper.post(() -> {
            UsbPermissionHelper.getInstance().notifyOnGrantedResult(result, usbDevice);
        });
    }
}
