/*
 * Mirrors a presentation virtual display into an ImageReader and copies its newest frame into a GL
 * texture through native code. The constructor builds the reader and display on the shared handler
 * thread. startActivity launches one of this app's activities onto that display, and each update
 * moves the latest frame into the texture from createTexture. sendTouchEvent injects input into
 * the display. release tears down the display and reader and reports the display ID through the
 * callback.
 */
package ai.nreal.chromiumdisplay;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

public class BrowserVirtualDisplay implements IDisplayProxy {
    private static final String TAG = "BrowserVirtualDisplay";

    private int mWidth;
    private int mHeight;
    private DisplayManager mDisplayManager;
    private VirtualDisplay mVirtualDisplay;
    private int mDisplayId;

    private SurfaceTexture mSurfaceTexture;
    private ImageReader mImageReader;

    private Activity mActivity;
    private String mFakePackageName;

    private ImageListener mImageListener;
    private InputManager mInputManager;
    private Handler mHandler;
    private Callback mCallback;

    private int mTextureId = -1;

    public BrowserVirtualDisplay(String name, Activity activity, int width, int height) {
        mActivity = activity;

        mWidth = width;
        mHeight = height;
        mDisplayManager = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);

        mHandler = BrowserVirtualDisplayHandler.getHandler();

        // Frames arrive on the shared handler thread; the listener only flags them, and the copy
        // waits for update on the caller's thread.
        mImageListener = new ImageListener();
        // RGBA_8888 buffers sized like the display, with at most two images held at once.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(mImageListener, mHandler);

        // The reader's surface is the display's output, so everything drawn on the display lands
        // in the reader.
        mVirtualDisplay = mDisplayManager.createVirtualDisplay(name, width, height,
                DisplayMetrics.DENSITY_DEVICE_STABLE,
                mImageReader.getSurface(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                , mVirtualDisplayCallback, mHandler);
        // Cached because onStopped later clears mVirtualDisplay, while getDisplayId and release
        // still need the ID.
        mDisplayId = mVirtualDisplay.getDisplay().getDisplayId();

        mInputManager = (InputManager)mActivity.getSystemService(Context.INPUT_SERVICE);
        Log.i(TAG, "Create BrowserVirtualDisplay whose displayId is " + mDisplayId + ", " +
                "width = " + width + ", height = " + height);
    }

    @Override
    public String getName() {
        // Null until startActivity stores the fake package name.
        return mFakePackageName;
    }

    @Override
    public void update() {
        // createTexture must run first, or the frame is copied with texture ID -1.
        updateTexture(mTextureId);
    }

    public boolean updateTexture(int textureId) {
        if (mImageListener != null) {
            return mImageListener.updateTexture(textureId);
        }
        return false;
    }

    @Override
    public int createTexture() {
        if (mTextureId == -1) {
            mTextureId = DisplayProxyHelper.createTexture();
        }
        return mTextureId;
    }

    /**
     * The intent targets the real package of this app; fakePackageName is only stored for getName
     * and getPackageName. NEW_TASK together with MULTIPLE_TASK starts a separate task on every
     * call instead of reusing one for the same class.
     */
    public void startActivity(String fakePackageName, String name) {
        mFakePackageName = fakePackageName;
        String packageName = mActivity.getPackageName();
        ActivityOptions activityOptions = ActivityOptions.makeBasic();
        activityOptions.setLaunchDisplayId(mDisplayId);

        Intent intent = new Intent();
        intent.setClassName(packageName, name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        Log.i(TAG, "Start activity " + name);
        mActivity.startActivity(intent, activityOptions.toBundle());
    }

    @Override
    public void release() {
        Log.i(TAG, "release " + mVirtualDisplay);

        // Read before teardown so the callback still gets the ID.
        int id = getDisplayId();

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mImageReader != null) {
            // The listener is detached before close so no more frames reach ImageListener.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
        }
        if (mCallback != null) {
            mCallback.onRelease(id);
        }
    }

    @Override
    public int getDisplayId() {
        return mDisplayId;
    }


    @Override
    public boolean sendTouchEvent(MotionEvent motionEvent) {
        // Null once onStopped has run, so touches are refused after the display stops.
        if (mVirtualDisplay == null) {
            return false;
        }
        return DisplayProxyHelper.dispatchTouchEvent(mInputManager, mVirtualDisplay, motionEvent);
    }

    @Override
    public void dispatchBackEvent() {

    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getPackageName() {
        return mFakePackageName;
    }
    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Runs on the shared handler thread. onStopped drops the display reference and quits that
     * thread, and the next getHandler call starts a new one.
     */
    private VirtualDisplay.Callback mVirtualDisplayCallback = new VirtualDisplay.Callback() {

        @Override
        public void onPaused() {
            super.onPaused();
            Log.d(TAG, "onPaused: " + mDisplayId);
        }

        @Override
        public void onResumed() {
            super.onResumed();
            Log.d(TAG, "onResumed: " + mDisplayId);
        }

        @Override
        public void onStopped() {
            super.onStopped();
            Log.d(TAG, "onStopped: " + mDisplayId);
            mVirtualDisplay = null;
            BrowserVirtualDisplayHandler.release();
        }
    };

    private native int nativeGetDisplayId(Activity activity);

    /**
     * Update texture with HardwareBuffer.
     */
    private native boolean nativeUpdateTexture(HardwareBuffer hardwareBuffer, int textureId);

    private final class ImageListener implements ImageReader.OnImageAvailableListener {
        /**
         * Volatile because it is set on the handler thread and read on the thread that calls
         * updateTexture.
         */
        private volatile boolean isNewAvailable = false;
        private ImageReader imageReader;
        private Image lastImage;
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            this.imageReader = imageReader;
            isNewAvailable = true;
        }

        public boolean updateTexture(int textureId) {
            boolean updated = false;
            if (isNewAvailable) {
                isNewAvailable = false;
                // acquireLatestImage returns the newest frame and discards older queued ones, so
                // frames that arrive between two updates are skipped.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    lastImage = image;
                } else {
                    Log.e(TAG, "updateTexture: image = null");
                }
            }

            // Each acquired frame is uploaded once and closed right away, which returns its buffer
            // to the reader. Without a new frame, lastImage is null and false is returned, so true
            // means a fresh frame was copied on this call.
            if (lastImage != null) {
                HardwareBuffer hardwareBuffer = lastImage.getHardwareBuffer();
                updated = nativeUpdateTexture(hardwareBuffer, textureId);
                lastImage.close();
            }
            lastImage = null;

            return updated;
        }
    }

    static {
        // Loads the library that provides nativeUpdateTexture and nativeGetDisplayId when the
        // class is first loaded.
        System .loadLibrary("native-lib");
    }


}
