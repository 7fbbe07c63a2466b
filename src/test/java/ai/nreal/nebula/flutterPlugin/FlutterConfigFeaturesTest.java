/*
 * Exercises the features_sdk channel, which asks the store to download and install an on-demand
 * module through FeaturesManager. Each test resets the FeaturesManager singleton and initializes
 * it as the application would. It creates the split-install manager that the test uses to push
 * session updates, and it records every message Java sends back to Flutter. Status changes go
 * through report, which also drains the main looper, so callbacks have reached Flutter before the
 * assertions run.
 */
package ai.nreal.nebula.flutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ai.nreal.nebula.util.features.FeaturesManager;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The features_sdk channel in the app's NebulaApplication, which sets up FeaturesManager. */
@RunWith(RobolectricTestRunner.class)
public class FlutterConfigFeaturesTest {
    private static final String CHANNEL = "ai.nreal.nebula/features_sdk";
    private final List<String> heard = new ArrayList<>();
    private SplitInstallManager store;
    private BinaryMessenger dart;

    @Before
    public void freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the singleton from an earlier test is gone, the application sets it up.
        ReflectionHelpers.setStaticField(FeaturesManager.class, "sInstance", null);
        FeaturesManager.getInstance().init(app);
        store = SplitInstallManagerFactory.create(app);
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new FlutterConfig());
        dart = engine.getDartExecutor();
        // Each sent message becomes one string: its name, plus a space and its value when there is
        // one. This lets the expected lists below compare plain text.
        dart.setListener(m -> heard.add(m.name + (m.value == null ? "" : " " + m.value)));
    }

    @Test
    public void theModuleIsDownloadedAndInstalledOnce() {
        assertEquals(false, dart.invokeFromDart(CHANNEL, "hasSdkFeature", null).value);
        dart.invokeFromDart(CHANNEL, "loadSdkFeature", null);
        int session = store.getOpenSessionIds().iterator().next();
        // The report at 0 of 100 sends nothing to Flutter, since the expected list below holds
        // only the 40-of-100 progress as onDownloading with total and loadSize.
        report(session, SplitInstallSessionStatus.DOWNLOADING, 0, 100);
        report(session, SplitInstallSessionStatus.DOWNLOADING, 40, 100);
        // A second load while the session is still downloading must not open another session, so
        // the store still holds exactly one.
        dart.invokeFromDart(CHANNEL, "loadSdkFeature", null);
        assertEquals(1, store.getOpenSessionIds().size());
        report(session, SplitInstallSessionStatus.INSTALLED, 100, 100);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "hasSdkFeature", null).value);
        // After the install, a further load adds another answer. Three onInstalled entries are
        // expected in all, and no session is left open at the end.
        dart.invokeFromDart(CHANNEL, "loadSdkFeature", null);
        // Idling the looper lets any callback queued on the main thread reach the listener before
        // the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onDownloading {total=100, loadSize=40}", "onInstalled", "onInstalled", "onInstalled"), heard);
        assertEquals(0, store.getOpenSessionIds().size());
    }

    @Test
    public void aFailedDownloadCanBeRetried() {
        dart.invokeFromDart(CHANNEL, "loadSdkFeature", null);
        int session = store.getOpenSessionIds().iterator().next();
        report(session, SplitInstallSessionStatus.DOWNLOADING, 10, 100);
        report(session, SplitInstallSessionStatus.FAILED, 10, 100);
        // After the FAILED report, which reaches Flutter as onCanceled, a new load is accepted and
        // exactly one session is open.
        dart.invokeFromDart(CHANNEL, "loadSdkFeature", null);
        assertEquals(1, store.getOpenSessionIds().size());
        assertEquals(List.of("onDownloading {total=100, loadSize=10}", "onCanceled"), heard);
    }

    /**
     * Updates the store's session state, then runs queued main-looper work so that listener
     * callbacks have fired when report returns.
     */
    private void report(int session, int status, long loaded, long total) {
        store.updateSession(session, status, loaded, total);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
