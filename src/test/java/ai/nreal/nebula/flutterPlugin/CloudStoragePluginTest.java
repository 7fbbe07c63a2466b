/*
 * Checks CloudStoragePlugin uploads against a storage server on loopback that speaks the S3
 * request format. The test inits the plugin over its channel with that server as endpoint, sets
 * the bucket, and uploads a temp file. It checks the path in the reply and the bytes the server
 * stored. Uploading to a key starting "refused" must fail with "uploadFail" and store nothing. The
 * handler runs on the server's own thread while the test thread pumps the main looper in await,
 * which is why stored is a concurrent map.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStoragePluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/cloud_storage";
    /** What the storage server stored, by request path. */
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private HttpServer server;

    @After
    public void tearDown() {
        // server stays null if startServer never ran; stop(0) shuts it down at once, so the next
        // test can bind a fresh port.
        if (server != null) server.stop(0);
    }

    /** A storage server on loopback: stores each PUT, refuses keys that start with "refused". */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            // Streaming-signed uploads wrap the body in aws-chunked framing; unchunking lets the
            // stored bytes be compared with the file's contents.
            if (sha != null && sha.startsWith("STREAMING-")) body = unchunk(body);
            String path = exchange.getRequestURI().getPath();
            // Matches any path segment beginning "refused", e.g. "/bucket/logs/refused.zip", and
            // answers 403 with an S3-style XML error.
            if (path.contains("/refused")) {
                byte[] err = "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, err.length);
                exchange.getResponseBody().write(err);
            } else {
                // Keyed by method and path, e.g. "PUT /bucket/logs/a.zip", which places the bucket
                // in the path.
                stored.put(exchange.getRequestMethod() + " " + path, body);
                try {
                    StringBuilder etag = new StringBuilder();
                    // The ETag is the quoted hex MD5 of the received body, the form S3 returns for
                    // a single-part upload.
                    for (byte b : MessageDigest.getInstance("MD5").digest(body)) etag.append(String.format("%02x", b));
                    exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Decodes an aws-chunked body: "size-hex;chunk-signature=...\r\n data \r\n", ending with size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (true) {
            // ISO-8859-1 maps each byte to one char, so the found index is also the byte offset of
            // the CRLF.
            int eol = new String(in, i, in.length - i, StandardCharsets.ISO_8859_1).indexOf("\r\n");
            String header = new String(in, i, eol, StandardCharsets.ISO_8859_1);
            // The size is the hex before ';': "b;chunk-signature=…" gives 11, and "0;…" ends the
            // body.
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) return out.toByteArray();
            out.write(in, i + eol + 2, size);
            // Skips the header line and its CRLF, then the data, then the CRLF after the data.
            i += eol + 2 + size + 2;
        }
    }

    private static BinaryMessenger.Reply await(BinaryMessenger.Reply reply) throws InterruptedException {
        // Pumps the main looper for at most 1000 × 10 ms, about 10 s, while the upload runs on
        // another thread; an unfinished reply is still returned so the assertions report it.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply;
    }

    @Test
    public void uploadFromFlutterLandsAtTheEndpoint() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new CloudStoragePlugin());
        BinaryMessenger dart = engine.getDartExecutor();
        Map<String, Object> init = new HashMap<>();
        init.put("region", "us-east-1");
        init.put("endpoint", startServer());
        init.put("accessKeyId", "id");
        init.put("accessKeySecret", "secret");
        init.put("securityToken", "token");
        init.put("uploadPath", "/logs");
        assertEquals("success", dart.invokeFromDart(CHANNEL, "init", init).kind);
        // With uploadPath "/logs" and bucket "bucket", object "a.zip" is stored under
        // "/bucket/logs/a.zip".
        assertEquals("success", dart.invokeFromDart(CHANNEL, "setBucketName", "bucket").kind);

        File file = File.createTempFile("upload", ".zip");
        byte[] content = "glasses log".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        Map<String, Object> put = new HashMap<>();
        put.put("objectKey", "a.zip");
        put.put("localFile", file.getPath());
        BinaryMessenger.Reply done = await(dart.invokeFromDart(CHANNEL, "asyncPutObject", put));
        // The reply's value is the upload path plus the key, "/logs/a.zip"; the reply's text is
        // the assertion message, so an error shows on failure.
        assertEquals(done.toString(), "/logs/a.zip", done.value);
        assertArrayEquals(content, stored.get("PUT /bucket/logs/a.zip"));

        put.put("objectKey", "refused.zip");
        BinaryMessenger.Reply refused = await(dart.invokeFromDart(CHANNEL, "asyncPutObject", put));
        assertEquals(refused.toString(), "uploadFail", refused.errorCode);
        // The refused upload adds nothing, so only the first object is stored.
        assertEquals(1, stored.size());
    }
}
