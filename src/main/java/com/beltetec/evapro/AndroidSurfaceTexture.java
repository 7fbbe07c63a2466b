/*
 * Wraps a SurfaceTexture bound to an external OES GL texture so that a producer can draw frames
 * into a Surface and a GL consumer can sample them. The expected order is generateExternalTexture
 * on a thread with a current GL context, then createSurface with that id, then per frame
 * updateTexture and the timestamp and matrix getters, then release. Frame-available callbacks go
 * either to a private HandlerThread or to a caller-supplied Handler, and are forwarded to the
 * listener given to createSurface.
 */
package com.beltetec.evapro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.IntBuffer;

public class AndroidSurfaceTexture {

    public interface OnFrameAvailableListener {
        void onFrameAvailable();
    }

    private final String TAG = "AndroidSurfaceTexture";

    private Context mContext;
    private SurfaceTexture mSurfaceTexture;

    private AndroidSurfaceTexture.OnFrameAvailableListener mListener;

    /**
     * Forwards platform callbacks to mListener, read at callback time; with a null listener,
     * frames arrive but nobody is told.
     */
    private final SurfaceTexture.OnFrameAvailableListener mSurfaceTextureListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (mListener != null)
                mListener.onFrameAvailable();
        }
    };
    /**
     * Started only when createSurface receives a null Handler, so a caller-supplied Handler leaves
     * this thread idle.
     */
    HandlerThread mStreamFrameThread = new HandlerThread("FrameStream");

    public AndroidSurfaceTexture(Context context) {
        mContext = context;
    }

    /**
     * Must run where a GL context is current. The texture is bound to the external OES target,
     * which is what SurfaceTexture expects.
     */
    public int generateExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, IntBuffer.wrap(textures));
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        return textures[0];
    }

    /**
     * The returned Surface is the producer side; each queued frame fires mSurfaceTextureListener
     * on the chosen handler's thread.
     */
    public Surface createSurface(int textureId, AndroidSurfaceTexture.OnFrameAvailableListener listener, Handler optionalHandler) {
        mSurfaceTexture = new SurfaceTexture(textureId);
        mListener = listener;
        if (optionalHandler == null) {
            mStreamFrameThread.start();
            Handler handler = new Handler(mStreamFrameThread.getLooper());
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceTextureListener, handler);
        } else {
            Log.d(TAG, "Handle in user thread");
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceTextureListener, optionalHandler);
        }
        return new Surface(mSurfaceTexture);
    }

    /**
     * updateTexImage latches the newest frame and must run on the thread owning the texture's GL
     * context; the local copy keeps a concurrent release from nulling the field between check and
     * call.
     */
    public void updateTexture() {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture != null)
            surfaceTexture.updateTexImage();
    }

    /**
     * Returns -1 before createSurface or after release, otherwise the latched frame's timestamp in
     * nanoseconds.
     */
    public long getTimestamp() {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture != null)
            return surfaceTexture.getTimestamp();
        else
            return -1;
    }

    /**
     * mtx needs room for a 4x4 matrix (16 floats); it is left untouched when no SurfaceTexture
     * exists.
     */
    public void getTransformMatrix(float[] mtx) {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture != null)
            surfaceTexture.getTransformMatrix(mtx);
    }

    public void setDefaultBufferSize(int width, int height) {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture != null)
            surfaceTexture.setDefaultBufferSize(width, height);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * A second call finds both fields null and does nothing.
     */
    public void release() {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            mSurfaceTexture = null;
        }
        HandlerThread streamFrameThread = mStreamFrameThread;
        if (streamFrameThread != null) {
              // quitSafely lets frame callbacks already queued run before the looper stops.
              streamFrameThread.quitSafely();
              mStreamFrameThread = null;
        }
    }

}
