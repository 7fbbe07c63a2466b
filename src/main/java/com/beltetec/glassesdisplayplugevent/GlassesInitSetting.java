/*
 * init takes a snapshot of the HDMI displays already present, then keeps mHdmiDisplays up to date
 * from DisplayManager callbacks. Each HDMI add or remove becomes IDisplayEvent calls carrying the
 * glasses type and size stored for that display. USB attach and detach broadcasts are first
 * filtered by GlassesTypeUtil.isGlassesDevice and then fanned out to two listener lists, one of
 * which also hears glasses of unknown type. Registration can happen before or after init; only the
 * callbacks need init to have run.
 */
package com.beltetec.glassesdisplayplugevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.display.DisplayModel;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.logcontrol.LogControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide entry of the display/USB-plug module: it holds the application context given by
 * init at the app's start, watches the displays (DisplayManager) and the USB attach/detach
 * broadcasts, and tells the registered listeners on the main thread. A listener may unregister
 * itself while it is being told.
 */
public class GlassesInitSetting {

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile GlassesInitSetting sInstance;

    private Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * CopyOnWriteArrayList loops see a snapshot, so adding or removing listeners during a callback
     * never throws, and the change takes effect from the next event.
     */
    private final List<IGlassesEvent.IDisplayEvent> mDisplayEvents = new CopyOnWriteArrayList<>();
    private final List<IGlassesEvent.IUsbPlugEvent> mUsbPlugEvents = new CopyOnWriteArrayList<>();
    /**
     * Listeners that also hear other glasses plugged in, whose type is -1.
     */
    private final List<IGlassesEvent.IUsbPlugEvent> mAllUsbPlugEvents = new CopyOnWriteArrayList<>();
    /**
     * HDMI displays by id, with the type, width and height they had when added.
     */
    private final Map<Integer, int[]> mHdmiDisplays = new HashMap<>();

    private GlassesInitSetting() {
    }

    public static GlassesInitSetting getInstance() {
        if (sInstance == null) {
            synchronized (GlassesInitSetting.class) {
                if (sInstance == null) {
                    sInstance = new GlassesInitSetting();
                }
            }
        }
        return sInstance;
    }

    /**
     * Called once at the app's start; later calls are ignored.
     */
    public synchronized void init(Context context) {
        // A non-null context marks init as done, so later calls neither register the listener and
        // receiver again nor replace the context.
        if (mContext != null) {
            return;
        }
        // The application context is kept so the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            rememberHdmiDisplay(display);
        }
        // Display callbacks run on the main thread through mMainHandler.
        displayManager.registerDisplayListener(mDisplayListener, mMainHandler);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported; system USB broadcasts still
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
    }

    /**
     * The application context; null before init.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * -1 when no glasses are attached, else the glasses type (1 and up).
     */
    public int checkGlassesType() {
        return GlassesTypeUtil.checkGlassesType();
    }

    public void registerIDisplayEvent(IGlassesEvent.IDisplayEvent displayEvent) {
        // Duplicates and null are ignored, so each listener is told once per event.
        if (displayEvent != null && !mDisplayEvents.contains(displayEvent)) {
            mDisplayEvents.add(displayEvent);
        }
    }

    public void unregisterIDisplayEvent(IGlassesEvent.IDisplayEvent displayEvent) {
        mDisplayEvents.remove(displayEvent);
    }

    public void registerIUsbPlugEvent(IGlassesEvent.IUsbPlugEvent usbPlugEvent) {
        registerIUsbPlugEvent(false, usbPlugEvent);
    }

    /**
     * @param includeOtherGlasses true: onPlugIn comes for any glasses plugged in, also other glasses
     *                            (type -1); false: only for glasses of a known type.
     */
    public void registerIUsbPlugEvent(boolean includeOtherGlasses, IGlassesEvent.IUsbPlugEvent usbPlugEvent) {
        if (usbPlugEvent == null) {
            return;
        }
        // Removing first keeps a listener in only one list, so registering again with the other
        // flag moves it instead of telling it twice.
        unregisterIUsbPlugEvent(usbPlugEvent);
        (includeOtherGlasses ? mAllUsbPlugEvents : mUsbPlugEvents).add(usbPlugEvent);
    }

    public void unregisterIUsbPlugEvent(IGlassesEvent.IUsbPlugEvent usbPlugEvent) {
        mUsbPlugEvents.remove(usbPlugEvent);
        mAllUsbPlugEvents.remove(usbPlugEvent);
    }

    private int[] rememberHdmiDisplay(Display display) {
        DisplayModel model = new DisplayModel(display);
        if (display == null || !model.isHdmi()) {
            return null;
        }
        // Layout is {type, width, height}: glasses type 2 on a 1920x1080 display is stored as {2,
        // 1920, 1080}. The type is read when the display appears, not when it goes.
        int[] info = {checkGlassesType(), model.getWidth(), model.getHeight()};
        mHdmiDisplays.put(display.getDisplayId(), info);
        return info;
    }

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            int[] info = rememberHdmiDisplay(displayManager.getDisplay(displayId));
            LogControl.d("displayId=", displayId, "hdmi=", info != null);
            // Displays that are not HDMI are neither stored nor reported.
            if (info == null) {
                return;
            }
            for (IGlassesEvent.IDisplayEvent event : mDisplayEvents) {
                event.onDisplayAdd(info[0], info[1], info[2]);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // The removed display can no longer be queried, so the values stored when it was added
            // are reported, and non-HDMI ids find nothing.
            int[] info = mHdmiDisplays.remove(displayId);
            LogControl.d("displayId=", displayId, "hdmi=", info != null);
            if (info == null) {
                return;
            }
            for (IGlassesEvent.IDisplayEvent event : mDisplayEvents) {
                event.onDisplayRemove(info[0], info[1], info[2]);
            }
        }

        // Size changes are not tracked, so a removal reports the width and height from when the
        // display was added.
        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!GlassesTypeUtil.isGlassesDevice(device)) {
                LogControl.d("not glasses", intent.getAction(), device);
                return;
            }
            // The type is read after the broadcast, so on attach it reflects the new device and on
            // detach what is still attached.
            int glassesType = checkGlassesType();
            LogControl.d(intent.getAction(), "glassesType=", glassesType);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                // Listeners registered with includeOtherGlasses hear every glasses attach, type -1
                // included, and are told before the others.
                for (IGlassesEvent.IUsbPlugEvent event : mAllUsbPlugEvents) {
                    event.onPlugIn(glassesType);
                }
                if (glassesType == -1) {
                    return;
                }
                // Reached only for a known type, 1 and up.
                for (IGlassesEvent.IUsbPlugEvent event : mUsbPlugEvents) {
                    event.onPlugIn(glassesType);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Glasses made of several USB devices are out once none of them is left.
                if (glassesType != -1) {
                    // A detach that leaves type 1 still detected sends no onPlugOut; only when
                    // checkGlassesType gives -1 are both lists told.
                    return;
                }
                for (IGlassesEvent.IUsbPlugEvent event : mAllUsbPlugEvents) {
                    event.onPlugOut();
                }
                for (IGlassesEvent.IUsbPlugEvent event : mUsbPlugEvents) {
                    event.onPlugOut();
                }
            }
        }
    };
}
