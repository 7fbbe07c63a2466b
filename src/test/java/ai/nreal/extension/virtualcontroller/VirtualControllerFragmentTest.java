/*
 * Robolectric tests of the virtual controller fragment. Each test registers the fragment on a bare
 * activity with a recording receiver, then drives it through touches, clicks on the logo and its
 * popup menu, or calls that the Unity side would make. The tests then check what reached the
 * receiver and the state of the views. The receiver's flags must be set before the logo is
 * clicked, or before registering when the menu has to be built from them. The main looper is
 * paused, so posted work only runs when a test idles it.
 */
package ai.nreal.extension.virtualcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualControllerFragmentTest {
    /**
     * Created, started and resumed by setUp before each test, so its views can be looked up and
     * touched.
     */
    private Activity activity;
    /**
     * Stands in for the host: tests read the calls it records and the touch state it last
     * received, and set the values it answers with, such as popupEnabled, glassesType and
     * trackingMode.
     */
    private final RecordingReceiver receiver = new RecordingReceiver();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idles after registering so the posted fragment work has run and its views exist before a
     * test looks them up.
     */
    private VirtualControllerFragment register(String theme) {
        VirtualControllerFragment fragment = VirtualControllerFragment.RegistFragment(activity, receiver, theme);
        idle();
        return fragment;
    }

    /**
     * Runs every task queued on the paused main looper, including posted view changes and fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one event whose down time and event time are both now, with no meta state, and
     * recycles it after dispatch so it goes back to the pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Clears the recorded calls first so callers only see what this click causes, and fails at
     * once if no popup is showing.
     */
    private View openMenu() {
        receiver.calls.clear();
        activity.findViewById(R.id.logo_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * checkedPerformClick returns the performClick result, so a click that no listener handles
     * fails the test.
     */
    private static void click(View menu, int id) {
        View view = menu.findViewById(id);
        assertTrue(shadowOf(view).checkedPerformClick());
    }

    @Test
    public void touchPadAndHomeReachTheReceiverInTheTheme() {
        VirtualControllerFragment fragment = register("kddi");
        assertSame(fragment, VirtualControllerFragment.Current);
        View pad = activity.findViewById(R.id.iv_touch_pad);
        // The "kddi" theme paints the pad with this exact opaque colour.
        assertEquals(0xFF4E342E, ((ColorDrawable) pad.getBackground()).getColor());

        // The asserted values fit x as 2·x/width−1 and y as 1−2·y/height: 0.75 of the width gives
        // 0.5 and 0.25 of the height gives 0.5. A pad touch marks the middle of the three buttons.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.75f, pad.getHeight() * 0.25f);
        assertArrayEquals(new boolean[] {false, true, false}, receiver.touchButtons);
        assertEquals(0.5f, receiver.touchX, 1e-3f);
        assertEquals(0.5f, receiver.touchY, 1e-3f);
        // Unclamped, x = −width would give 2·(−1)−1 = −3; the zero tolerance demands exactly −1,
        // so x is clamped. Half the height gives y = 0.
        touch(pad, MotionEvent.ACTION_MOVE, -pad.getWidth(), pad.getHeight() * 0.5f);
        assertEquals(-1f, receiver.touchX, 0f);
        assertEquals(0f, receiver.touchY, 1e-3f);
        // Release clears every button whatever the position.
        touch(pad, MotionEvent.ACTION_UP, 0, 0);
        assertArrayEquals(new boolean[3], receiver.touchButtons);

        View home = activity.findViewById(R.id.ib_home);
        touch(home, MotionEvent.ACTION_DOWN, 1, 1);
        assertArrayEquals(new boolean[] {false, false, true}, receiver.touchButtons);
        // Held for 1.5 s and then released: waiting 3 s more fires no long press, so the release
        // cancels the pending one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(home, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(receiver.calls.contains("OnHomeLongPressed"));
        // Held for 2 s it fires, so the long-press delay lies above 1.5 s and at most 2 s.
        touch(home, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(receiver.calls.contains("OnHomeLongPressed"));

        // Switching theme changes the activity's own theme, so colorPrimary resolves to the "dt"
        // value afterwards.
        fragment.switchTheme("dt");
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF424242, primary.data);

        // Hide and UnHide return true and post the visibility change, which is why each is
        // followed by idle.
        assertTrue(fragment.Hide());
        idle();
        assertEquals(View.GONE, fragment.getView().getVisibility());
        assertTrue(fragment.UnHide());
        idle();
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }

    /** A home press cancelled by the system leaves no button down and fires no long press. */
    @Test
    public void cancelledHomePressReleasesTheButtonAndTheLongPress() {
        register(null);
        View home = activity.findViewById(R.id.ib_home);
        touch(home, MotionEvent.ACTION_DOWN, 1, 1);
        touch(home, MotionEvent.ACTION_CANCEL, 1, 1);
        assertArrayEquals(new boolean[3], receiver.touchButtons);
        // Three seconds is past the long-press delay seen in the first test, so a long press left
        // pending would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(receiver.calls.contains("OnHomeLongPressed"));
    }

    @Test
    public void logoClickShowsTheMenuOnlyWhenEnabled() {
        register(null);
        // With the popup disabled, the click is only reported and no popup is ever created.
        receiver.popupEnabled = false;
        activity.findViewById(R.id.logo_layout).performClick();
        assertEquals(Arrays.asList("OnLogoButtonClick"), receiver.calls);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        receiver.popupEnabled = true;
        // A glasses type of −1 makes the click report OnShowTouchPad as well, yet still shows no
        // menu.
        receiver.glassesType = -1;
        receiver.calls.clear();
        activity.findViewById(R.id.logo_layout).performClick();
        assertEquals(Arrays.asList("OnLogoButtonClick", "OnShowTouchPad"), receiver.calls);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // With GLASS_AIR the menu opens, and the logo stays disabled while it shows, so it cannot
        // open a second one.
        receiver.glassesType = MenuPopup.GLASS_AIR;
        openMenu();
        assertEquals(Arrays.asList("OnLogoButtonClick", "OnShowTouchPad"), receiver.calls);
        assertFalse(activity.findViewById(R.id.logo_layout).isEnabled());
    }

    @Test
    public void menuButtonsReachTheReceiver() {
        // Built with the receiver's default values, the menu hides 6DOF and selects 3DOF.
        register("nebula");
        View menu = openMenu();
        assertEquals(View.GONE, menu.findViewById(R.id.tv_btn_6dof).getVisibility());
        assertTrue(menu.findViewById(R.id.tv_btn_3dof).isSelected());
        receiver.calls.clear();

        // The ids are listed in the same order as the expected call names below, one call each.
        for (int id : new int[] {R.id.ib_calibration, R.id.ib_projection, R.id.ib_take_back, R.id.ib_capture,
                R.id.ib_ar_scan, R.id.ib_scan}) {
            click(menu, id);
        }
        assertEquals(Arrays.asList("OnClickCalibration", "OnClickCastScreen", "OnClickFindWindowBack",
                "OnClickCapture", "OnClickArScan", "OnClickScan"), receiver.calls);

        TextView recordLabel = menu.findViewById(R.id.tv_recording_screen);
        // Starting a recording swaps the label and disables capture; a second click stops it and
        // undoes both.
        click(menu, R.id.ib_recording_screen);
        assertEquals(activity.getString(R.string.stop_video_record), recordLabel.getText().toString());
        assertFalse(menu.findViewById(R.id.ib_capture).isEnabled());
        click(menu, R.id.ib_recording_screen);
        assertEquals(activity.getString(R.string.start_video_record), recordLabel.getText().toString());
        assertTrue(menu.findViewById(R.id.ib_capture).isEnabled());

        // 0DOF disables calibration, 3DOF enables it again.
        click(menu, R.id.tv_btn_0dof);
        assertTrue(menu.findViewById(R.id.tv_btn_0dof).isSelected());
        assertFalse(menu.findViewById(R.id.ib_calibration).isEnabled());
        click(menu, R.id.tv_btn_3dof);
        assertTrue(menu.findViewById(R.id.ib_calibration).isEnabled());
        // The first six calls come from the button loop, so subList(6, …) keeps only the record
        // and tracking-mode calls.
        assertEquals(Arrays.asList("OnClickRecord", "OnClickStopRecord", "ChangeTrackingMode 0", "ChangeTrackingMode 1"),
                receiver.calls.subList(6, receiver.calls.size()));

        // Tapping the background dismisses the menu, and the logo is enabled again only after a
        // delay, which the 200 ms idle covers.
        click(menu, R.id.bgView);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.findViewById(R.id.logo_layout).isEnabled());
    }

    @Test
    public void unitySettersChangeTheMenu() {
        // These are set before registering so the menu is built from them: GLASS_LIGHT hides
        // calibration and DOF_6 shows and selects 6DOF.
        receiver.glassesType = MenuPopup.GLASS_LIGHT;
        receiver.trackingMode = MenuPopup.DOF_6;
        VirtualControllerFragment fragment = register("dt");
        View menu = openMenu();
        assertEquals(View.GONE, menu.findViewById(R.id.ib_calibration).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_btn_6dof).getVisibility());
        assertTrue(menu.findViewById(R.id.tv_btn_6dof).isSelected());

        // The Unity-side record calls update the open menu's label without going through the
        // receiver.
        fragment.OnRecordStart();
        assertEquals(activity.getString(R.string.stop_video_record),
                ((TextView) menu.findViewById(R.id.tv_recording_screen)).getText().toString());
        // OnRecordFinished resets the label to start, and each setter disables its own control
        // while the menu is showing.
        fragment.OnRecordFinished();
        fragment.SetCaptureEnabled(false);
        fragment.SetRecordEnabled(false);
        fragment.SetTakeBackEnabled(false);
        fragment.SetCastScreenEnabled(false);
        fragment.SetArScanEnabled(false);
        fragment.SetScanEnabled(false);
        fragment.Set0DOFEnabled(false);
        fragment.Set3DOFEnabled(false);
        fragment.Set6DOFEnabled(false);
        for (int id : new int[] {R.id.ib_capture, R.id.ib_recording_screen, R.id.ib_take_back, R.id.ib_projection,
                R.id.ib_ar_scan, R.id.ib_scan, R.id.tv_btn_0dof, R.id.tv_btn_3dof, R.id.tv_btn_6dof}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }
        assertEquals(activity.getString(R.string.start_video_record),
                ((TextView) menu.findViewById(R.id.tv_recording_screen)).getText().toString());
        // The AR scan is checked through its label view and the scan through its button.
        fragment.SetArScanVisible(false);
        fragment.SetScanVisible(false);
        assertEquals(View.GONE, menu.findViewById(R.id.tv_ar_scan).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.ib_scan).getVisibility());

        receiver.calls.clear();
        // A tracking-mode change from Unity also moves the selection and reports
        // ChangeTrackingMode to the receiver, which is why the calls were cleared first.
        fragment.OnTrackingModeChanged(MenuPopup.DOF_0);
        assertTrue(menu.findViewById(R.id.tv_btn_0dof).isSelected());
        assertFalse(menu.findViewById(R.id.tv_btn_6dof).isSelected());
        assertEquals(Arrays.asList("ChangeTrackingMode 0"), receiver.calls);

        // Disabling the popup while it shows dismisses it.
        fragment.SetPopupEnabled(false);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
