package com.beltetec.glasses.servicesdk;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beltetec.glasses.api.Control;
import com.beltetec.glasses.servicesdk.model.NRUserProfile;
import com.beltetec.nebula.controlmanager.GlassesTestApp;
import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class NRServiceControlTest {

    private Application app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
    }

    @Test
    public void settingsReachTheGlassesAndReadBack() throws Exception {
        NRServiceControl control = new NRServiceControl(app, null);
        assertEquals(-1, control.getSleepTime());
        assertFalse(control.setSleepTime(60));
        assertEquals(-1, control.getDisplayDuty());
        assertEquals(-1, control.getBrightness());
        assertEquals(-1, control.getScreenColorCalibrationType());
        assertEquals("", control.getGlassesSN());
        assertArrayEquals(new int[]{-1, -1, -1, -1}, control.getLedRgbMode());

        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        assertTrue(control.startSdk());
        assertTrue(control.setSleepTime(600));
        assertEquals(600, control.getSleepTime());
        assertTrue(control.setDisplayDuty(40));
        assertEquals(40, control.getDisplayDuty());
        assertTrue(control.setBrightness(3));
        assertEquals(3, control.getBrightness());
        assertTrue(control.setScreenColorCalibrationType(0x08));
        assertEquals(0x08, control.getScreenColorCalibrationType());
        assertTrue(control.setRGBCameraState(1));
        assertEquals(0, control.setUserProfile(new NRUserProfile(1)));
        assertTrue(control.setActivationTime(1700000000L));
        assertEquals(1700000000L, control.getActivationTime());
        assertEquals(0, control.set2D3D(3));
        assertEquals(3, control.get2D3D());
        control.stopSdk();
        assertEquals(-1, control.getSleepTime());
    }

    @Test
    public void glassesEventsReachTheCallback() {
        new NRServiceControl(app, new AbsNRCallback() {
            @Override public void onGlassesControlMsg(int msgID) { events.add("msg " + msgID); }
            @Override public void onGlassesControlKeyEvent(int keyType, int keyEvent, int hardwareType, long time) {
                events.add("key " + keyType + " " + keyEvent + " " + hardwareType + " " + time);
            }
            @Override public void onGlassesControlHardwareEvents(int what, int arg1, int arg2, int arg3, int arg4, byte[] data) {
                events.add("hardware " + what + " " + arg1 + " " + data.length);
            }
        });
        Control.onGlassesControlMsg(1);
        Control.onGlassesControlKeyEvent(2, 3, 1, 100L);
        Control.onGlassesControlHardwareEvents(7, 8, 0, 0, 0, new byte[]{0x0A, (byte) 0xFF});
        assertEquals(List.of("msg 1", "key 2 3 1 100", "hardware 7 8 2"), events);
    }
}
