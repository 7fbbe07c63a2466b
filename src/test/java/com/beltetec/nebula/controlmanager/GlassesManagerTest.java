/*
 * Checks the USB permission helper and the glasses manager against USB devices and displays
 * simulated by GlassesTestRig and ShadowDisplayManager. For a non-air device the helper answers a
 * request at once with false and a null device, and hasPermission turns true only for an air pair
 * that has permission. The manager reports nothing when no glasses are attached and connects to
 * air glasses that have permission. It calls onHardwareTo2D once the wide display goes away.
 */
package com.beltetec.nebula.controlmanager;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.beltetec.nebula.controlmanager.control.callback.OnConnectCallback;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

import ai.nreal.nebula.util.helper.DisplayHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class GlassesManagerTest {

    private Application app;
    /**
     * Every callback appends a line here so each test can check which callbacks arrived and in
     * what order.
     */
    private final List<String> events = new ArrayList<>();

    private final OnConnectCallback callback = new OnConnectCallback() {
        @Override public void onGlassesType(int type) { events.add("type " + type); }
        @Override public void onHardwareTo2D() { events.add("to2D"); }
        @Override public void onUSBPermission(String name, boolean granted) { events.add("permission " + granted); }
        @Override public void onRunPermission(boolean init, String name) { events.add("run permission " + name); }
        @Override public void onConnect() { events.add("connect"); }
        @Override public void onDisconnect() { events.add("disconnect"); }
    };

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
    }

    @Test
    public void usbPermissionIsAnsweredForTheAirSeriesOnly() throws Exception {
        UsbPermissionHelper helper = UsbPermissionHelper.getInstance();
        UsbDevice ella = GlassesTestRig.plugIn(app, 1449, 1664, true);
        assertFalse(helper.hasPermission());
        helper.requestPermission((granted, device) -> events.add("granted " + granted + " " + device));
        // The answer arrives before requestPermission returns, since events is checked with no
        // idle in between.
        assertEquals(List.of("granted false null"), events);
        GlassesTestRig.plugOut(app, ella);
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, false);
        // An air device plugged in without permission leaves hasPermission false.
        assertFalse(helper.hasPermission());
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        assertTrue(helper.hasPermission());
        assertTrue(helper.hasPermission(AIR_VID, AIR_PID));
        // The two-argument form checks one vendor and product pair, so a product id one higher is
        // refused.
        assertFalse(helper.hasPermission(AIR_VID, AIR_PID + 1));
    }

    @Test
    public void noGlassesGivesNoType() {
        GlassesManager.getInstance().startGlasses(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after idling, no callback fires at all without glasses, not even a type report.
        assertTrue(events.isEmpty());
    }

    @Test
    public void removingThe3DDisplayTurnsTo2D() throws Exception {
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        GlassesManager.getInstance().startGlasses(callback);
        // Waits until the manager has reported a connect before any display is added.
        await(() -> events.contains("connect"));

        // Two HDMI displays, 1920 and 3840 wide, are added; while the 1920 one exists is3DScreen
        // is false.
        int flat = hdmiDisplay("w1920dp-h1080dp");
        int wide = hdmiDisplay("w3840dp-h1080dp");
        assertFalse(DisplayHelper.is3DScreen(app));
        // Removing the 1920 display leaves only the 3840 one, which is3DScreen treats as 3D, and
        // no switch to 2D is reported.
        ShadowDisplayManager.removeDisplay(flat);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("to2D"));
        assertTrue(DisplayHelper.is3DScreen(app));

        // Removing the wide display must make onHardwareTo2D the latest callback.
        ShadowDisplayManager.removeDisplay(wide);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("to2D", events.get(events.size() - 1));
        assertFalse(DisplayHelper.is3DScreen(app));
    }

    /**
     * Adds a display with the given resource qualifiers and the name HDMI, idles the main looper
     * so listeners see it, and returns the id needed to remove it later.
     */
    private int hdmiDisplay(String qualifiers) {
        int id = ShadowDisplayManager.addDisplay(qualifiers, "HDMI");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }
}
