/*
 * Tests OtaManager over the glasses test rig. In the first test, files laid out in the external
 * cache for hardware code 2 are updated part by part, and the results and version reports come
 * back in a set order. Two further tests reset the ota and api singletons before init(1), so a
 * fresh type-1 ota is chosen. One starts an update without a firmware path, and the other checks
 * that isNative follows the chosen ota.
 */
package ai.nreal.glasses.control;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beltetec.nebula.controlmanager.GlassesTestApp;
import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OtaManager's update report, and the type-1 update it hands to ota.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesTestApp.class)
public class OtaManagerTest {
    /**
     * The tests poll this list through GlassesTestRig.await while the update runs, hence a
     * thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Only per-part results and the final outcome are recorded; progress, versions and need-OTA
     * notices are ignored.
     */
    private final OtaCallback otaCallback = new OtaCallback() {
        @Override public void onOtaProgress(String type, int progress) { }
        @Override public void onOtaResult(String type, boolean result) { events.add("result " + type + " " + result); }
        @Override public void onOtaFinished(boolean result) { events.add("finished " + result); }
        @Override public void onFwVersion(int type, String version) { }
        @Override public void onNeedOta(int type, int needOta) { }
    };

    private final IReportCallback reportCallback = new IReportCallback() {
        @Override public void onCurrentUpdateResult(String type, boolean result) { events.add("report " + type + " " + result); }
        @Override public void onCurrentFwVersion(String type, String current, String toUpdate, boolean force) {
            events.add("report " + type + " -> " + toUpdate);
        }
    };

    @Test
    public void eachPartIsReportedWithItsResultAndNewVersion() throws Exception {
        Application app = GlassesTestRig.start();
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        // A fresh id per run makes the file names unique, so a "-> …id" version report can only
        // come from these files.
        String id = String.valueOf(System.nanoTime());
        File air = new File(app.getExternalCacheDir(), "air");
        assertTrue(air.mkdirs());
        // The top-level config maps code "2" to the "air" folder, whose own config names the mcu,
        // dp and dsp files.
        Files.write(new File(app.getExternalCacheDir(), "glasses.cfg").toPath(), "{\"2\":\"air\"}".getBytes());
        Files.write(new File(air, "glasses.cfg").toPath(), ("{\"mcu\":\"mcu" + id + "\",\"dp\":\"dp" + id
                + "\",\"dsp\":\"dsp" + id + "\"}").getBytes());
        Files.write(new File(air, "mcu" + id).toPath(), "mcu".getBytes());
        Files.write(new File(air, "dp" + id).toPath(), "dp".getBytes());
        // The dsp file is empty, and the dsp is expected to fail.
        Files.write(new File(air, "dsp" + id).toPath(), new byte[0]);
        OtaManager manager = new OtaManager(app);
        manager.init(2);

        manager.startOta(app.getExternalCacheDir().getPath(), false, otaCallback, reportCallback);
        GlassesTestRig.await(() -> events.contains("finished false"));
        // the dsp keeps the firmware it had before
        assertTrue(events.remove(events.indexOf("report dsp false") + 1).startsWith("report dsp -> "));
        assertFalse(events.contains("report dsp -> dsp" + id));
        // Expected order: the ota results for mcu, video and audio, then a report and new version
        // for each part that succeeded, then the dsp failure and the end.
        assertEquals(List.of("result mcu true", "result video true", "result audio false",
                "report mcu true", "report mcu -> mcu" + id, "report dp true", "report dp -> dp" + id,
                "report dsp false", "finished false"), events);
        manager.release();
    }

    @Test
    public void type1GlassesWithoutTheirVideoChipFailItsUpdate() throws Exception {
        Application app = GlassesTestRig.start();
        // Clearing both singletons makes init(1) build a new ota and api instead of reusing
        // earlier ones.
        ReflectionHelpers.setStaticField(ota.class, "instance", null);
        ReflectionHelpers.setStaticField(api.class, "instance", null);
        OtaManager manager = new OtaManager(app);
        manager.init(1);
        // the firmware config shipped with the app is in place for the update
        assertTrue(new File(app.getFilesDir(), "o/o.cfg").isFile());
        assertTrue(new File(app.getFilesDir(), "s/glass_v.cfg").isFile());

        // With no firmware path and no glasses plugged in, the only event is a failed video
        // result.
        manager.startOta(null, false, otaCallback, reportCallback);
        GlassesTestRig.await(() -> !events.isEmpty());
        assertEquals(List.of("result video false"), events);
    }

    @Test
    public void isNativeIsWhatTheChosenOtaReports() {
        // type-1 glasses' ota found to be native makes the manager report native
        Application app = GlassesTestRig.start();
        ReflectionHelpers.setStaticField(ota.class, "instance", null);
        ReflectionHelpers.setStaticField(api.class, "instance", null);
        OtaManager manager = new OtaManager(app);
        manager.init(1);
        // Setting the private isNational flag on the ota instance is enough to make the manager
        // report native.
        ReflectionHelpers.setField(ota.getInstance(app), "isNational", true);
        assertTrue(manager.isNative());
        manager.release();
    }
}
