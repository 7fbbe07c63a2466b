/*
 * Drives the virtual controller fragment with synthetic touches and checks the single
 * SystemButtonState it hands to the receiver. The app, touch panel and home buttons exclude each
 * other, and panel positions map to x and y in -1 to 1, clamped, with y growing upward. A cancel
 * releases whatever was pressed. Holding the logo region for 2 s opens a debug dialog filled from
 * an IDebugInfoProvider, while a shorter hold or a cancel opens none. Destroying the fragment
 * removes its views from the activity.
 */
package ai.nreal.virtualcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.extension.virtualcontroller.RecordingReceiver;
import ai.nreal.extension.virtualcontroller.SystemButtonState;
import ai.nreal.extension.virtualcontroller.debug.IDebugInfoProvider;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualControllerFragmentTest {
    /**
     * Builds a single-pointer MotionEvent with down time and event time both set to now and meta
     * state 0, sends it through the view's normal touch dispatch, and recycles it because
     * MotionEvent objects come from a pool.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pressesReachTheReceiverAndAHeldLogoOpensTheDebugDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingReceiver receiver = new RecordingReceiver();
        // The main looper is idled next, before any view is looked up, so that work queued while
        // attaching the fragment has run.
        VirtualControllerFragment fragment = VirtualControllerFragment.RegistFragment(activity, receiver);
        shadowOf(Looper.getMainLooper()).idle();
        // The assertSame below checks that the receiver gets this same instance, not a copy, on
        // every update.
        SystemButtonState state = fragment.GetSystemButtonState();

        touch(activity.findViewById(R.id.appButton), MotionEvent.ACTION_DOWN, 1, 1);
        assertSame(state, receiver.updated);
        assertTrue(state.GetButtonApp() && !state.GetButtonTouch() && !state.GetButtonHome());

        View panel = activity.findViewById(R.id.touchPanel);
        assertTrue(panel.getWidth() > 0 && panel.getHeight() > 0);
        // A touch at 0.75 of the width and 0.25 of the height gives x = 2*0.75-1 = 0.5 and y =
        // 1-2*0.25 = 0.5, and pressing the panel releases the app button.
        touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() * 0.75f, panel.getHeight() * 0.25f);
        assertTrue(!state.GetButtonApp() && state.GetButtonTouch());
        assertEquals(0.5f, state.GetTouchX(), 1e-3f);
        assertEquals(0.5f, state.GetTouchY(), 1e-3f);
        // A drag past the panel's edges is clamped; the button stays down until release.
        touch(panel, MotionEvent.ACTION_MOVE, panel.getWidth() * 3f, panel.getHeight() * 3f);
        assertTrue(state.GetButtonTouch());
        // At three times the panel's size the raw values would be x = 5 and y = -5, which clamp to
        // 1 and -1.
        assertEquals(1f, state.GetTouchX(), 0f);
        assertEquals(-1f, state.GetTouchY(), 0f);
        touch(panel, MotionEvent.ACTION_UP, panel.getWidth() * 0.5f, panel.getHeight() * 0.5f);
        assertFalse(state.GetButtonTouch());

        // Pressing home releases the touch panel and resets the touch coordinates to 0.
        touch(activity.findViewById(R.id.homeButton), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(state.GetButtonHome() && !state.GetButtonTouch());
        assertEquals(0f, state.GetTouchX(), 0f);
        // Each of the five touches so far (app down, panel down, panel move, panel up, home down)
        // yields exactly one receiver call.
        assertEquals(5, receiver.calls.size());

        StringBuilder opened = new StringBuilder();
        fragment.setDebugInfoProvider(new IDebugInfoProvider() {
            @Override public String getVersion() { return "3.8.1"; }
            @Override public String getExtraInfo() { return "glasses: none"; }
            @Override public void open() { opened.append("log"); }
        });
        View logo = activity.findViewById(R.id.logoRegion);
        // A release before 2 s opens nothing.
        touch(logo, MotionEvent.ACTION_DOWN, 1, 1);
        // After 1.5 s the 2 s hold timer is still pending; the release that follows must cancel
        // it, so idling a further 3 s shows no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(logo, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());

        touch(logo, MotionEvent.ACTION_DOWN, 1, 1);
        // A task delayed by 2 s runs within this idle, so a hold of exactly 2 s is enough to open
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("3.8.1", ((TextView) dialog.findViewById(R.id.versionLable)).getText().toString());
        // Clicking getInfoButton fills the extra info text with the provider's getExtraInfo
        // result.
        dialog.findViewById(R.id.getInfoButton).performClick();
        assertEquals("glasses: none", ((TextView) dialog.findViewById(R.id.extraInfoText)).getText().toString());
        // openLogButton calls the provider's open, which this provider records by appending "log".
        dialog.findViewById(R.id.openLogButton).performClick();
        assertEquals("log", opened.toString());

        // After destroy and an idle, the fragment is no longer added and its views are gone from
        // the activity.
        fragment.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertNull(activity.findViewById(R.id.appButton));
    }

    /** A press cancelled by the system leaves no button down and no pending logo long press. */
    @Test
    public void cancelledPressReleasesTheButtonAndTheLogoLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualControllerFragment fragment = VirtualControllerFragment.RegistFragment(activity, new RecordingReceiver());
        shadowOf(Looper.getMainLooper()).idle();
        fragment.setDebugInfoProvider(new IDebugInfoProvider() {
            @Override public String getVersion() { return "3.8.1"; }
            @Override public String getExtraInfo() { return ""; }
            @Override public void open() { }
        });

        View app = activity.findViewById(R.id.appButton);
        touch(app, MotionEvent.ACTION_DOWN, 1, 1);
        // ACTION_CANCEL must clear the app button just as ACTION_UP would.
        touch(app, MotionEvent.ACTION_CANCEL, 1, 1);
        assertFalse(fragment.GetSystemButtonState().GetButtonApp());

        View logo = activity.findViewById(R.id.logoRegion);
        touch(logo, MotionEvent.ACTION_DOWN, 1, 1);
        // Cancelling the logo press must drop its pending hold timer, so 3 s later no dialog
        // exists.
        touch(logo, MotionEvent.ACTION_CANCEL, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
