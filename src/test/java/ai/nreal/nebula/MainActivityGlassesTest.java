/*
 * Drives MainActivity through its Flutter Dart executor, acting as the Dart side would. setUp
 * clears the SDK manager singleton, starts the glasses test rig and serves three bound services.
 * Each test then plugs simulated glasses in through the rig, invokes methods on the app's channels
 * and checks what the activity sent back. All helpers share the dart messenger that startApp sets,
 * so startApp or connect must run before sent, data, call or awaitSent. Beyond the channel
 * messages, the tests read the service layer's log lines, the Control state and the recorded
 * analytics events.
 */
package ai.nreal.nebula;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.sensorcalib.SensorService;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayInfo;

import com.beltetec.glasses.api.Control;
import com.beltetec.nebula.controlmanager.GlassesTestRig;
import com.beltetec.nebula.controlmanager.control.receiver.UsbPermissionReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;


import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The glasses as MainActivity joins them, driven from the Dart side of its channels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class MainActivityGlassesTest {
    /**
     * On this channel the activity sends maps with "action" and "data" keys, which sent and data
     * unpack.
     */
    static final String EVENT = "ai.nreal.nebula/event";
    static final String DEVICE = "ai.nreal.nebula/device";
    static final String PERMISSION = "ai.nreal.nebula/request_permission";
    /**
     * A regular expression, hence the escaped braces and brackets; it must match the whole log
     * line that carries the contents written to bias.json.
     */
    static final String BIAS = "setControllerTrackingConfig config \\{\"gyro\":\\[0.1,0.2,0.3\\]\\}";


    private Application app;
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        // GlassSdkManager keeps a static instance; clearing it gives each test a fresh manager
        // instead of one left over from an earlier test.
        ReflectionHelpers.setStaticField(GlassSdkManager.class, "instance", null);
        // The rig's application is the one every helper and broadcast below uses.
        app = GlassesTestRig.start();
        // Makes these services bindable, so that a bind from the app gets the binder each one
        // returns.
        AppHost.serve(app, AnalyticsService.class, LogDumpService.class, SensorService.class);
    }


    /** The app starts and Flutter, its permissions granted, starts the glasses. */
    private void startApp() {
        // setup creates, starts and resumes the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
        dart.listen(EVENT, null);
        dart.invokeFromDart(PERMISSION, "pushNotificationSuccess", null);
    }

    /** Plugged-in glasses up to the SDK start that Flutter asks for once the firmware is checked. */
    private UsbDevice connect() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        startApp();
        // glassActivationComplete is only invoked after PRE_ON_CONNECT has been seen, and
        // CONNECTED must then follow; failedSdkStartGivesDeviceFail relies on the same order.
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_PRE_ON_CONNECT);
        dart.invokeFromDart(DEVICE, "glassActivationComplete", true);
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_CONNECTED);
        return glasses;
    }

    /** The events' actions and the methods invoked on the channel, in order. */
    private List<String> sent(String channel) {
        List<String> sent = new ArrayList<>();
        for (BinaryMessenger.Message m : dart.getSent()) {
            if (m.channel.equals(channel)) {
                // An event map becomes its action, and any other message becomes its name and
                // value joined by a space, for example "requestUsbPermission true".
                sent.add(m.value instanceof Map ? (String) ((Map<?, ?>) m.value).get("action") : m.name + " " + m.value);
            }
        }
        return sent;
    }

    /** The data of the event with this action. */
    private Object data(String action) {
        for (BinaryMessenger.Message m : dart.getSent()) {
            // Returns the data of the first event with this action, or null if none was sent.
            if (m.channel.equals(EVENT) && m.value instanceof Map && action.equals(((Map<?, ?>) m.value).get("action"))) {
                return ((Map<?, ?>) m.value).get("data");
            }
        }
        return null;
    }

    private void awaitSent(String channel, String item) throws InterruptedException {
        // The rig's await is given the check first; the assertion then repeats it, so a failure
        // message shows the whole list of what was sent.
        await(() -> sent(channel).contains(item));
        assertTrue(sent(channel).toString(), sent(channel).contains(item));
    }

    /** The user's answer to the app's request, as the system sends it to the request's receiver. */
    private void answerPermission(UsbDevice glasses, boolean granted) {
        // An explicit broadcast to UsbPermissionReceiver whose action is built from the vendor and
        // product ids, carrying the two extras that the system puts in a USB permission result.
        app.sendBroadcast(new Intent("ai.nreal.vid.pid." + AIR_VID + "." + AIR_PID)
                .setClass(app, UsbPermissionReceiver.class)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
                .putExtra(UsbManager.EXTRA_DEVICE, glasses));
    }

    private Object call(String channel, String method, Object args) {
        // Returns only the reply's success value; tests that expect an error read errorCode from
        // the reply instead.
        return dart.invokeFromDart(channel, method, args).value;
    }

    /** What the glasses' service layer logged, as it logs each call that reaches the device. */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NRServiceControl")) {
            // String.matches needs the pattern to cover the entire message, not just part of it.
            if (item.msg.matches(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void plugInConnectsAndUnplugDisconnects() throws Exception {
        UsbDevice glasses = connect();
        // An exact list, so no other event may come before or between these four.
        assertEquals(List.of(MainActivity.ACTION_DEVICE_IDENTIFIED, MainActivity.ACTION_DEVICE_IDENTIFIED_FINISH,
                MainActivity.ACTION_DEVICE_PRE_ON_CONNECT, MainActivity.ACTION_DEVICE_CONNECTED), sent(EVENT));
        // The CONNECTED event's data must equal what getDeviceInfo answers afterwards.
        assertEquals(call(DEVICE, "getDeviceInfo", null), data(MainActivity.ACTION_DEVICE_CONNECTED));
        // On connect the platform is told of the glasses.
        assertTrue(ShadowLog.getLogsForTag("nebula_PlatformManager").stream()
                .anyMatch(item -> item.msg.startsWith("glassesPlugin: customerId = ")));

        GlassesTestRig.plugOut(app, glasses);
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_DISCONNECTED);
        // After the unplug, the SDK is reported as stopped.
        assertEquals(false, call(DEVICE, "isSdkStarted", null));
    }

    @Test
    public void refusedPermissionAsksFlutterToShowTheDeclineAndIsAskedForAgain() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, false);
        startApp();
        answerPermission(glasses, false);
        awaitSent(PERMISSION, "showUsbDecline ");
        // A refusal stops the events after IDENTIFIED, before any PRE_ON_CONNECT.
        assertEquals(List.of(MainActivity.ACTION_DEVICE_IDENTIFIED), sent(EVENT));

        // The shadow now grants permission, so the request Flutter sends next succeeds and the
        // connection proceeds.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(glasses, true);
        dart.invokeFromDart(PERMISSION, "requestUsbPermission", null);
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_PRE_ON_CONNECT);
    }

    @Test
    public void failedSdkStartGivesDeviceFail() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        startApp();
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_PRE_ON_CONNECT);
        // The glasses are gone before their detach reaches the app.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(glasses);
        dart.invokeFromDart(DEVICE, "glassActivationComplete", true);
        awaitSent(EVENT, MainActivity.ACTION_DEVICE_FAIL);
        // The FAIL event carries 2 as its data, and CONNECTED is never sent.
        assertEquals(2, data(MainActivity.ACTION_DEVICE_FAIL));
        assertFalse(sent(EVENT).contains(MainActivity.ACTION_DEVICE_CONNECTED));
    }

    @Test
    public void deviceSettingsReachTheGlassesAndReadBack() throws Exception {
        startApp();
        // Before any glasses are connected, getDeviceInfo answers with error code "2" and the
        // other getters give defaults: false, 0 or -1; every setter returns false.
        assertEquals("2", dart.invokeFromDart(DEVICE, "getDeviceInfo", null).errorCode);
        assertEquals(false, call(DEVICE, "isSdkStarted", null));
        assertEquals(0, call(DEVICE, "getGlassesType", null));
        assertEquals(false, call(DEVICE, "setSleepTime", 300));
        assertEquals(-1, call(DEVICE, "getSleepTime", null));
        assertEquals(false, call(DEVICE, "setOledBrightness", 3));
        assertEquals(-1, call(DEVICE, "getOledBrightness", null));
        assertEquals(false, call(DEVICE, "setDisplayDuty", 40));
        assertEquals(-1, call(DEVICE, "getDisplayDuty", null));
        assertEquals(false, call(DEVICE, "setScreenColor", 8));
        assertEquals(-1, call(DEVICE, "getScreenColor", null));

        connect();
        assertEquals(true, call(DEVICE, "isSdkStarted", null));
        // With the test's vendor and product ids, the type now reads 2 where it read 0 before
        // connecting.
        assertEquals(2, call(DEVICE, "getGlassesType", null));
        // The app's stored settings reach the glasses on connect.
        assertEquals(600, call(DEVICE, "getSleepTime", null));
        assertEquals(true, call(DEVICE, "setSleepTime", 300));
        assertEquals(300, call(DEVICE, "getSleepTime", null));
        assertEquals(true, call(DEVICE, "setOledBrightness", 3));
        assertEquals(3, call(DEVICE, "getOledBrightness", null));
        assertEquals(true, call(DEVICE, "setDisplayDuty", 40));
        assertEquals(40, call(DEVICE, "getDisplayDuty", null));
        assertEquals(true, call(DEVICE, "setScreenColor", 8));
        assertEquals(8, call(DEVICE, "getScreenColor", null));
        dart.invokeFromDart(DEVICE, "setRGBMode", true);
        // Read straight from Control, because setRGBMode returns nothing to the channel.
        assertEquals(1, Control.getInstance().nativeGetRGBCameraState());
        dart.invokeFromDart(DEVICE, "setLeftRightHand", 1);
        // The hand setting reaches the device as a user profile JSON, logged with its result.
        assertTrue(logged("setUserProfile jsonStr \\{\"hand\":1\\} result= 0"));
    }

    @Test
    public void connectBindsSensorCalibrationAndHandsTheBiasOn() throws Exception {
        // bias.json goes in the root of the external files directory, before connect, so it exists
        // when the bias is handed on.
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(""), "bias.json"))) {
            writer.write("{\"gyro\":[0.1,0.2,0.3]}\n");
        }
        connect();
        // The bias arrives some time after connect, so the test waits for its log line.
        await(() -> logged(BIAS));
        assertTrue(logged(BIAS));
    }

    @Test
    public void glassesEventsReachAnalyticsAndThe2DKeyTurnsToMode1() throws Exception {
        connect();
        // Calls Control's static callbacks as if they came from the device, then idles so that
        // work posted to the main looper runs.
        Control.onGlassesControlMsg(1);
        Control.onGlassesControlMsg(2);
        Control.onGlassesControlHardwareEvents(7, 8, 0, 0, 0, new byte[]{0x0A, (byte) 0xFF});
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(null).getEvents()) {
            // Only hardware_log entries get their description appended, so the list can be
            // compared with plain event names.
            events.add(e.name + (e.name.equals("hardware_log") ? " " + e.params.getString("description") : ""));
        }
        assertTrue(events.toString(), events.containsAll(List.of("nebula_glasses_wear_duration", "hardware_log Cv8=")));

        // A 3840-wide HDMI display; idling lets display listeners run before the switch to mode 3.
        int wide = ShadowDisplayManager.addDisplay("w3840dp-h1080dp", "HDMI");
        shadowOf(Looper.getMainLooper()).idle();
        GlassSdkManager.getInstance().switchMode(3, "button_click");
        assertEquals(3, GlassSdkManager.getInstance().getCurrentDisplayMode());
        // The glasses' own key drops their 3D display.
        ShadowDisplayManager.removeDisplay(wide);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GlassSdkManager.getInstance().getCurrentDisplayMode());
    }

    @Test
    public void usbChannelsAnswerFromThePermissionAndThePlugEvents() throws Exception {
        startApp();
        String status = "ai.nreal.nebula/usb_status";
        String plug = "ai.nreal.nebula/usb_plug";
        // Before any glasses are plugged in: no permission, type -1, and not other glasses.
        assertEquals(false, call(status, "hasPermission", null));
        assertEquals(-1, call(status, "getGlassesType", null));
        assertEquals(false, call(plug, "isOtherGlasses", null));

        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        // No request is needed here, because the glasses are plugged in with permission already
        // granted.
        assertEquals(true, call(status, "hasPermission", null));
        assertEquals(2, call(status, "getGlassesType", null));
        dart.invokeFromDart(status, "requestUsbPermission", null);
        answerPermission(glasses, true);
        // The result of requestUsbPermission comes back on the status channel as a method call
        // with value true.
        awaitSent(status, "requestUsbPermission true");

        // Glasses of the same maker that the app does not know: their display names them.
        int other = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI");
        // The display's info is edited to name a product, and the shadow's changeDisplay is then
        // called by reflection to apply it to display other.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(other);
        info.deviceProductInfo = new DeviceProductInfo("Glasses", "ZZZ", "9999", 2023, DeviceProductInfo.CONNECTION_TO_SINK_DIRECT);
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, other), ClassParameter.from(DisplayInfo.class, info));
        // Same vendor id but a product id one higher than AIR_PID.
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID + 1, true);
        awaitSent(plug, "callbackOtherGlasses true");
        assertEquals(true, call(plug, "isOtherGlasses", null));
    }
}
