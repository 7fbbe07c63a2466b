/*
 * Binds LogDumpService through a binder that marshals each call as a cross-process call would, and
 * installs the resulting interface in LogDumpServiceProxyHelper. The tests then check that records
 * reach their log files and that options keep their values. The service writes in the background,
 * so file checks poll until the expected text appears. The proxy is released after each test so no
 * test sees another's binding.
 */
package ai.nreal.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.dump.service.IDumpInterface;
import ai.nreal.dump.service.LogDumpService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogDumpServiceTest {
    /**
     * Directory under the external cache where the service keeps its log files.
     */
    private File logDir;

    /** Binds the service as NebulaApplication.bindLogDumpService does and sets the proxy. */
    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        logDir = new File(app.getExternalCacheDir(), "log");
        Intent intent = new Intent(app, LogDumpService.class);
        IBinder local = Robolectric.buildService(LogDumpService.class, intent).create().get().onBind(intent);
        // The service runs in its own process, so the app holds a remote binder: each call goes
        // through the interface's Proxy and the Stub's onTransact.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        // Makes bindService hand out the forwarding binder, so calls go through the proxy path
        // instead of the local service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LogDumpService.class), remote);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogDumpServiceProxyHelper.setProxy(IDumpInterface.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogDumpServiceProxyHelper.release();
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper; idling runs it so the proxy is set
        // before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unbind() {
        LogDumpServiceProxyHelper.release();
    }

    @Test
    public void recordsLandInTheirFilesUntilUpdateOriginalFile() throws Exception {
        String crash = "{\"crashType\":1,\"errorType\":\"NPE\"}";
        LogDumpServiceProxyHelper.LogCrash(crash, " ");
        LogDumpServiceProxyHelper.LogDeviceError(5, "not hex", "m", "o"); // dropped
        // Hex payloads are stored as decoded text, as the expected file contents below show; only
        // the crash record gains a trailing newline.
        LogDumpServiceProxyHelper.LogDeviceError(5, "6572723a3132", "m", "o");
        LogDumpServiceProxyHelper.LogDeviceEvent("657674", "o");

        assertEquals(crash + "\n", waitForText("crash.txt", crash + "\n"));
        assertEquals("err:12", waitForText("deviceError.txt", "err:12"));
        assertEquals("evt", waitForText("deviceEvent.txt", "evt"));

        // All three files are checked right after this call without polling, so the deletion is
        // expected to be done when it returns.
        LogDumpServiceProxyHelper.deleteOriginalFile();
        assertFalse(new File(logDir, "crash.txt").exists());
        assertFalse(new File(logDir, "deviceError.txt").exists());
        assertFalse(new File(logDir, "deviceEvent.txt").exists());

        // After the clean-up the next record starts a new file.
        LogDumpServiceProxyHelper.LogDeviceEvent("6e6577", "o");
        assertEquals("new", waitForText("deviceEvent.txt", "new"));
    }

    @Test
    public void optionsKeepTheirValues() {
        // A key never written returns the given default, and a written key returns its value.
        // Another key stays at the default.
        assertEquals("none", LogDumpServiceProxyHelper.LogReadOption("7", "device_error_sp", "none"));
        LogDumpServiceProxyHelper.LogWriteOption("7", "device_error_sp", "0a0b");
        assertEquals("0a0b", LogDumpServiceProxyHelper.LogReadOption("7", "device_error_sp", "none"));
        assertEquals("none", LogDumpServiceProxyHelper.LogReadOption("7", "device_event_sp", "none"));
    }

    /** The service flushes its buffers in the background: waits up to 5 s for the expected text. */
    private String waitForText(String name, String expected) throws Exception {
        File file = new File(logDir, name);
        String text = null;
        // 100 tries 50 ms apart give the 5 s limit. The last read, or null when the file never
        // appeared, is returned so a failed assertion shows what was on disk.
        for (int i = 0; i < 100; i++) {
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
            if (expected.equals(text)) {
                break;
            }
            Thread.sleep(50);
        }
        return text;
    }
}
