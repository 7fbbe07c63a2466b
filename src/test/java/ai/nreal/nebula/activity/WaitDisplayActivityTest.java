package ai.nreal.nebula.activity;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ai.nreal.nebula.sdk.JumpSpaceUtil;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaitDisplayActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = GlassesTestRig.start();
        ReflectionHelpers.setStaticField(JumpSpaceUtil.class, "sInstance", null);
    }

    @Test
    public void spaceStartsAfterTheResumeAndTheDisplayChange() throws Exception {
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        int flat = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI");
        shadowOf(Looper.getMainLooper()).idle();
        // As a switch to 3D does: the 2D display goes away while the glasses change mode.
        JumpSpaceUtil.getInstance().addDisplay();

        ActivityController<WaitDisplayActivity> controller = Robolectric.buildActivity(WaitDisplayActivity.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        ShadowDisplayManager.removeDisplay(flat);
        shadowOf(Looper.getMainLooper()).idle();
        Intent space = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("ai.nreal.activitylife.NRXRActivity", space.getComponent().getClassName());
        assertEquals("trigger", space.getStringExtra("trigger"));
        assertTrue(space.getBooleanExtra("multiResumeMode", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutGlassesItFinishesAtOnce() {
        ActivityController<WaitDisplayActivity> controller = Robolectric.buildActivity(WaitDisplayActivity.class).setup();
        JumpSpaceUtil.getInstance().displayComplete();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
