/*
 * Drives the request_permission channel of a fully launched MainActivity through permission
 * dialogs and round trips to the settings screens. launch serves the bound services, starts the
 * activity through AppHost, and notes how many messages had already been sent, so that told
 * returns only what each step adds. Runtime permissions are answered through answer, which
 * delivers the dialog's result to the activity. Custom permissions such as the overlay are granted
 * by changing shadow state and then pausing and resuming the activity. After that the plugin
 * reports the next missing permission, or permissionSuccess.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import ai.nreal.nebula.AppHost;
import ai.nreal.nebula.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The request_permission channel of the launched MainActivity, which hands it the results. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/request_permission";
    private Application app;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;
    /**
     * Count of sent messages that told has already read; messages before this index are ignored.
     */
    private int seen;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.serveBoundServices(app);
        controller = AppHost.launch(app);
        activity = (MainActivity) controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Starting the count here skips the messages sent during launch.
        seen = dart.getSent().size();
    }

    @Test
    public void allGrantedThenTheOverlayFromSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        // _requestAll asks for the five runtime permissions checked below in one dialog. The
        // overlay is not among them; it is prompted for after the dialog.
        dart.invokeFromDart(CHANNEL, "_requestAll", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO), Set.of(asked.requestedPermissions));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        answer(asked, PackageManager.PERMISSION_GRANTED);
        // With all five granted but overlay drawing still off, the channel tells Flutter to prompt
        // for the float_window setting.
        assertEquals(List.of("showSettingAgain float_window"), told());

        dart.invokeFromDart(CHANNEL, "requestToSetting", null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming after the overlay is allowed makes the activity check again. With
        // nothing left missing, it sends permissionSuccess with a null value.
        controller.pause().resume();
        assertEquals(List.of("permissionSuccess null"), told());
    }

    @Test
    public void aDeniedPermissionIsAskedAgainThenSentToSettings() {
        dart.invokeFromDart(CHANNEL, "_request", new ArrayList<>(List.of(Manifest.permission.CAMERA)));
        // The rationale flag is set before the denial is delivered, so the denial counts as one
        // that may be asked again, and the answer is showAgain.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("showAgain " + Manifest.permission.CAMERA), told());

        dart.invokeFromDart(CHANNEL, "requestAgain", null);
        // The second denial arrives with the rationale flag cleared, which is Android's sign that
        // the user will not be asked again. The answer becomes showSettingAgain, and
        // requestToSetting then opens the app details screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("showSettingAgain " + Manifest.permission.CAMERA), told());
        dart.invokeFromDart(CHANNEL, "requestToSetting", null);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:ai.nreal.nebula.universal", details.getDataString());
    }

    @Test
    public void moreThanTenUngrantedPermissionsAreAllAsked() {
        List<String> wanted = List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS);
        // Eleven ungranted permissions go in one call, and all eleven must appear in the single
        // dialog that is shown.
        dart.invokeFromDart(CHANNEL, "_request", new ArrayList<>(wanted));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Set.copyOf(wanted), Set.of(asked.requestedPermissions));
    }

    @Test
    public void customPermissionsAreTurnedOnInSettingsOneByOne() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowSettings.setCanDrawOverlays(false);
        // Four custom names are requested in one call. The steps table gives the order the plugin
        // prompts for them, which differs from the order they were passed in.
        dart.invokeFromDart(CHANNEL, "_request",
                new ArrayList<>(List.of("float_window", "power", "install", "openNotification")));
        // Each row holds the name expected in showSettingAgain, the settings action the next
        // requestToSetting must open, and the change that grants that permission.
        Object[][] steps = {
                {"openNotification", Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                        (Runnable) () -> shadowOf(notifications).setNotificationsEnabled(true)},
                {"install", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        (Runnable) () -> shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true)},
                {"power", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        (Runnable) () -> shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true)},
                {"float_window", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        (Runnable) () -> ShadowSettings.setCanDrawOverlays(true)}};
        // Each pass checks the single prompt, opens the matching settings screen, grants the
        // permission, then pauses and resumes so that the plugin checks again and prompts for the
        // next one.
        for (Object[] step : steps) {
            assertEquals(List.of("showSettingAgain " + step[0]), told());
            dart.invokeFromDart(CHANNEL, "requestToSetting", null);
            assertEquals(step[1], shadowOf(app).getNextStartedActivity().getAction());
            ((Runnable) step[2]).run();
            controller.pause().resume();
        }
        // After the fourth grant nothing is missing, so permissionSuccess is sent.
        assertEquals(List.of("permissionSuccess null"), told());
    }

    /** The system's answer to the permission dialog that the request opened. */
    private void answer(ShadowActivity.PermissionsRequest asked, int result) {
        // Every permission in the request gets the same result.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        // The permission dialog was started for a result. It is answered with the requested names
        // and one result per name as extras.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** What Java told Flutter on the channel since the last look. */
    private List<String> told() {
        // Idling the main looper first lets queued channel messages be sent before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<BinaryMessenger.Message> sent = dart.getSent();
        List<String> told = new ArrayList<>();
        for (BinaryMessenger.Message m : sent.subList(seen, sent.size())) {
            // Messages on other channels are skipped. Each kept message becomes its name, a space
            // and its value, so a null value shows as null.
            if (CHANNEL.equals(m.channel)) {
                told.add(m.name + " " + m.value);
            }
        }
        // Moving seen to the end means the next call returns only newer messages.
        seen = sent.size();
        return told;
    }
}
