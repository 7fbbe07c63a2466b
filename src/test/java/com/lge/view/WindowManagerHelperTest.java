/*
 * Covers WindowManagerHelper's static calls under Robolectric: the three system-bar and visibility
 * queries all answer 0, and a view goes through add, layout update and removal on the default
 * display.
 */
package com.lge.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WindowManagerHelperTest {
    @Test
    public void lgQueriesAnswerZeroAndViewsAreAddedToADisplay() {
        assertEquals(0, WindowManagerHelper.getSystemBarShownState());
        assertEquals(0, WindowManagerHelper.getSystemBarShownState(1));
        assertEquals(0, WindowManagerHelper.getLGSystemUiVisibility());

        Context app = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        View view = new View(app);
        // A 100 by 100 translucent overlay window with no flags set.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(100, 100,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        WindowManagerHelper.addView(view, params, display, null);
        // The root view has a parent only once it is attached to a window, so this shows that the
        // add reached the window manager.
        assertNotNull(view.getRootView().getParent());
        params.width = 50;
        WindowManagerHelper.updateViewLayout(view, params);
        // The new width of 50 has to show up on the view itself, which shows the params were
        // applied and not only stored.
        assertEquals(50, view.getLayoutParams().width);
        WindowManagerHelper.removeView(view, true);
        // Once removed, the view has no parent left.
        assertNull(view.getParent());
    }
}
