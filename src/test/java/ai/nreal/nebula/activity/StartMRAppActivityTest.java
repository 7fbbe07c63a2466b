/*
 * setUp connects glasses and switches them into 3D through the ConnectedGlasses helpers. Each test
 * sends the "display_switch_2d" entry with a nested intent. backTo2D checks that
 * StartMRAppActivity starts a PlaceholderActivity, and that once that activity is set up the SDK
 * is no longer in 3D mode. The tests then look at what the application started: an activity of
 * another package is launched, and a non-exported activity of this app is not.
 */
package ai.nreal.nebula.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.GlassesNebulaTestApp;
import ai.nreal.nebula.sdk.ConnectedGlasses;
import ai.nreal.nebula.sdk.GlassSdkManager;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class StartMRAppActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ConnectedGlasses.app();
        // Entering 3D before each test is what gives backTo2D's final is3DMode check a state to
        // change.
        ConnectedGlasses.enter3D(app, ConnectedGlasses.connect(app));
    }

    /** A 3D app asks for 2D and to be started again there, as other apps call the entry. */
    private void backTo2D(Intent nested) {
        Intent entry = new Intent("ai.nreal.nebula.display_switch_2d").setClass(app, StartMRAppActivity.class)
                .putExtra(Intent.EXTRA_INTENT, nested)
                .putExtra("backToMRSpace", true)
                .putExtra(PlaceholderActivity.OPEN_MAIN_ACTIVITY, false);
        // setup() runs the full start-up, so the placeholder start is already recorded on this
        // activity when read on the next line.
        StartMRAppActivity activity = Robolectric.buildActivity(StartMRAppActivity.class, entry).setup().get();
        Intent placeholder = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceholderActivity.class.getName(), placeholder.getComponent().getClassName());
        // The 2D switch shows up only after the placeholder itself runs; the assertion right after
        // depends on this step.
        Robolectric.buildActivity(PlaceholderActivity.class, placeholder).setup();
        assertFalse(GlassSdkManager.getInstance().is3DMode());
    }

    @Test
    public void theCallersActivityIsStartedIn2D() {
        backTo2D(new Intent().setClassName("com.example.mr", "com.example.mr.MainActivity"));
        // The nested intent is started through the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mr.MainActivity", started.getComponent().getClassName());
    }

    @Test
    public void aNonExportedActivityOfThisAppIsDropped() {
        // WaitDisplayActivity belongs to this app; the test expects the nested intent to be
        // dropped instead of started.
        backTo2D(new Intent(app, WaitDisplayActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
