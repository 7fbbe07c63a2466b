/*
 * Checks that the input-detect service's binder reports soft-keyboard changes to a registered
 * listener and stops once that listener is removed. AcceptingTextShadow makes isAcceptingText
 * follow Robolectric's soft-input visibility, so showSoftInput and hideSoftInputFromWindow drive
 * the state the service sees. The shadow is also used by LaunchSpaceAcrivityTest.
 */
package ai.nreal.nebula.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.input.IInputStateChangedListener;
import ai.nreal.nebula.input.IInputStateManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = InputDetectServiceTest.AcceptingTextShadow.class)
public class InputDetectServiceTest {
    /** Robolectric keeps whether the soft keyboard is shown but answers no isAcceptingText: tie the two. */
    @Implements(InputMethodManager.class)
    public static class AcceptingTextShadow extends ShadowInputMethodManager {
        @Implementation
        protected boolean isAcceptingText() {
            return isSoftInputVisible();
        }
    }

    /**
     * Logs each callback as "show" or "hide" in the order it arrives, so tests compare whole
     * sequences.
     */
    static class Recorder extends IInputStateChangedListener.Stub {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInputKeyboardShow() {
            calls.add("show");
        }

        @Override
        public void onInputKeyboardHide() {
            calls.add("hide");
        }
    }

    @Test
    public void listenersHearWhenTextInputStartsAndStops() throws Exception {
        InputDetectService service = Robolectric.buildService(InputDetectService.class).create().get();
        // The service runs in the test's process, so asInterface returns the service's own stub
        // and not a proxy.
        IInputStateManager manager = IInputStateManager.Stub.asInterface(service.onBind(new Intent()));
        Recorder recorder = new Recorder();
        manager.setInputStateChangedListener(recorder);
        // With no keyboard shown, getInputState makes the listener hear a single "hide".
        manager.getInputState();
        idle();
        assertEquals(List.of("hide"), recorder.calls);
        assertFalse(manager.isInputActive());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText text = new EditText(activity);
        activity.setContentView(text);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(text, 0);
        idle();
        // While the keyboard is shown, isInputActive is true through the shadowed isAcceptingText.
        assertTrue(manager.isInputActive());
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        idle();
        // The show and the hide are appended after the first "hide".
        assertEquals(List.of("hide", "show", "hide"), recorder.calls);

        manager.removeInputStateChangedListener(recorder);
        imm.showSoftInput(text, 0);
        idle();
        // After removal, showing the keyboard again adds nothing, so the log stays at three
        // entries.
        assertEquals(3, recorder.calls.size());
    }

    private static void idle() {
        // Half a second lets the service's posted or polled checks run after each keyboard change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
