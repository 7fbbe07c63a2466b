package ai.nreal.nebula.smallscreen;

import ai.nreal.log.Log;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;

/**
 * 操作说明：
 * 1、通过 init() 方法初始化，传入带有录屏授权结果的 Intent
 * 2、调用 startCapture() 接口之后会在眼镜显示器上打开一个小窗
 * 3、接口调用流程为：{ init() --> startCapture() }
 * <p>
 * 特别提示：
 * 1、DO NOT START THE ACTIVITY IN THIS MANAGER.
 */
public class CaptureManager {
    /**
     * Kept for the single instance's lifetime; stopSmall() stops and clears the projection and
     * clears the display and presentation, but not the glasses display, mode or callback.
     */
    private static final String TAG = CaptureManager.class.getSimpleName();


    public static final int PROJECTION_REQUEST_CODE = 140;

    public static final int MODE_SMALL = 1;
    public static final int MODE_NORMAL = 0;
    public static final String KEY_CAPTURE_CODE = "code";
    public static final String KEY_CAPTURE_DATA = "data";
    // capture
    private MediaProjection mProjection;
    private VirtualDisplay mCaptureDisplay;

    // display
    private DisplayManager mDisplayManager;
    private Display mGlassDisplay;

    // state
    private boolean mHasPendingRequest = false;

    // data
    private Context mContext;
    private static CaptureManager instance;
    private SpatialPresentation mPresentation;
    private CaptureInfo mCaptureInfo = new CaptureInfo();
    public final static float SMALL_SIZE_SCALE_PORTRAIT = 0.7F;
    public final static float SMALL_SIZE_SCALE_HORIZONTAL = 0.5f;
    public final static int SMALL_PORTRAIT_X = 272;
    public final static int SMALL_PORTRAIT_Y = 80;
    public final static int SMALL_HORIZONTAL_X = 175;
    public final static int SMALL_HORIZONTAL_Y = 80;
    private final static int GLASS_DISPLAY_WIDTH = 1920;
    private final static int GLASS_DISPLAY_HEIGHT = 1080;

    private final static int DEFAULT_DISPLAY_DPI = 160;

    public static CaptureManager getInstance() {
        if (instance == null) {
            instance = new CaptureManager();
        }
        return instance;
    }

    private CaptureManager() {
    }

    /**
     * Initialize the capture ability.
     * DO NOT START THE ACTIVITY IN THIS CONTEXT.
     * <p>
     * The caller MUST grant the MediaProjection permission.
     *
     * @param context                The context.
     * @param mediaProjectionIntent The Intent carrying the projection result code and data.
     */
    public void init(Context context, Intent mediaProjectionIntent) {
        // Setup runs only while no projection is held: on first use and again after stopSmall().
        // Later calls keep the existing context and projection and only replay a pending start.
        if (needInit()) {
            Log.i(TAG, "init: ");
            mContext = context;
            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);

            HandlerThread listenerThread = new HandlerThread(TAG);
            listenerThread.start();
            Handler handler = new Handler(listenerThread.getLooper());
            mDisplayManager.registerDisplayListener(mDisplayListener, handler);

            MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // 同意录屏权限接口回调
            if (mediaProjectionIntent.hasExtra(KEY_CAPTURE_CODE) && mediaProjectionIntent.hasExtra(KEY_CAPTURE_DATA)) {
                mProjection = projectionManager.getMediaProjection(mediaProjectionIntent.getIntExtra(KEY_CAPTURE_CODE, -1), (Intent) mediaProjectionIntent.getParcelableExtra(KEY_CAPTURE_DATA));
                mProjection.registerCallback(mProjectionCallback, null);

                Log.i(TAG, "Media projection initialed.");
            }
            Log.i(TAG, "init: end");
        }
        // 等待录屏状态
        if (mHasPendingRequest) {
            startCapture();
        }
    }

    /**
     * True until a projection is obtained, and again after stopSmall() drops it.
     */
    public boolean needInit() {
        return mProjection == null;
    }

    public boolean isStart() {
        return mCaptureDisplay != null;
    }

    public SmallScreenCallback smallScreenCallback;

    public void setSmallScreenCallback(SmallScreenCallback callback) {
        Log.e(TAG, "setSmallScreenCallback: ");
        smallScreenCallback = callback;
    }

    /**
     * Start the capture.
     * <p>
     * If the media projection hasn't init, it will set {@link #mHasPendingRequest} a true value
     * and return directly.
     */
    public void startCapture() {
        Log.i(TAG, "startCapture: ");
        if (needInit()) {
            Log.w(TAG, "startCapture: media projection doesn't init.");
            mHasPendingRequest = true;
            return;
        }

        // Reads the phone screen every time, so a start after a rotation uses the current width,
        // height and rotation.
        updateCaptureInfo();

        // The virtual display and the texture view are square with the phone's longer side, so one
        // buffer holds the screen in either rotation. For example, a 1080x2400 screen gives a
        // 2400x2400 display.
        int size = Math.max(mCaptureInfo.width, mCaptureInfo.height);
        if (mCaptureDisplay == null) {
            // Created without a surface. mTextureCallback attaches the presentation's texture
            // later, so either side may become ready first.
            mCaptureDisplay = mProjection.createVirtualDisplay(
                    "simple", size, size, DEFAULT_DISPLAY_DPI,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    null, null, null);
            Log.i(TAG, "startCapture: create capture virtual display.");
        }
        // A null presentation means no glasses display was found. The virtual display stays
        // created, so a later call only retries the presentation.
        if (mPresentation == null) {
            mPresentation = createPresentation(size);
            Log.i(TAG, "startCapture: create presentation.");
        }
        if (mPresentation != null) {

            if (smallScreenCallback != null) {
                smallScreenCallback.toSmallScreenSuccess();
            }

            mPresentation.dispatchTransform(mCaptureInfo);
            mPresentation.show();
            Log.i(TAG, "startCapture: show presentation");

            // Cleared only after a successful show. After a failure, a pending request set earlier
            // stays set and the next init() replays it.
            mHasPendingRequest = false;
        } else {

            if (smallScreenCallback != null) {
                smallScreenCallback.toSmallScreenFailure();
            }

            Log.w(TAG, "startCapture: failed with presentation=" + mPresentation
                    + " display=" + mCaptureDisplay);
        }
    }

    /**
     * Uses the real size, including system bars. Width and height swap when the phone rotates, and
     * fitToView scales from them.
     */
    private void updateCaptureInfo() {
        Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        mCaptureInfo.width = displaySize.x;
        mCaptureInfo.height = displaySize.y;
        mCaptureInfo.rotation = display.getRotation();
    }

    /**
     * A callback from the media projection.
     * When the user or the system stops the projection, the small window closes as in stopSmall(),
     * so the next start asks for the capture again.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            Log.i(TAG, "onStop:  mProjection = null ");
            stopSmall();
        }

    };

    /**
     * Callback on displays of the system.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // stop capture if glasses removed.
            if (mGlassDisplay != null && mGlassDisplay.getDisplayId() == displayId) {
                stopSmall();
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Reacts only to changes of the phone screen while capture runs. The same mCaptureInfo
            // object is updated in place and posted again.
            if (displayId == Display.DEFAULT_DISPLAY && mCaptureDisplay != null) {
                updateCaptureInfo();
                // Update the presentation transform if display changed.
                if (mPresentation != null) {
                    mPresentation.dispatchTransform(mCaptureInfo);
                }
            }
        }
    };

    /**
     * Change the display mode and update the presentation transform.
     */
    private void changeMode(int mode) {
        // The mode is stored even when nothing is shown, so the next startCapture() applies it.
        mCaptureInfo.mode = mode;
        if (mPresentation != null) {
            mPresentation.dispatchTransform(mCaptureInfo);
        } else {
            Log.w(TAG, "changeMode: The capture not start.");
        }
    }

    /**
     * Shows again a presentation that smallToBigScreen() dismissed; the virtual display keeps
     * running in between.
     */
    public void bigToSmallScreen() {
        changeMode(MODE_SMALL);
        if (mPresentation != null && !mPresentation.isShowing()) {
            mPresentation.show();
        }
    }

    public void smallToBigScreen() {
        changeMode(MODE_NORMAL);
        if (mPresentation != null && mPresentation.isShowing()) {
            mPresentation.dismiss();
        }
    }

    /**
     * Stop the capturing process.
     */
    public void stopSmall() {
        // Dismisses the presentation before releasing the virtual display that feeds it. Stopping
        // and dropping the projection last makes needInit() true, so the next start asks for
        // permission again.
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
        if (mCaptureDisplay != null) {
            mCaptureDisplay.release();
            mCaptureDisplay = null;
        }
        if (mProjection != null) {
            Log.i(TAG, "unregisterCallback  mProjectionCallback.");
            mProjection.unregisterCallback(mProjectionCallback);
            mProjection.stop();
            mProjection = null;
        }
    }

    private SpatialPresentation createPresentation(int displaySize) {
        findGlassDisplay();

        if (mGlassDisplay != null) {
            return new SpatialPresentation(mContext, mGlassDisplay, displaySize, mTextureCallback);
        }
        // give up when no glasses display.
        return null;
    }

    /**
     * Keeps the cached display while DisplayManager still knows its id. Otherwise it takes the
     * first presentation display measuring exactly 1920x1080.
     */
    private void findGlassDisplay() {
        boolean shouldReSearch = true;
        if (mGlassDisplay != null) {
            int id = mGlassDisplay.getDisplayId();
            shouldReSearch = mDisplayManager.getDisplay(id) == null;
        }
        if (!shouldReSearch) {
            return;
        }

        Display[] displays = mDisplayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        for (Display display : displays) {
            Point p = new Point();
            display.getRealSize(p);
            if (p.x == GLASS_DISPLAY_WIDTH && p.y == GLASS_DISPLAY_HEIGHT) {
                mGlassDisplay = display;
                Log.i(TAG, "glass 2d display found: " + mGlassDisplay);
                break;
            }
        }
    }

    private final SpatialPresentation.TextureCallback mTextureCallback = new SpatialPresentation.TextureCallback() {
        @Override
        public void onTextureAvailable(Surface surface) {
            // A texture that arrives after stopSmall() released the display is ignored.
            if (mCaptureDisplay != null) {
                mCaptureDisplay.setSurface(surface);
            }
        }
    };

    /**
     * width, height and rotation describe the phone screen. mode starts as MODE_SMALL, so the
     * first presentation shows the small window.
     */
    public static class CaptureInfo {
        int width;
        int height;
        int rotation;
        int mode = MODE_SMALL;
    }

}
