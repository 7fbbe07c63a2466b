/*
 * Registers VirtualControllerFragmentOld on a plain activity with a RecordingReceiver. It checks
 * that the initial tracking mode shows without a callback and that panel and home touches update
 * the shared SystemButtonState. It also checks that buttons and mode changes reach the receiver in
 * order. Record and tracking-mode notifications from outside are checked after idling the main
 * looper, where the fragment applies them.
 */
package ai.nreal.extension.virtualcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualControllerFragmentOldTest {
    /**
     * Sends one synthetic event with no meta state straight to the view, then recycles it because
     * obtained events come from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void buttonsAndTrackingModesReachTheReceiverAndTheState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingReceiver receiver = new RecordingReceiver();
        // Mode 2 is expected to show as the 6DOF button, and showing it must not call
        // ChangeTrackingMode.
        receiver.trackingMode = 2;
        VirtualControllerFragmentOld fragment = VirtualControllerFragmentOld.RegistFragment(activity, receiver, "nebula");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragment, VirtualControllerFragmentOld.Current);
        RadioGroup modes = activity.findViewById(R.id.trackingModeGroup);
        assertEquals(R.id.radioButton_6DOF, modes.getCheckedRadioButtonId());
        assertTrue(receiver.calls.isEmpty());

        // The state object is fetched once and read live, reflecting each later touch.
        SystemButtonState state = fragment.GetSystemButtonState();
        View panel = activity.findViewById(R.id.touchPanel);
        // A point a quarter across and three quarters down reads as (-0.5, -0.5), and lifting at
        // the top edge reads y as 1. So the panel spans -1 to 1 with y growing upward.
        touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() * 0.25f, panel.getHeight() * 0.75f);
        assertTrue(state.GetButtonTouch() && !state.GetButtonHome());
        assertEquals(-0.5f, state.GetTouchX(), 1e-3f);
        assertEquals(-0.5f, state.GetTouchY(), 1e-3f);
        touch(panel, MotionEvent.ACTION_UP, panel.getWidth() * 0.5f, 0);
        assertTrue(!state.GetButtonTouch());
        assertEquals(1f, state.GetTouchY(), 1e-3f);
        // Pressing home sets the home flag, clears the touch flag and resets y to 0.
        touch(activity.findViewById(R.id.homeButton), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(state.GetButtonHome() && !state.GetButtonTouch());
        assertEquals(0f, state.GetTouchY(), 0f);

        View extend = activity.findViewById(R.id.ExtendButtons);
        assertEquals(View.GONE, extend.getVisibility());
        // The drop-down reveals both the extension buttons and the tracking mode buttons.
        activity.findViewById(R.id.dropDown).performClick();
        assertEquals(View.VISIBLE, extend.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TrackingModeButtons).getVisibility());

        // Each click is expected to produce exactly one receiver call, in click order, followed by
        // the 0DOF mode change.
        for (int id : new int[] {R.id.logo_icon, R.id.buttonCapture, R.id.buttonRecord, R.id.buttonBack, R.id.buttonCast}) {
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.radioButton_0DOF).performClick();
        assertEquals(Arrays.asList("OnLogoButtonClick", "OnClickCapture", "OnClickRecord", "OnClickFindWindowBack",
                "OnClickCastScreen", "ChangeTrackingMode 0"), receiver.calls);

        // Record start and finish are applied on the main looper, swapping the capture button for
        // the stop button and back again.
        fragment.OnRecordStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCapture).getVisibility());
        View stop = activity.findViewById(R.id.buttonStopRecord);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        fragment.OnRecordFinished();
        fragment.OnTrackingModeChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(R.id.radioButton_3DOF, modes.getCheckedRadioButtonId());
        // Index 6 is the first call after the six recorded above.
        assertEquals("OnClickStopRecord", receiver.calls.get(6));
        // RadioGroup.check also reports the button it unchecks; the last report is the new mode.
        assertEquals("ChangeTrackingMode 1", receiver.calls.get(receiver.calls.size() - 1));
    }
}
