/*
 * Robolectric tests for the display-mode notification service with glasses connected through
 * ConnectedGlasses. startService drains the intents that GlassSdkManager queued and starts
 * DisplayModeService with the last one. shown() inflates the notification's big content view so
 * that the tests can read its button states. The tests cover the mode buttons working through
 * SwitchModeActivity and PlaceholderActivity, the broadcast receiver switching, closing and ending
 * the process, and an account token fetched over a binding after a sign-up and login on the
 * Flutter channel. The main looper only advances by the durations the tests give, which lets
 * delayed notification refreshes run.
 */
package ai.nreal.nebula.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.AppHost;
import ai.nreal.nebula.GlassesNebulaTestApp;
import ai.nreal.nebula.R;
import ai.nreal.nebula.activity.PlaceholderActivity;
import ai.nreal.nebula.sdk.ConnectedGlasses;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.smallscreen.SwitchModeActivity;
import ai.nreal.nebula.unity.AccountManager;
import ai.nreal.nebula.unity.AccountResultListener;
import ai.nreal.nebula.user.Auth0AccountPlugin;
import ai.nreal.nebula.util.DebugSetting;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class DisplayModeServiceTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Shared with the other helpers, which take their context and shadow from this
        // application.
        app = ConnectedGlasses.app();
        // The notification checks read this manager's shadow, keyed by
        // DisplayModeService.NOTIFY_ID.
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Signed in: the notification offers the modes rather than only "running".
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(DebugSetting.USER_TOKEN, "token").commit();
    }

    /** Starts the service as the app does: with the last intent that GlassSdkManager sent it. */
    private void startService() {
        // Stays null if no intent for DisplayModeService was queued, and the service is then built
        // with a null intent.
        Intent last = null;
        // Each getNextStartedService call removes the intent it returns, so the loop empties the
        // queue and skips intents for other services.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (DisplayModeService.class.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        // Flags 0 and start id 1; the stop intent in the first test uses start id 2.
        Robolectric.buildService(DisplayModeService.class, last).create().startCommand(0, 1);
        // Runs work the service posts to the main looper, such as the first notification update,
        // before a test reads it.
        idle(Duration.ofMillis(200));
    }

    private static void idle(Duration time) {
        // Runs only the main-looper tasks that fall due within the given time, so a refresh posted
        // after DELAY_TIME needs at least that much idling.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private View shown() {
        // Returns null when no notification is showing, and the next line would then throw.
        Notification notification = shadowOf(notifications).getNotification(DisplayModeService.NOTIFY_ID);
        // The RemoteViews are applied under a throwaway FrameLayout to build real views whose
        // enabled state and text can be checked.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void buttonsSwitchThroughTheGlassesScreenAndMinusOneRemovesTheNotification() throws Exception {
        // The value connect returns is kept and handed to enter3D later.
        int flat = ConnectedGlasses.connect(app);
        startService();
        View view = shown();
        // The button for the current mode is disabled, so on connecting the big-screen button is
        // off, the 3D row is hidden and the small-screen label shows its cast text.
        assertFalse(view.findViewById(R.id.iv_screen_big).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.ll_tv_mr_3d).getVisibility());
        assertEquals(app.getString(R.string.cast_screen_small), ((TextView) view.findViewById(R.id.tv_screen_small)).getText());

        ConnectedGlasses.enter3D(app, flat);
        // The notification refresh runs after DisplayModeService.DELAY_TIME, so idling for exactly
        // that long makes it visible.
        idle(Duration.ofMillis(DisplayModeService.DELAY_TIME));
        assertFalse(shown().findViewById(R.id.iv_mr_3d).isEnabled());

        // A click on the big-screen button starts SwitchModeActivity; setup() takes it through
        // create, start and resume.
        shown().findViewById(R.id.iv_screen_big).performClick();
        Intent toBig = shadowOf(app).getNextStartedActivity();
        assertEquals(SwitchModeActivity.class.getName(), toBig.getComponent().getClassName());
        ActivityController<SwitchModeActivity> switcher = Robolectric.buildActivity(SwitchModeActivity.class, toBig).setup();
        // In 3D the switch to 2D is handed to the placeholder on the glasses' display.
        Intent placeholder = shadowOf(switcher.get()).getNextStartedActivity();
        assertEquals(PlaceholderActivity.class.getName(), placeholder.getComponent().getClassName());
        // The mode is still 3D while the placeholder is only requested. It becomes 2D once the
        // placeholder activity is set up.
        assertTrue(GlassSdkManager.getInstance().is3DMode());
        Robolectric.buildActivity(PlaceholderActivity.class, placeholder).setup();
        assertFalse(GlassSdkManager.getInstance().is3DMode());
        idle(Duration.ofMillis(DisplayModeService.DELAY_TIME));
        // Back in 2D after the delay, the big-screen button is disabled again.
        assertFalse(shown().findViewById(R.id.iv_screen_big).isEnabled());

        // A display_mode of -1 tells the service to remove its notification; the test checks this
        // right away, with no idling.
        Intent stop = new Intent(app, DisplayModeService.class).putExtra("display_mode", -1);
        Robolectric.buildService(DisplayModeService.class, stop).create().startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(DisplayModeService.NOTIFY_ID));
    }

    @Test
    public void receiverSwitchesClosesAndEndsTheApp() throws Exception {
        ConnectedGlasses.connect(app);
        startService();
        // Marks an activity as resumed in GlassSdkManager before the broadcasts are sent.
        GlassSdkManager.getInstance().setActivityResumed(true);
        // The action name and a display_mode extra of 3 ask for 3D.
        app.sendBroadcast(new Intent("display_switch_3d").putExtra("display_mode", 3));
        idle(Duration.ofMillis(DisplayModeService.DELAY_TIME));
        assertTrue(GlassSdkManager.getInstance().is3DMode());
        // The 2D switch carries a key_from_event extra, and the notification is still there
        // afterwards.
        app.sendBroadcast(new Intent("display_switch_2d").putExtra("display_mode", 1).putExtra("key_from_event", "space"));
        idle(Duration.ofMillis(DisplayModeService.DELAY_TIME));
        assertFalse(GlassSdkManager.getInstance().is3DMode());
        assertNotNull(shadowOf(notifications).getNotification(DisplayModeService.NOTIFY_ID));

        // On disconnect GlassSdkManager's plain 2D broadcast closes the notification.
        GlassSdkManager.getInstance().onRealDisconnect();
        // Ten milliseconds of idling is enough for the broadcast to be handled and the
        // notification cancelled.
        idle(Duration.ofMillis(10));
        assertNull(shadowOf(notifications).getNotification(DisplayModeService.NOTIFY_ID));

        app.sendBroadcast(new Intent("display_switch_close_app"));
        idle(Duration.ofMillis(10));
        // Robolectric's ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Other apps bind the service for the signed-in user's token (issue 9's accounts). */
    @Test
    public void otherAppsGetTheSignedInUsersTokenThroughTheBinding() throws Exception {
        AppHost.serveBoundServices(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine hosts Auth0AccountPlugin so that its method channel can be called as Dart
        // would call it.
        FlutterEngine engine = new FlutterEngine(activity);
        engine.getPlugins().add(new Auth0AccountPlugin(activity));
        BinaryMessenger dart = engine.getDartExecutor();
        // A null handler leaves the plugin's event channel with no listener, so events sent on it
        // go nowhere.
        dart.listen("ai.nreal.nebula/auth0_account_event", null);
        // Slot 0 receives a token and slot 1 a failure text; the array lets the anonymous listener
        // write results back.
        String[] answer = new String[2];
        AccountResultListener listener = new AccountResultListener() {
            @Override public void onSuccess(String token) { answer[0] = token; }
            @Override public void onFailure(String message, int code) { answer[1] = "failure " + code; }
        };
        AccountManager accounts = new AccountManager(activity);

        accounts.getUserToken(listener);
        idle(Duration.ZERO);
        // Before any login through the plugin, the request fails with code 2 and gives no token,
        // even though setUp stored a token in preferences.
        assertEquals("failure 2", answer[1]);
        assertNull(answer[0]);

        Map<String, String> user = new HashMap<>();
        // A random address gives each run a new account for the signup that follows.
        user.put("email", UUID.randomUUID() + "@mail.example");
        user.put("password", "secret");
        dart.invokeFromDart("ai.nreal.nebula/auth0_account", "signup", user);
        // Signup is called before login, with the same email and password.
        dart.invokeFromDart("ai.nreal.nebula/auth0_account", "login", user);
        idle(Duration.ZERO);
        accounts.getUserToken(listener);
        idle(Duration.ZERO);
        // After the login the same request returns a token.
        assertNotNull(answer[0]);
    }
}
