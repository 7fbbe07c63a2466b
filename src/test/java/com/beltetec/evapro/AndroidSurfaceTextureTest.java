/*
 * Checks the surface texture wrapper's life cycle. The timestamp reads -1 before any frame and
 * again after release. A frame reported on the underlying SurfaceTexture reaches the listener
 * through the wrapper's own frame thread. Release drops the SurfaceTexture.
 */
package com.beltetec.evapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidSurfaceTextureTest {
    @Test
    public void framesReachListenerOnTheFrameThreadUntilReleased() {
        AndroidSurfaceTexture texture = new AndroidSurfaceTexture(RuntimeEnvironment.getApplication());
        assertEquals(-1, texture.getTimestamp());
        int[] frames = {0};
        // The listener counts frames in a one-element array because a lambda can only change
        // captured state through an object.
        assertNotNull(texture.createSurface(texture.generateExternalTexture(), () -> frames[0]++, null));
        SurfaceTexture surfaceTexture = texture.getSurfaceTexture();
        // The producer's part: a frame arrives, as the native side reports it.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
        // The frame callback is handled on mStreamFrameThread's looper, so that looper, not the
        // main one, is idled before the count is read.
        shadowOf(texture.mStreamFrameThread.getLooper()).idle();
        assertEquals(1, frames[0]);

        texture.release();
        assertEquals(-1, texture.getTimestamp());
        assertEquals(null, texture.getSurfaceTexture());
    }
}
