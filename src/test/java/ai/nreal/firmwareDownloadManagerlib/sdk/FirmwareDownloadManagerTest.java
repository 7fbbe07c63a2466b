/*
 * Tests the firmware check and download against a loopback HTTP server that imitates the firmware
 * service. The check endpoint records the request and its headers and answers with two packages,
 * hardware codes 2 and 9, each listing dp, mcu and dsp files. The file endpoint serves a body
 * derived from the file name, whose MD5 matches the listed checksum unless a test changes
 * dpChecksum. Downloads can be held with downloadGate so a test can try a second start while one
 * is running. The first test drives the manager over the Flutter channel, and the second calls the
 * singleton directly.
 */
package ai.nreal.firmwareDownloadManagerlib.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.nreal.nebula.flutterPlugin.FlutterConfig;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Firmware check and download against the firmware server, served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadManagerTest {
    /**
     * Name of the method channel on which the Dart side sets the host, starts the work and asks
     * for the firmware path.
     */
    private static final String FW_CACHE = "ai.nreal.nebula/fw_cache";
    private HttpServer server;
    private String host;
    /**
     * Header names are stored lowercased and keep only their first value, so assertions do not
     * depend on how the client capitalises them.
     */
    private final Map<String, String> checkHeaders = new ConcurrentHashMap<>();
    /**
     * Request URIs in arrival order; the server threads append while the test thread reads, hence
     * the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Count zero lets downloads answer at once; a test swaps in a latch of one to hold them. It is
     * volatile because server threads read it.
     */
    private volatile CountDownLatch downloadGate = new CountDownLatch(0);
    /**
     * By default this is the MD5 of "dp-1", the exact body served for dp.bin, so the dp file
     * passes its check.
     */
    private String dpChecksum;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // NebulaApplication: its start inits the firmware download
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        dpChecksum = md5("dp-1");
        server.createContext("/api/nebula/v1/isc/device/firmwares", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.getRequestHeaders().forEach((k, v) -> checkHeaders.put(k.toLowerCase(), v.get(0)));
            respond(exchange, checkResponse());
        });
        server.createContext("/fw/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            try {
                // Waits at most five seconds and then answers anyway, so a latch that is never
                // released only slows the test.
                downloadGate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            String path = exchange.getRequestURI().getPath();
            // The body is derived from the file name, for example /fw/2/mcu.bin gives "mcu-1",
            // whose MD5 is the checksum listed for it.
            respond(exchange, path.substring(path.lastIndexOf('/') + 1).replace(".bin", "-1"));
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still held on the gate before stopping the server with no grace
        // period.
        downloadGate.countDown();
        server.stop(0);
    }

    @Test
    public void fwCacheChannelStartsTheCheckAndDownloadsEachKnownPackage() throws Exception {
        // Registering FlutterConfig on the engine sets up the fw_cache channel; the path stays
        // empty until start has run and finished.
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new FlutterConfig());
        BinaryMessenger dart = engine.getDartExecutor();
        assertEquals(true, dart.invokeFromDart(FW_CACHE, "fwSetConfig", host).value);
        assertEquals("", dart.invokeFromDart(FW_CACHE, "getFwPath", null).value);
        assertEquals(true, dart.invokeFromDart(FW_CACHE, "start", null).value);

        // Polls until a non-empty path comes back, which marks the end of the download.
        await(() -> !"".equals(dart.invokeFromDart(FW_CACHE, "getFwPath", null).value));
        String root = (String) dart.invokeFromDart(FW_CACHE, "getFwPath", null).value;
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), root);
        String check = requests.get(0);
        assertTrue(check, check.startsWith("/api/nebula/v1/isc/device/firmwares?"));
        assertTrue(check, check.contains("packageName=" + app.getPackageName()));
        assertFalse(checkHeaders.get("x-nr-deviceid").isEmpty());
        assertEquals("3.8.1", checkHeaders.get("x-nr-appversion"));
        // the package of an unknown hardware code is not fetched
        assertFalse(requests.toString(), requests.toString().contains("/fw/9/"));

        // The top-level glasses.cfg maps hardware code "2" to the "air" folder holding that
        // package's files and its own config.
        assertEquals("air", new JSONObject(read(new File(root, "glasses.cfg"))).getString("2"));
        File air = new File(root, "air");
        for (String part : new String[]{"dp", "mcu", "dsp"}) {
            assertEquals(part + "-1", read(new File(air, part + ".bin")));
        }
        JSONObject info = new JSONObject(read(new File(air, "glasses.cfg")));
        assertEquals("id-1", info.getString("identification"));
        assertEquals("mcu.bin", info.getString("mcu"));
        assertTrue(info.getBoolean("dpNeedUpdate"));
    }

    @Test
    public void refusesWrongChecksumEmptySettingsAndARunningDownload() throws Exception {
        // A process-wide singleton, so the checks below act on the same instance the channel would
        // use.
        FirmwareDownloadManager manager = FirmwareDownloadManager.getInstance();
        manager.setUUid("uuid-1");
        // Start is refused when either the host or the UUID is empty.
        manager.setHostUrl("");
        assertFalse(manager.start());
        manager.setHostUrl(host);
        manager.setUUid("");
        assertFalse(manager.start());

        // A dp checksum that cannot match, plus a held download gate, keeps this run busy and
        // makes it fail.
        dpChecksum = "0123";
        downloadGate = new CountDownLatch(1);
        manager.setUUid("uuid-1");
        assertTrue(manager.start());
        // More than one request means the check is done and a download is held at the gate, so the
        // second start is refused while running.
        await(() -> requests.size() > 1);
        assertFalse(manager.start());
        downloadGate.countDown();
        // isRunning is private, so it is read by reflection until the failed run ends.
        await(() -> !(boolean) ReflectionHelpers.getField(manager, "isRunning"));
        // After the checksum failure there is no firmware path and no "air" folder left in the
        // cache.
        assertNull(manager.getFirmwarePath());
        assertEquals(0, app.getExternalCacheDir().listFiles(f -> f.getName().startsWith("air")).length);
    }

    /**
     * Answers with code 200 and packages for hardware codes 2 and 9. The checked exceptions from
     * building the JSON are rethrown unchecked so the handler lambda can use it.
     */
    private String checkResponse() {
        try {
            JSONObject data = new JSONObject().put("firmwarePackages", new JSONArray()
                    .put(firmwarePackage("2", "id-1")).put(firmwarePackage("9", "id-9")));
            return new JSONObject().put("code", 200).put("data", data).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each file points under /fw/<code>/ on this server and is required. Its checksum is the MD5
     * of the served body, except dp, which uses dpChecksum.
     */
    private JSONObject firmwarePackage(String code, String identification) throws Exception {
        JSONArray files = new JSONArray();
        for (String part : new String[]{"dp", "mcu", "dsp"}) {
            files.put(new JSONObject().put("fileType", part).put("fileName", part + ".bin")
                    .put("filePath", host + "/fw/" + code + "/" + part + ".bin")
                    .put("checksum", part.equals("dp") ? dpChecksum : md5(part + "-1")).put("isRequire", true));
        }
        return new JSONObject().put("hardwareCode", code).put("identification", identification).put("files", files);
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length is sent as the content length before writing; closing the stream
        // ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Lowercase hex MD5; masking with 0xFF keeps negative bytes as two digits, for example −1
     * becomes "ff".
     */
    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Gives up silently after ten seconds; the assertions that follow then report the failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
