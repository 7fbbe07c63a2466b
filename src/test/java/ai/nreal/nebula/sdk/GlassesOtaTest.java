package ai.nreal.nebula.sdk;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.NebulaApplication;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import com.sun.net.httpserver.HttpServer;

import dalvik.system.PathClassLoader;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The glasses' firmware update as the Dart side drives it on the device channel, with its events
 * on the event channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesOtaTest.App.class)
public class GlassesOtaTest {
    private static final String DEVICE = "ai.nreal.nebula/device";
    private static final String EVENT = "ai.nreal.nebula/event";

    /** The app, its classes through a dex class loader that finds the native libraries, as on Android. */
    public static class App extends NebulaApplication {
        private ClassLoader mClassLoader;

        @Override
        public ClassLoader getClassLoader() {
            if (mClassLoader == null) {
                mClassLoader = new PathClassLoader("", System.getProperty("java.library.path"), super.getClassLoader());
            }
            return mClassLoader;
        }
    }

    private Application app;
    private BinaryMessenger dart;
    private String id;
    private HttpServer server;
    private final List<String> checks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(GlassSdkManager.class, "instance", null);
        app = GlassesTestRig.start();
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        id = String.valueOf(System.nanoTime());
        // the services MainActivity binds at its start
        for (Class<? extends Service> type : List.of(AnalyticsService.class, LogDumpService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        // the firmware server, on loopback
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            checks.add(exchange.getRequestURI().getPath());
            byte[] body = "{\"code\":200,\"data\":{\"firmwarePackages\":[]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen(EVENT, null);
        dart.invokeFromDart("ai.nreal.nebula/fw_cache", "fwSetConfig", "http://127.0.0.1:" + server.getAddress().getPort());
        dart.invokeFromDart("ai.nreal.nebula/request_permission", "pushNotificationSuccess", null);
        await(() -> events().contains("device_Identified_finish"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        AnalyticsProxy.release();
        LogDumpServiceProxyHelper.release();
    }

    @Test
    public void startOtaUpdatesTheGlassesAndFinishesAfterTheReconnect() throws Exception {
        String root = firmware("dsp");
        dart.invokeFromDart(DEVICE, "getOtaNum", root);
        await(() -> sent("getOtaNum") != null);
        assertEquals(3, sent("getOtaNum"));

        assertEquals("", dart.invokeFromDart(DEVICE, "startOta", root).value);
        await(() -> events().contains("device_ota_finished"));
        List<String> events = events();
        assertTrue(events.toString(), events.contains("device_need_ota 0"));
        assertTrue(events.toString(), events.contains("device_ota {video=100}"));
        assertTrue(events.toString(), events.contains("device_ota {audio=100}"));

        dart.invokeFromDart(DEVICE, "otaCheckDp", null);
        await(() -> sent("otaCheckDp") != null);
        assertEquals(1, sent("otaCheckDp"));
    }

    @Test
    public void aFailedForcedUpdateReportsTheDeviceFailure() throws Exception {
        firmware("");
        dart.invokeFromDart(DEVICE, "forceUpdateOta", null);
        await(() -> events().contains("device_disconnected"));
        List<String> events = events();
        assertTrue(events.toString(), events.contains("device_ota {video=100}"));
        assertTrue(events.toString(), events.indexOf("device_fail 1") < events.indexOf("device_disconnected"));
        assertFalse(events.toString(), events.contains("device_ota_finished"));
    }

    @Test
    public void newGlassesStartTheFirmwareCheckAtMostEveryFourHours() throws Exception {
        await(() -> !checks.isEmpty());
        assertEquals(List.of("/api/nebula/v1/isc/device/firmwares"), checks);
        // the same glasses again, within four hours
        GlassesTestRig.plugOut(app, GlassesTestRig.device(AIR_VID, AIR_PID));
        await(() -> events().contains("device_disconnected"));
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        await(() -> events().lastIndexOf("device_Identified_finish") > events().indexOf("device_disconnected"));
        Thread.sleep(300);
        assertEquals(1, checks.size());
    }

    /** Each event's action, with its data when there is some. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (BinaryMessenger.Message message : dart.getSent()) {
            if (EVENT.equals(message.channel) && message.value instanceof Map) {
                Map<?, ?> event = (Map<?, ?>) message.value;
                events.add(event.get("action") + (event.get("data") == null || "".equals(event.get("data")) ? "" : " " + event.get("data")));
            }
        }
        return events;
    }

    private Object sent(String method) {
        for (BinaryMessenger.Message message : dart.getSent()) {
            if (DEVICE.equals(message.channel) && method.equals(message.name)) {
                return message.value;
            }
        }
        return null;
    }

    /** The download folder as the firmware download leaves it, for air glasses (hardware code 2). */
    private String firmware(String dspContent) throws Exception {
        File root = app.getExternalCacheDir();
        File air = new File(root, "air");
        assertTrue(air.mkdirs());
        write(new File(root, "glasses.cfg"), "{\"2\":\"air\"}");
        write(new File(air, "glasses.cfg"), "{\"mcu\":\"mcu-" + id + ".bin\",\"dp\":\"dp-" + id
                + ".bin\",\"dsp\":\"dsp-" + id + ".bin\"}");
        write(new File(air, "mcu-" + id + ".bin"), "mcu");
        write(new File(air, "dp-" + id + ".bin"), "dp");
        write(new File(air, "dsp-" + id + ".bin"), dspContent);
        return root.getAbsolutePath();
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
