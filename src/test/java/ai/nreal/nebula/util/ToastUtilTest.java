/*
 * Checks that ToastUtil, once initialised with the application, shows both a plain string and a
 * string resource as the latest toast.
 */
package ai.nreal.nebula.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.R;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastUtilTest {
    @Test
    public void toastsShowTheirText() {
        Application app = RuntimeEnvironment.getApplication();
        // The one-argument showToast is called only after init has given ToastUtil the
        // application.
        ToastUtil.init(app);

        ToastUtil.showToast("Saved");
        // Idling the main looper lets a toast posted there be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        ToastUtil.showToast(app, R.string.app_name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }
}
