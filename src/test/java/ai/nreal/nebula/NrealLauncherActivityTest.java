/*
 * Drives the Unity-hosting launcher activity through one scripted session and checks each hand-off
 * along the way. The "Language" setting written to the settings provider becomes the activity's
 * locale, and the input-detect service gets bound. The loading screen appears and is then
 * dismissed. Keyboard, touch, volume and back events reach the player and the listeners, and
 * pausing stops the player. All listeners append to one shared list, so the last assertion checks
 * both which callbacks fired and in what order. The locale fields are restored after every test.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.service.InputDetectService;
import ai.nreal.nebula.service.InputDetectServiceTest;
import ai.nreal.nebula.service.InputStateListener;
import ai.nreal.nebula.unity.VolumeChangeListener;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A plain Application is the host, so the app's own Application subclass is not created for this
 * test; the extra shadow class is the one defined in InputDetectServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = InputDetectServiceTest.AcceptingTextShadow.class)
public class NrealLauncherActivityTest {
    /**
     * JUnit builds a fresh instance for each test method, so these fields hold the defaults from
     * before that test's activity changed them.
     */
    private final Locale locale = Locale.getDefault();
    private final LocaleList locales = LocaleList.getDefault();

    /** The activity sets the process's default locale from the settings. */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        LocaleList.setDefault(locales);
    }

    @Test
    public void hostsUnityAndAnswersItsCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues language = new ContentValues();
        language.put("value", "ja");
        app.getContentResolver().update(Uri.parse("content://ai.nreal.nebula.universal/settings"), language, "name=?", new String[]{"Language"});
        InputDetectService input = Robolectric.buildService(InputDetectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InputDetectService.class), input.onBind(null));

        Intent intent = new Intent(app, NrealLauncherActivity.class).putExtra("unity", "-force-gles").putExtra("multiResumeMode", false);
        ActivityController<NrealLauncherActivity> controller = Robolectric.buildActivity(NrealLauncherActivity.class, intent).setup();
        NrealLauncherActivity activity = controller.get();
        // The main looper is advanced by 500 ms of virtual time so that delayed posts made during
        // setup also run.
        idle();

        assertEquals("ja", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        UnityPlayer player = activity.mUnityPlayer;
        assertTrue(player.isRunning());
        assertEquals(1, countLoadingSquares(player));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertLastMessage("false");

        List<String> calls = new ArrayList<>();
        // The recorders are installed after setup, so the create, start and resume callbacks are
        // not in the list; only the pause at the end adds a lifecycle entry.
        activity.setUnityAndroidLifecycle(new RecordingLifecycle(calls));
        activity.setInputStateListener(new InputStateListener() {
            @Override
            public void onInputKeyboardShow() {
                calls.add("keyboardShow");
            }

            @Override
            public void onInputKeyboardHide() {
                calls.add("keyboardHide");
            }
        });
        activity.setVolumeChangeListener(new VolumeChangeListener() {
            @Override
            public void onVolumeUp() {
                calls.add("volumeUp");
            }

            @Override
            public void onVolumeDown() {
                calls.add("volumeDown");
            }
        });
        activity.dismissLoadingScreen();
        idle();
        assertEquals(0, countLoadingSquares(player));

        // Text input in a window of the app: Unity hears of it.
        EditText text = new EditText(activity);
        // The EditText is attached to the player so it sits in the activity's window;
        // showSoftInput on it then records "keyboardShow".
        player.addView(text);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(text, 0);
        idle();
        assertTrue(activity.isInputActive());
        // A touch hides the keyboard and reaches the player.
        player.removeView(text);
        // The down time and event time are the same, and (10, 10) lies inside the player; the very
        // same event object is later looked for among the player's injected events.
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.dispatchTouchEvent(touch);
        idle();
        assertFalse(activity.isInputActive());
        assertTrue(player.getInjectedEvents().contains(touch));
        // Input is already inactive when getInputState is called; the expected list at the end has
        // "keyboardHide" twice before the volume entry.
        activity.getInputState();
        idle();

        // This broadcast for the music stream is the only source of a volume callback in the
        // expected list, and that callback is "volumeDown".
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        idle();

        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back moves the task to the back rather than finishing the activity, and the key event is
        // still passed to the player.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(player.getInjectedEvents().contains(volume));
        assertTrue(player.getInjectedEvents().contains(back));

        // Pausing records "onPause", sends the "true" background message and stops the player.
        controller.pause();
        assertLastMessage("true");
        assertFalse(player.isRunning());
        assertEquals(List.of("keyboardShow", "keyboardHide", "keyboardHide", "volumeDown", "onPause"), calls);
    }

    private static int countLoadingSquares(UnityPlayer player) {
        int count = 0;
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof ImageView) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only the last sent message is compared; with no messages at all, get(-1) throws and the test
     * fails.
     */
    private static void assertLastMessage(String background) {
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertArrayEquals(new String[]{"NRNativeMediator", "SetMultiResumeBackground", background}, sent.get(sent.size() - 1));
    }

    private static void idle() {
        // idleFor moves the looper clock forward and runs every task due within those 500 ms,
        // delayed ones included; a plain idle() would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Writes each IUnityAndroidLifecycle callback's name into the shared list, so lifecycle calls
     * interleave in order with the input and volume entries.
     */
    static class RecordingLifecycle implements IUnityAndroidLifecycle {
        private final List<String> calls;

        RecordingLifecycle(List<String> calls) {
            this.calls = calls;
        }

        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onCreate() { calls.add("onCreate"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("onActivityResult"); }
    }
}
