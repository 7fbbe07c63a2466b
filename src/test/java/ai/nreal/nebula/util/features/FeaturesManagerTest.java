package ai.nreal.nebula.util.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeaturesManagerTest {
    private final List<String> heard = new ArrayList<>();
    private SplitInstallManager store;

    @Before
    public void freshProcess() throws Exception {
        clear(FeaturesManager.class, "sInstance");
        clear(SplitInstallManagerFactory.class, "sManager");
        Application app = RuntimeEnvironment.getApplication();
        FeaturesManager.getInstance().init(app);
        store = SplitInstallManagerFactory.create(app);
        FeaturesManager.getInstance().setFeaturesDownloadListener(new FeaturesManager.FeaturesDownloadListener() {
            @Override
            public void onDownloading(long total, long load) {
                heard.add("downloading " + load + "/" + total);
            }

            @Override
            public void onInstalled() {
                heard.add("installed");
            }

            @Override
            public void onCanceled() {
                heard.add("canceled");
            }
        });
    }

    @Test
    public void theModuleIsDownloadedAndInstalledOnce() {
        FeaturesManager features = FeaturesManager.getInstance();
        assertFalse(features.hasSdkFeature());
        features.loadSdkFeature();
        int session = store.getOpenSessionIds().iterator().next();
        report(session, SplitInstallSessionStatus.DOWNLOADING, 0, 100);
        report(session, SplitInstallSessionStatus.DOWNLOADING, 40, 100);
        features.loadSdkFeature();
        assertEquals(1, store.getOpenSessionIds().size());
        report(session, SplitInstallSessionStatus.INSTALLED, 100, 100);
        assertTrue(features.hasSdkFeature());
        features.loadSdkFeature();
        assertEquals(List.of("downloading 40/100", "installed", "installed"), heard);
        assertTrue(store.getOpenSessionIds().isEmpty());
    }

    @Test
    public void aFailedDownloadCanBeRetried() {
        FeaturesManager features = FeaturesManager.getInstance();
        features.loadSdkFeature();
        int session = store.getOpenSessionIds().iterator().next();
        report(session, SplitInstallSessionStatus.DOWNLOADING, 10, 100);
        report(session, SplitInstallSessionStatus.FAILED, 10, 100);
        assertFalse(features.hasSdkFeature());
        features.loadSdkFeature();
        assertEquals(1, store.getOpenSessionIds().size());
        assertEquals(List.of("downloading 10/100", "canceled"), heard);
    }

    private void report(int session, int status, long loaded, long total) {
        store.updateSession(session, status, loaded, total);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> holder, String name) throws Exception {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
