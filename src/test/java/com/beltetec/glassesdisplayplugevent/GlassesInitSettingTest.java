/*
 * Checks the singleton that works out the glasses type from attached USB devices and tells plug
 * listeners about changes. checkGlassesType returns -1 when no known device is attached and a type
 * code for each known vendor and product pair. A listener that unregisters itself on unplug gets
 * plug-in and plug-out events, with the main looper idled after each change.
 */
package com.beltetec.glassesdisplayplugevent;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassesInitSettingTest {

    private Application app;
    /**
     * Collects listener calls in arrival order for the second test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
    }

    @Test
    public void typeComesFromTheGlassesUsbDevices() throws Exception {
        GlassesInitSetting setting = GlassesInitSetting.getInstance();
        assertEquals(-1, setting.checkGlassesType());
        GlassesTestRig.plugIn(app, 0x1234, 0x0001, true);
        // An unknown vendor and product pair leaves the type at -1.
        assertEquals(-1, setting.checkGlassesType());
        android.hardware.usb.UsbDevice flora = GlassesTestRig.plugIn(app, 21315, 512, true);
        assertEquals(5, setting.checkGlassesType());
        GlassesTestRig.plugOut(app, flora);
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        // The first known device is unplugged before the air pair goes in, so type 2 comes from
        // the air pair alone.
        assertEquals(2, setting.checkGlassesType());
        // An Ella part names the glasses even beside the air series' vendor.
        GlassesTestRig.plugIn(app, 1449, 1664, true);
        assertEquals(1, setting.checkGlassesType());
    }

    @Test
    public void plugEventsComeOncePerGlassesAndListenersMayLeave() throws Exception {
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(new IGlassesEvent.IUsbPlugEvent() {
            @Override public void onPlugIn(int glassesType) { events.add("in " + glassesType); }
            @Override public void onPlugOut() {
                events.add("out");
                // The listener removes itself from inside its own callback, so dispatch must allow
                // removal while it runs.
                GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(this);
            }
        });
        GlassesTestRig.plugIn(app, 0x1234, 0x0001, true);
        android.hardware.usb.UsbDevice ov = GlassesTestRig.plugIn(app, 1449, 1664, true);
        android.hardware.usb.UsbDevice hid = GlassesTestRig.plugIn(app, 1158, 22332, true);
        shadowOf(Looper.getMainLooper()).idle();
        GlassesTestRig.plugOut(app, ov);
        GlassesTestRig.plugOut(app, hid);
        shadowOf(Looper.getMainLooper()).idle();
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the two known devices gives "in 1" and the unknown one gives nothing. Only one
        // "out" is recorded because the listener leaves at the first, and the later air plug-in
        // reaches no listener.
        assertEquals(List.of("in 1", "in 1", "out"), events);
    }
}
