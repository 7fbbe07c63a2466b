/*
 * Checks that PowerMgr.init hooks into PowerManager's thermal status and passes each change to the
 * callback it was given: one change to SEVERE yields exactly that one status.
 */
package com.obriza.nrealapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PowerMgrTest {
    @Test
    public void thermalStatusChangesReachTheLog() {
        Context app = RuntimeEnvironment.getApplication();
        List<Integer> statuses = new ArrayList<>();
        // The callback is a method reference that appends each status it receives to the list.
        new PowerMgr().init(app, statuses::add);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Idling runs any delivery posted to the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PowerManager.THERMAL_STATUS_SEVERE), statuses);
    }
}
