/*
 * Sends an explicit broadcast to IntentReceiver and checks that the callback set through
 * SetIntentCallback gets the intent's action and its data URI as a string. The callback is static
 * state, so tearDown clears it before the next test runs.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentReceiverTest {
    @After
    public void tearDown() {
        IntentReceiver.SetIntentCallback(null);
    }

    @Test
    public void aBroadcastReachesTheCallbackUnitySet() {
        // An array because the lambda can only capture effectively final locals; slot 0 holds the
        // action and slot 1 the data.
        String[] received = new String[2];
        IntentReceiver.SetIntentCallback((action, data) -> {
            received[0] = action;
            received[1] = data;
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.example.OPEN", Uri.parse("nreal://space/home"));
        intent.setComponent(new ComponentName(app, IntentReceiver.class));
        // An extra that must not change the pair the callback receives.
        intent.putExtra("ignored", true);
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{"com.example.OPEN", "nreal://space/home"}, received);
    }
}
