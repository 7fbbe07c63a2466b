package ai.nreal.glasses.control;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beltetec.nebula.controlmanager.GlassesTestApp;
import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The OTA of air glasses (type 2) from the folder the firmware download prepares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class OtaManagerTest {
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private String id;

    private final OtaCallback otaCallback = new OtaCallback() {
        @Override
        public void onOtaProgress(String type, int progress) {
            events.add("progress " + type + " " + progress);
        }

        @Override
        public void onOtaResult(String type, boolean result) {
            events.add("result " + type + " " + result);
        }

        @Override
        public void onOtaFinished(boolean result) {
            events.add("finished " + result);
            finished.countDown();
        }

        @Override
        public void onFwVersion(int type, String version) {
            events.add("version " + type + " " + version);
        }

        @Override
        public void onNeedOta(int type, int needOta) {
            events.add("need " + type + " " + needOta);
        }
    };

    private final IReportCallback reportCallback = new IReportCallback() {
        @Override
        public void onCurrentUpdateResult(String type, boolean result) {
            events.add("report " + type + " " + result);
        }

        @Override
        public void onCurrentFwVersion(String type, String currentVersion, String toUpdateVersion, boolean force) {
            events.add("report " + type + " -> " + toUpdateVersion);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = GlassesTestRig.start();
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        id = String.valueOf(System.nanoTime());
    }

    @Test
    public void updatesEachPartThatDiffersAndReports() throws Exception {
        String root = firmware("dsp");
        OtaManager manager = new OtaManager(app);
        manager.init(2);
        assertEquals(3, manager.getOtaNum(root));

        manager.startOta(root, false, otaCallback, reportCallback);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        for (String expected : new String[]{"need 0 1", "progress video 100", "result video true",
                "result mcu true", "result audio true", "version 0 dp-" + id + ".bin", "report dsp true",
                "report mcu -> mcu-" + id + ".bin", "finished true"}) {
            assertTrue(expected + " in " + events, events.contains(expected));
        }
        assertEquals("dp-" + id + ".bin", manager.readDpVersion());
        assertEquals(0, manager.getOtaNum(root));
        manager.release();
    }

    @Test
    public void aFailedPartFailsTheUpdate() throws Exception {
        String root = firmware("");
        OtaManager manager = new OtaManager(app);
        manager.init(2);

        manager.startOta(root, false, otaCallback, reportCallback);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertTrue(events.toString(), events.contains("result audio false"));
        assertTrue(events.toString(), events.contains("report dsp false"));
        assertTrue(events.toString(), events.contains("report dp true"));
        assertEquals("finished false", events.get(events.size() - 1));
        manager.release();
    }

    /** The download folder: its glasses.cfg names the air folder, whose own names each part's file. */
    private String firmware(String dspContent) throws Exception {
        File root = new File(app.getExternalCacheDir(), "fw" + id);
        File air = new File(root, "air");
        assertTrue(air.mkdirs());
        write(new File(root, "glasses.cfg"), "{\"2\":\"air\"}");
        write(new File(air, "glasses.cfg"), "{\"mcu\":\"mcu-" + id + ".bin\",\"dp\":\"dp-" + id
                + ".bin\",\"dsp\":\"dsp-" + id + ".bin\",\"identification\":\"id-1\"}");
        write(new File(air, "mcu-" + id + ".bin"), "mcu");
        write(new File(air, "dp-" + id + ".bin"), "dp");
        write(new File(air, "dsp-" + id + ".bin"), dspContent);
        return root.getAbsolutePath();
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
