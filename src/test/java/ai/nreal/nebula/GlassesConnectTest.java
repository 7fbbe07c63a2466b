package ai.nreal.nebula;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ai.nreal.nebula.sdk.GlassSdkManager;

import com.beltetec.nebula.controlmanager.GlassesTestRig;
import com.beltetec.nebula.controlmanager.control.receiver.UsbPermissionReceiver;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The glasses reach the launched MainActivity once Flutter has the permissions granted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class GlassesConnectTest {
    private static final String PERMISSION = "ai.nreal.nebula/request_permission";
    private Application app;
    private BinaryMessenger dart;

    @Before
    public void launch() throws Exception {
        ReflectionHelpers.setStaticField(GlassSdkManager.class, "instance", null);
        app = GlassesTestRig.start();
        AppHost.serveBoundServices(app);
        dart = ((MainActivity) AppHost.launch(app).get()).getFlutterEngine().getDartExecutor();
        dart.listen("ai.nreal.nebula/event", null);
    }

    @Test
    public void onConnectThePlatformIsToldOfTheGlasses() throws Exception {
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        dart.invokeFromDart(PERMISSION, "pushNotificationSuccess", null);
        await(() -> sentEvent(MainActivity.ACTION_DEVICE_PRE_ON_CONNECT));
        dart.invokeFromDart("ai.nreal.nebula/device", "glassActivationComplete", true);
        await(() -> sentEvent(MainActivity.ACTION_DEVICE_CONNECTED));
        assertTrue(ShadowLog.getLogsForTag("nebula_PlatformManager").stream()
                .anyMatch(item -> item.msg.startsWith("glassesPlugin: customerId = ")));
    }

    @Test
    public void aRefusedUsbPermissionIsAskedForAgain() throws Exception {
        UsbDevice glasses = GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, false);
        dart.invokeFromDart(PERMISSION, "pushNotificationSuccess", null);
        app.sendBroadcast(new Intent("ai.nreal.vid.pid." + AIR_VID + "." + AIR_PID)
                .setClass(app, UsbPermissionReceiver.class)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                .putExtra(UsbManager.EXTRA_DEVICE, glasses));
        await(() -> dart.getSent().stream().anyMatch(m -> "showUsbDecline".equals(m.name)));

        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(glasses, true);
        dart.invokeFromDart(PERMISSION, "requestUsbPermission", null);
        await(() -> sentEvent(MainActivity.ACTION_DEVICE_PRE_ON_CONNECT));
        assertTrue(sentEvent(MainActivity.ACTION_DEVICE_PRE_ON_CONNECT));
    }

    private boolean sentEvent(String action) {
        return dart.getSent().stream().anyMatch(m -> "event".equals(m.kind)
                && action.equals(((Map<?, ?>) m.value).get("action")));
    }
}
