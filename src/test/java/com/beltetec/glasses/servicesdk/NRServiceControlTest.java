/*
 * Checks the service control against glasses simulated by GlassesTestRig. Before any glasses exist
 * it reports an empty serial, four -1 LED values and an activation time of -1. Once air glasses
 * with permission are plugged in and the SDK is started, the activation time and the 2D/3D mode
 * are written and read back. Stopping the SDK makes the mode read -1 again.
 */
package com.beltetec.glasses.servicesdk;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beltetec.nebula.controlmanager.GlassesTestApp;
import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class NRServiceControlTest {

    private Application app;

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
    }

    @Test
    public void settingsReachTheGlassesAndReadBack() throws Exception {
        NRServiceControl control = new NRServiceControl(app, null);
        assertEquals("", control.getGlassesSN());
        assertArrayEquals(new int[]{-1, -1, -1, -1}, control.getLedRgbMode());
        assertEquals(-1, control.getActivationTime());

        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        assertTrue(control.startSdk());
        // setActivationTime returns true on success, and the same value is then read back.
        assertTrue(control.setActivationTime(1700000000L));
        assertEquals(1700000000L, control.getActivationTime());
        // set2D3D returns 0 on success, and the mode 3 it set is read back by get2D3D.
        assertEquals(0, control.set2D3D(3));
        assertEquals(3, control.get2D3D());
        control.stopSdk();
        assertEquals(-1, control.get2D3D());
    }
}
