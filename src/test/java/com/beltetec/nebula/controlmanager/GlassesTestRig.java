/*
 * Gives each test a freshly started app and a simulated pair of glasses on Robolectric's
 * UsbManager. start() clears three singletons and then runs GlassesInitSetting.init on the test's
 * Application. device() builds a UsbDevice through its hidden constructor, and plugIn and plugOut
 * change the shadow UsbManager before sending the matching broadcast. await keeps idling the main
 * looper until a condition holds or five seconds pass. answerWhenWaiting lets a test reply from
 * another thread only once the sending thread has entered a timed wait.
 */
package com.beltetec.nebula.controlmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * The glasses on Robolectric's UsbManager, and the app's start as NebulaApplication gives it
 * (GlassesInitSetting.init), for each test afresh.
 */
public final class GlassesTestRig {
    /**
     * These ids go unchanged into device(), which puts them in the device name, e.g.
     * /dev/bus/usb/001/13080.2313.
     */
    public static final int AIR_VID = 13080;
    public static final int AIR_PID = 2313;

    private GlassesTestRig() {
    }

    public static Application start() {
        // Static fields outlive a single test in the same Robolectric sandbox, so each singleton
        // is cleared here; otherwise an instance bound to an earlier test's Application would be
        // reused.
        ReflectionHelpers.setStaticField(GlassesInitSetting.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GlassesManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UsbPermissionHelper.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // This runs only after the resets, so getInstance() builds new objects against this test's
        // Application.
        GlassesInitSetting.getInstance().init(app);
        return app;
    }

    /**
     * The argument list has to match, in order and type, the hidden UsbDevice constructor of the
     * SDK Robolectric runs, or callConstructor fails; the device has no configurations, all flags
     * false, and a serial reader whose every method returns null.
     */
    public static UsbDevice device(int vendorId, int productId) throws ClassNotFoundException {
        // The serial-reader interface is hidden from the compile classpath, so it is looked up by
        // name; if it is absent, this throws the ClassNotFoundException the method declares.
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/" + vendorId + "." + productId),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "glasses"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(reader, Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (p, m, a) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /** Plugs the device in, as the system does: in the UsbManager, then the attach broadcast. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId, boolean permission) throws ClassNotFoundException {
        UsbDevice device = device(vendorId, productId);
        // The device is registered first, so a receiver that queries the UsbManager while handling
        // the attach broadcast finds it, with permission as given.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        // The broadcast is queued on the main looper; receivers run only when that looper is
        // idled, e.g. by await.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void plugOut(Context context, UsbDevice device) {
        // The device is removed before the detach broadcast, the reverse of plugIn, so receivers
        // no longer find it listed.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Runs the main looper, where the glasses thread's results arrive, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // When the deadline passes, the method returns without failing, so the caller must still
        // assert the condition itself.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling first runs whatever the glasses thread has posted since the last pass, and
            // only then is the condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            // The short sleep gives background threads time to post more work before the next
            // idle.
            Thread.sleep(10);
        }
    }

    /** Runs the glasses' reply on another thread once the sender waits for it, as a device answers a command. */
    public static void answerWhenWaiting(Thread sender, Runnable reply) {
        new Thread(() -> {
            // The reply waits for TIMED_WAITING, which is a sleep or a wait or join with a
            // timeout; an untimed wait leaves the thread WAITING and does not count.
            while (sender.getState() != Thread.State.TIMED_WAITING) {
                Thread.yield();
            }
            reply.run();
        }).start();
    }
}
