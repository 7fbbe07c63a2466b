package com.beltetec.nebula.controlmanager;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beltetec.glasses.servicesdk.AbsNRCallback;
import com.beltetec.glasses.servicesdk.NRServiceControl;
import com.beltetec.nebula.controlmanager.control.callback.OnConnectCallback;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;
import com.beltetec.nebula.controlmanager.control.receiver.UsbPermissionReceiver;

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
    private final List<String> events = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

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
    public void connectStartsTheSdkAndUnplugDisconnects() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        GlassesManager.getInstance().startGlasses(callback);
        await(() -> events.contains("connect"));
        assertEquals(List.of("type 2", "permission true", "connect"), events);

        NRServiceControl control = GlassesManager.getInstance().getNRServiceControl(new AbsNRCallback() {
            @Override public void onServiceMethodError(int errorCode) { errors.add(errorCode); }
        });
        assertTrue(control.startSdk());
        assertTrue(control.isStartSdk());

        GlassesTestRig.plugOut(app, glasses);
        await(() -> events.contains("disconnect"));
        assertEquals("disconnect", events.get(events.size() - 1));
        control.stopSdk();
        // With the glasses gone the device does not start.
        assertFalse(control.startSdk());
        assertEquals(Integer.valueOf(1), errors.get(errors.size() - 1));
    }

    @Test
    public void refusedPermissionIsReportedAndConnectWaits() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, false);
        GlassesManager.getInstance().startGlasses(callback);
        await(() -> events.contains("type 2"));
        // The user's answer, as the system sends it to the pending intent of the request.
        app.sendBroadcast(new Intent("ai.nreal.vid.pid." + AIR_VID + "." + AIR_PID)
                .setClass(app, UsbPermissionReceiver.class)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                .putExtra(UsbManager.EXTRA_DEVICE, glasses));
        await(() -> events.contains("permission false"));
        assertEquals(List.of("type 2", "permission false"), events);
    }

    @Test
    public void usbPermissionIsAnsweredForTheAirSeriesOnly() throws Exception {
        UsbPermissionHelper helper = UsbPermissionHelper.getInstance();
        UsbDevice ella = GlassesTestRig.plugIn(app, 1449, 1664, true);
        assertFalse(helper.hasPermission());
        helper.requestPermission((granted, device) -> events.add("granted " + granted + " " + device));
        assertEquals(List.of("granted false null"), events);
        GlassesTestRig.plugOut(app, ella);
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, false);
        assertFalse(helper.hasPermission());
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        assertTrue(helper.hasPermission());
        assertTrue(helper.hasPermission(AIR_VID, AIR_PID));
        assertFalse(helper.hasPermission(AIR_VID, AIR_PID + 1));
    }

    @Test
    public void noGlassesGivesNoType() {
        GlassesManager.getInstance().startGlasses(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void removingThe3DDisplayTurnsTo2D() throws Exception {
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        GlassesManager.getInstance().startGlasses(callback);
        await(() -> events.contains("connect"));

        int flat = hdmiDisplay("w1920dp-h1080dp");
        int wide = hdmiDisplay("w3840dp-h1080dp");
        assertFalse(DisplayHelper.is3DScreen(app));
        ShadowDisplayManager.removeDisplay(flat);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("to2D"));
        assertTrue(DisplayHelper.is3DScreen(app));

        ShadowDisplayManager.removeDisplay(wide);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("to2D", events.get(events.size() - 1));
        assertFalse(DisplayHelper.is3DScreen(app));
    }

    private int hdmiDisplay(String qualifiers) {
        int id = ShadowDisplayManager.addDisplay(qualifiers, "HDMI");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }
}
