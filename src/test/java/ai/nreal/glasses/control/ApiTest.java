package ai.nreal.glasses.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.nebula.controlmanager.GlassesTestApp;
import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The type-1 glasses' chips: polling finds them, each chip's USB permission is asked for in turn
 * until the glasses are connected, and they are gone once every chip is unplugged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class ApiTest {
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final cb callback = new cb() {
        @Override
        public void onDisconnect() {
            events.add("disconnect");
        }

        @Override
        public void onConnect(int type, boolean dpState) {
            events.add("connect " + type);
        }

        @Override
        public void onPermission(String usbType, boolean granted) {
            events.add("permission " + usbType + " " + granted);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(api.class, "instance", null);
        ReflectionHelpers.setStaticField(api.class, "detachReceiver", null);
        ReflectionHelpers.setStaticField(api.class, "permission_run", null);
        ReflectionHelpers.setStaticField(api.class, "poll_flag", true);
        permission.flag = false;
    }

    @Test
    public void pollingFindsTheChipsAndAsksEachPermissionInTurn() throws Exception {
        UsbDevice ov = GlassesTestRig.plugIn(app, api.USB_OV_VID, api.USB_OV_PID, false);
        UsbDevice audio = GlassesTestRig.plugIn(app, api.USB_AUDIO_VID, api.USB_AUDIO_PID, false);
        UsbDevice hid = GlassesTestRig.plugIn(app, api.USB_HID_VID, api.USB_HID_PID, false);
        api a = api.getInstance(app, callback);
        GlassesTestRig.await(() -> api.cur_require_dev == audio);
        assertEquals(api.INTENT_ACTION_GRANT_USB_AUDIO, api.cur_require_permission);

        grant(audio, api.INTENT_ACTION_GRANT_USB_AUDIO);
        assertEquals(ov, api.cur_require_dev);
        grant(ov, api.INTENT_ACTION_GRANT_USB_OV580);
        assertEquals(hid, api.cur_require_dev);
        grant(hid, api.INTENT_ACTION_GRANT_USB_HID);
        assertEquals(events.toString(), "connect 1", events.get(events.size() - 1));
        assertTrue(events.contains("permission video true"));
        assertTrue(a.permission_mcu && a.permission_ov && a.permission_audio);

        GlassesTestRig.plugOut(app, ov);
        GlassesTestRig.plugOut(app, audio);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("connect 1", events.get(events.size() - 1));
        GlassesTestRig.plugOut(app, hid);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("disconnect", events.get(events.size() - 1));
        a.release_instance();
    }

    @Test
    public void mcuCommandInHidModeGetsTheValueOfItsReply() throws Exception {
        // as MainActivity does at its start
        System.loadLibrary("nr_libusb");
        GlassesTestRig.plugIn(app, api.USB_HID_VID, api.USB_HID_PID, true);
        glasses mcu = glasses.getInstance(app, true);
        byte[] report = new byte[64];
        byte[] frame = "\u0002:11:05.1.ELLA:\u0003".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(frame, 0, report, 0, frame.length);
        // the glasses answer over HID
        GlassesTestRig.answerWhenWaiting(Thread.currentThread(), () -> mcu.OnGlassesControlData(report));
        assertEquals("05.1.ELLA", mcu.xfer(17, ""));
        mcu.release_instance();
    }

    @Test
    public void replyFrameEndingInItsTerminatorReachesTheSender() throws Exception {
        // a buffer without ':' 0x03 is dropped, and a reply with no padding after it is returned
        System.loadLibrary("nr_libusb");
        GlassesTestRig.plugIn(app, api.USB_HID_VID, api.USB_HID_PID, true);
        glasses mcu = glasses.getInstance(app, true);
        mcu.OnGlassesControlData("\u0002:11:05.1.ELLA:".getBytes(StandardCharsets.US_ASCII));
        byte[] frame = "\u0002:11:05.1.ELLA:\u0003".getBytes(StandardCharsets.US_ASCII);
        GlassesTestRig.answerWhenWaiting(Thread.currentThread(), () -> mcu.OnGlassesControlData(frame));
        assertEquals("05.1.ELLA", mcu.xfer(17, ""));
        mcu.release_instance();
    }

    /** The system's answer to a permission request: granted, delivered to the app's receiver. */
    private void grant(UsbDevice device, String action) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(action).setClass(app, permission.class)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
