/*
 * Shared base for glasses types that holds the USB manager and the listener, and drives USB
 * permission requests on behalf of a subclass's startPolling. Each request goes to
 * UsbPermissionHelper along with a watchdog runnable posted on the glasses thread after
 * mRequestPermissionDelayTime. If no answer comes first, the watchdog asks once more without
 * scheduling another watchdog. When the helper answers, the watchdog is cancelled and the listener
 * is told the outcome, and a grant posts startPolling again so the subclass rescans with the new
 * permission.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

/**
 * 眼镜connection操作设置封装
 */
public abstract class AbstractGlasses implements IGlasses {

    protected IPermissionResult mIPermissionResult;

    protected final UsbManager mUsbManager;

    /**
     * Delay before the watchdog re-requests; with 5000, a permission request that gets no answer
     * for five seconds is asked again.
     */
    protected long mRequestPermissionDelayTime = 5000;

    private PermissionBlockRunnable mPermissionBlockRunnable;


    public AbstractGlasses(IPermissionResult iPermissionResult) {
        mIPermissionResult = iPermissionResult;
        mUsbManager = (UsbManager) GlassesInitSetting.getInstance().getContext().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void setIPermissionResult(IPermissionResult iPermissionResult) {
        mIPermissionResult = iPermissionResult;
    }

    protected void requestPermission(final UsbDevice usbDevice) {
        requestPermission(usbDevice, true);
    }

    private void requestPermission(final UsbDevice usbDevice,boolean hasDelay) {
        LogControl.d("hasDelay=",hasDelay);
        // Only the first request arms a watchdog; the watchdog's own retry passes false, so each
        // request is retried at most once.
        if (hasDelay) {
            // Cancels an earlier watchdog so that at most one is pending per instance.
            if (mPermissionBlockRunnable != null) {
                GlassesThreadHelper.get().removeThreadRunnable(mPermissionBlockRunnable);
            }
            mPermissionBlockRunnable = new PermissionBlockRunnable(usbDevice);
            GlassesThreadHelper.postDelayThread(mPermissionBlockRunnable, mRequestPermissionDelayTime);
        }
        UsbPermissionHelper.getInstance().requestPermission(usbDevice, mOnGrantedResult);
    }

    private final UsbPermissionHelper.OnGrantedResult mOnGrantedResult = (granted, usbDevice) -> {
        LogControl.d("granted=",granted);
        // Cancelled before the null check so that any answer, even one without a device, stops the
        // retry.
        GlassesThreadHelper.get().removeThreadRunnable(mPermissionBlockRunnable);
        if (usbDevice == null) {
            LogControl.e("usbDevice=null");
            return;
        }
        mIPermissionResult.onUSBPermission("",granted);
        // Only a grant triggers a rescan; a denial is reported and polling stops there.
        if (granted) {
            GlassesThreadHelper.post(AbstractGlasses.this::startPolling);
        }
    };

    /**
     * 权限请求无响应时，重新请求权限（不再延时）
     */
    class PermissionBlockRunnable implements Runnable {

        private final UsbDevice mUsbDevice;

        public PermissionBlockRunnable(UsbDevice usbDevice) {
            mUsbDevice = usbDevice;
        }

        @Override
        public void run() {
            LogControl.e("permission block ,need startPolling.",mUsbDevice);
            if (mUsbDevice == null) {
                return;
            }
            requestPermission(mUsbDevice,false);
        }
    }
}
