/*
 * Renders a web page into an off-screen virtual display and copies its frames into a GL texture.
 * The constructor sets up a private handler thread, a two-buffer RGBA ImageReader and a
 * presentation-capable virtual display drawing into the reader's surface; frame callbacks arrive
 * on that thread and only raise a flag. search builds a WebPresentation on the UI thread when
 * first needed, and update, called by the owner each frame, pulls the newest image into mTextureId
 * through native code. pause/resume detach and reattach the surface, and release tears everything
 * down once and reports the display id through mCallback.
 */
package ai.nreal.chromiumdisplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

public class WebDisplayProxy extends BaseDisplayProxy {
    private final static String TAG = WebDisplayProxy.class.getSimpleName();
    private WebPresentation mPresentation;
    private WebPresentation.Callback mWebPresentationCallback;

    private DisplayManager mDisplayManager;
    private Activity mActivity;
    private InputManager mInputManager;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private volatile ImageListener mImageListener;
    private Handler mHandler;
    private VirtualDisplayHandler mVirtualDisplayHandler;
    /**
     * Density passed to createVirtualDisplay, fixed whatever the width and height are.
     */
    private final int mScreenDensity = 280;

    /**
     * Both onStopped and finalize call release, so this flag makes teardown run only once.
     */
    private boolean mWasReleased;
    private boolean mIsPaused;

    /**
     * Delivered on mHandler's thread; when the system stops the display, onStopped releases the
     * whole proxy.
     */
    private VirtualDisplay.Callback mVirtualDisplayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            super.onPaused();
            Log.d(TAG, "onPaused: " + getDisplayId());
        }

        @Override
        public void onResumed() {
            super.onResumed();
            Log.d(TAG, "onResumed: " + getDisplayId());
        }

        @Override
        public void onStopped() {
            super.onStopped();
            Log.d(TAG, "onStopped: " + getDisplayId());
            release();
        }
    };

    public WebDisplayProxy(String displayId, Activity activity, int width, int height) {
        mName = displayId;
        mActivity = activity;
        mWidth = width;
        mHeight = height;

        mDisplayManager = (DisplayManager)mActivity.getSystemService(Context.DISPLAY_SERVICE);
        mInputManager = (InputManager)mActivity.getSystemService(Context.INPUT_SERVICE);

        // Each proxy gets its own thread rather than the shared counted one, so releaseInstance in
        // release() stops only this proxy's thread.
        mVirtualDisplayHandler = VirtualDisplayHandler.acquireInstance();
        mHandler = new Handler(mVirtualDisplayHandler.getThread().getLooper());

        mImageListener = new ImageListener();
        // With two buffers the display can write one frame while updateTexture still holds the
        // other.
        mImageReader = ImageReader.newInstance(width, height,
                PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(mImageListener, mHandler);

        // The presentation flag lets a Presentation be shown on this display; its callbacks run on
        // the private thread via mHandler.
        mVirtualDisplay =
                mDisplayManager.createVirtualDisplay(
                        displayId,
                        width, height,
                        mScreenDensity,
                        mImageReader.getSurface(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                        mVirtualDisplayCallback,
                        mHandler
                );

        Log.i(TAG, String.format("an instance created: %s, displayId = %d", mName, getDisplayId()));
    }

    public void search(String url, boolean mobile) {
        Log.d(TAG, "search " + url);
        // Presentation work runs on the UI thread; the presentation is made on the first search
        // and reused later, with the stored callback applied again each time.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPresentation == null) {
                    Display display = mVirtualDisplay.getDisplay();
                    mPresentation = new WebPresentation(mActivity, display);
                }
                if (mWebPresentationCallback != null) {
                    mPresentation.setCallback(mWebPresentationCallback);
                }
                mPresentation.search(url, mobile);
                mPresentation.show();
            }
        });
    }

    public void setWebPresentationCallback(WebPresentation.Callback callback) {
        // Kept so that a presentation created by a later search also gets it.
        mWebPresentationCallback = callback;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPresentation != null) mPresentation.setCallback(mWebPresentationCallback);
            }
        });
    }

    public WebPresentation getPresentation() {
        return mPresentation;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public void update() {
        // While paused the display has no surface, so there are no frames to pull.
        if (!mIsPaused) {
            updateTexture();
        }
    }

    public boolean updateTexture() {
        boolean updated = false;
        // Local copy of the volatile field, since release can null it on another thread between
        // the check and the call.
        ImageListener imageListener = mImageListener;
        if (imageListener != null) {
            updated = imageListener.updateTexture(mTextureId);
        }
        return updated;
    }

    @Override
    public boolean sendTouchEvent(MotionEvent e) {
        return DisplayProxyHelper.dispatchTouchEvent(mInputManager, mVirtualDisplay, e);
    }

    @Override
    public void dispatchBackEvent() {
        if (mPresentation != null) {
            mPresentation.goBack();
        }
    }

    public void pause() {
        mIsPaused = true;
        if (mVirtualDisplay != null) {
            Log.i(TAG, "pause " + getDisplayId());
            if (mPresentation != null) {
                mPresentation.onPause();
            }
            // Detaching the surface stops the display producing frames until resume reattaches it.
            mVirtualDisplay.setSurface(null);
        }
    }

    public void resume() {
        mIsPaused = false;
        if (mVirtualDisplay != null) {
            Log.i(TAG, "resume " + getDisplayId());
            if (mPresentation != null) {
                mPresentation.onResume();
            }
            mVirtualDisplay.setSurface(mImageReader.getSurface());
        }
    }

    @Override
    public void release() {
        if (mWasReleased) {
            return;
        }
        mWasReleased = true;

        // Read before the virtual display is released below, since getDisplayId asks that display
        // for it.
        int tmpId = getDisplayId();

        Log.i(TAG, "release "+ mVirtualDisplay.toString());
        if (mVirtualDisplay != null) {
            mVirtualDisplay.setSurface(null);
            mVirtualDisplay.release();
        }
        if (mImageReader != null) {
            // The listener is detached before the reader closes so no frame callback lands on a
            // closed reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageListener = null;
            mImageReader.close();
        }

        VirtualDisplayHandler.releaseInstance(mVirtualDisplayHandler);
        mVirtualDisplayHandler = null;

        // Only a positive id is deleted; GL uses 0 for no texture.
        if (mTextureId > 0) {
            DisplayProxyHelper.deleteTexture(mTextureId);
        }
        if (mPresentation != null) {
            mPresentation.onDestroy();
        }
        if (mCallback != null) {
            mCallback.onRelease(tmpId);
        }
    }

    @Override
    public int getDisplayId() {
        return mVirtualDisplay.getDisplay().getDisplayId();
    }

    //-------------------------------------------------------------
    // Proxy Listener
    //-------------------------------------------------------------
    private final class ImageListener implements ImageReader.OnImageAvailableListener {
        private ImageReader imageReader;
        /**
         * Volatile because the handler thread sets it while the render thread reads and clears it.
         */
        private volatile boolean isNewAvailable = false;
        @Override
        public void onImageAvailable(ImageReader reader) {
            imageReader = reader;
            isNewAvailable = true;
        }

        public boolean updateTexture(int textureId) {
            Image image = null;
            // acquireLatestImage skips older queued frames so only the newest is uploaded; the
            // flag is cleared even on null, so the next upload waits for a fresh callback.
            if (isNewAvailable) {
                image = imageReader.acquireLatestImage();
                if (image == null) {
                    Log.e(TAG, "updateTexture: image is null");
                }
                isNewAvailable = false;
            }

            boolean updated = false;
            if (image != null) {
                // Image.getHardwareBuffer needs API 28; on older versions the image is only closed
                // and false is returned.
                if (Build.VERSION.SDK_INT >= 28) {
                    HardwareBuffer hwBuffer = image.getHardwareBuffer();
                    updated = nativeUpdateTexture(hwBuffer, textureId);
                    if (hwBuffer != null) {
                        hwBuffer.close();
                    }
                }
                // Closing hands the buffer back to the reader; with only two buffers, an image
                // held open would stall the display.
                image.close();
            }
            return updated;
        }

    }

    private native boolean nativeUpdateTexture(HardwareBuffer buffer, int textureId);

    static {
        // Loaded once at class init to supply nativeUpdateTexture.
        System.loadLibrary("native-lib");
    }

}
