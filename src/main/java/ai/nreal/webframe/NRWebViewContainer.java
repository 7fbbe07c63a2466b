/*
 * Hosts a web view in a transparent frame and draws it offscreen into a Surface. That Surface is
 * either an overlay surface supplied by the caller or one backed by a SurfaceTexture on a GL
 * external texture. After addToLayout, a runnable on the UI thread reposts itself and redraws the
 * view into that surface about mFreshRate times a second, while texture frames are counted by a
 * callback and latched one per updateTexture call. The layout switches between a normal and an
 * immersive size when the web view reports a mode change. Normalized touch input is scaled to
 * pixels and dispatched on the UI thread, and removal of any display tears the container down.
 */
package ai.nreal.webframe;

import ai.nreal.mrview.MultiWebView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class NRWebViewContainer extends FrameLayout implements NRWebView.ModeObserver {
    public static final String TAG = "NRWebViewContainer";
    /**
     * Defaults for the layout size and the texture buffer size; the immersive default is twice the
     * normal width, 3840 against 1920.
     */
    private static final int DEFAULT_VIEW_WIDTH = 1920;
    private static final int DEFAULT_VIEW_HEIGHT = 1080;
    private static final int DEFAULT_IMMERSIVE_WIDTH = 3840;
    private static final int DEFAULT_IMMERSIVE_HEIGHT = 1080;

    /**
     * Frames the SurfaceTexture has signalled but not yet latched: the frame callback increments
     * it, updateTexture decrements it, and replacing the texture resets it to 0, each under this
     * container's monitor.
     */
    private int mTextureNeedUpdate = 0;
    private int mWidth = DEFAULT_VIEW_WIDTH;
    private int mHeight = DEFAULT_VIEW_HEIGHT;
    private int mImmersiveWidth = DEFAULT_IMMERSIVE_WIDTH;
    private int mImmersiveHeight = DEFAULT_IMMERSIVE_HEIGHT;
    private int mFreshRate = 60;
    private int mTextureId;
    /**
     * Selects which size relayout applies, immersive when true and normal otherwise; only
     * onModeCHanged changes it.
     */
    private boolean mIsXRMode = false;

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        // Any removed display, whatever its id, detaches this container and stops listening.
        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d("NRWebView", "onDisplayRemoved id=" + displayId);
            removeFromLayout();
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };
    /**
     * Gesture state kept between TouchEvent calls: the down time of the current gesture, the last
     * touching flag and the last action sent.
     */
    private long mDownTime = 0;
    private int mLastTouching = 0;
    private int mAction = 0;
    /**
     * Draw loop that runs while drawOffscreen finds a surface and is stopped by removeCallbacks in
     * onPause and removeFromLayout; at 60 the delay is 1000 / 60 = 16 ms by integer division.
     */
    private final Runnable mDrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (drawOffscreen()) {
                invalidate();
                postDelayed(this, 1000 / mFreshRate);
            }
        }
    };
    private int mModelId = -1; // 模型ID
    private String mModelUrl; // 模型路径
    /**
     * 是否需要重建纹理
     */
    private boolean mNeedRecreate = false;
    /**
     * 输出纹理
     */
    private Surface mOverlaySurface;
    /**
     * 默认输出纹理
     */
    private Surface mDefaultSurface;
    /**
     * 是否暂停
     */
    private boolean isPaused = false;
    private SurfaceTexture mTexture;
    private Surface mTextureSurface;

    protected NRWebView mWebView;
    private final InputHelper mInputManager;
    private DisplayManager mDisplayManager;

    public NRWebViewContainer(Context context) {
        this(context, new NRWebXRProvider());
    }

    public NRWebViewContainer(Context context, NRWebXRProvider xrProvider) {
        this(context, new MultiWebView(context, xrProvider));
    }

    /**
     * When built off the main thread, addView is posted, so the web view may not yet be a child
     * when this returns; display callbacks run on the main looper.
     */
    public NRWebViewContainer(Context context, NRWebView webView) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);
        mInputManager = new InputHelper();
        mWebView = webView;
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addView(mWebView, layoutParams);
        } else {
            post(() -> addView(mWebView, layoutParams));
        }
        mWebView.setObserver(this);
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void draw(Canvas canvas) {
        // While paused nothing is drawn, neither on screen nor into the offscreen canvas.
        if (isPaused) {
            return;
        }
        super.draw(canvas);
    }

    /**
     * createSurface overwrites this, so a value set here lasts only until the next setTextureId or
     * texture rebuild.
     */
    public void setDefaultSurface(Surface surface) {
        mDefaultSurface = surface;
    }

    /**
     * Needs a current GL context on the calling thread, because it binds and configures the
     * external texture before wrapping it in a SurfaceTexture.
     */
    public void setTextureId(final int textureId) {
        mTextureId = textureId;
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        createSurface(textureId);
    }

    private void createSurface(int textureId) {
        // Releases the previous surface and texture and clears the pending frame count under the
        // lock shared with the frame callback and updateTexture.
        synchronized (this) {
            if (mTexture != null) {
                if (mTextureSurface != null) {
                    mTextureSurface.release();
                }
                mTexture.setOnFrameAvailableListener(null);
                mTexture.release();
                mTextureNeedUpdate = 0;
            }
        }
        mTexture = new SurfaceTexture(textureId);
        mTexture.setOnFrameAvailableListener(
                new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        synchronized (NRWebViewContainer.this) {
                            mTextureNeedUpdate++;
                        }
                    }
                });
        // The buffer takes the normal size, not the immersive size, and a later setSize does not
        // resize an existing texture.
        mTexture.setDefaultBufferSize(mWidth, mHeight);
        mTextureSurface = new Surface(mTexture);
        // Offscreen drawing uses this surface whenever no overlay surface is set.
        mDefaultSurface = mTextureSurface;
    }

    public void updateTexture() {
        synchronized (this) {
            // Latches at most one frame per call, so a backlog of three frames needs three calls;
            // the call must run where the texture's GL context is current.
            if (mTextureNeedUpdate > 0) {
                mTexture.updateTexImage();
                mTextureNeedUpdate--;
            }
        }
    }

    public void setOverlaySurface(Surface surface) {
        Log.d("NRWebView", "setOverlaySurface NRWebTextureLR");
        mOverlaySurface = surface;
    }

    /**
     * These values also scale the normalized coordinates in touch(); the layout change itself is
     * posted to the UI thread.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        relayout();
    }

    public void setImmersiveSize(int width, int height) {
        mImmersiveWidth = width;
        mImmersiveHeight = height;
        relayout();
    }

    private void relayout() {
        // Edits the existing layout params on the UI thread, so the view must already have them,
        // as it does after addToLayout; in immersive mode with the defaults the view becomes 3840
        // x 1080.
        post(() -> {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (mIsXRMode) {
                layoutParams.width = mImmersiveWidth;
                layoutParams.height = mImmersiveHeight;
            } else {
                layoutParams.width = mWidth;
                layoutParams.height = mHeight;
            }
            setLayoutParams(layoutParams);
            invalidate();
        });
    }

    /**
     * Turns normalized pointer samples into touch events; x and y are scaled by the current layout
     * size, so x 0.5 at width 1920 gives 960.
     */
    public void TouchEvent(float x, float y, long timeStamp, int touching) {
        Log.d("NRWebView", "TouchEvent : " + x + "x" + y + ":" + timeStamp + " : " + touching);

        // 触摸状态变化时，以旧状态作为动作：0->1 为 DOWN，1->0 为 UP
        if (mLastTouching != touching) {
            if (touching != 0) {
                mDownTime = timeStamp;
            }
            mAction = mLastTouching;
            mLastTouching = touching;
        } else if (touching != 0) {
            mAction = MotionEvent.ACTION_MOVE;
        }
        // Because this uses the layout params, the same x covers the wider width in immersive
        // mode.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        MotionEvent motion =
                MotionEvent.obtain(
                        mDownTime,
                        timeStamp,
                        mAction,
                        x * layoutParams.width,
                        y * layoutParams.height,
                        0);
        motion.setSource(InputDevice.SOURCE_MOUSE);

        // The event is built on the caller's thread and dispatched later on the UI thread.
        post(() -> dispatchTouchEvent(motion));
    }

    public void touch(float x, float y, int action) {
        // Scales by mWidth and mHeight rather than by the layout size, so immersive layout leaves
        // this scale unchanged.
        MotionEvent event = mInputManager.genTouchEvent((int) (x * mWidth), (int) (y * mHeight), action);
        event.setSource(InputDevice.SOURCE_MOUSE);
        post(() -> {
            // Hover enter, move and exit use hover dispatch; every other action is dispatched as a
            // touch.
            if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_HOVER_ENTER) {
                dispatchHoverEvent(event);
            } else {
                dispatchTouchEvent(event);
            }
        });
    }

    /**
     * A null parent is ignored. Sizing and starting the draw loop come after addView, because
     * relayout reads the layout params the parent assigns.
     */
    public void addToLayout(ViewGroup v) {
        Log.i("NRWebView", "add to layout=" + v);
        if (v != null) {
            v.addView(this);
            relayout();
            forceRender();
        }
    }

    /**
     * Tears down in this order: stop the draw loop, destroy and drop the web view, detach from the
     * parent, stop display callbacks. Afterwards mWebView is null, which onPause and onResume
     * check and getWebView returns.
     */
    public void removeFromLayout() {
        ViewParent parentView = getParent();
        Log.d(TAG, "removeFromLayout: " + parentView);
        if (parentView == null) {
            Log.d(TAG, "removeFromLayout: parent is null.");
            return;
        }
        if (parentView instanceof ViewGroup) {
            Log.e(TAG, "removeFromLayout: ");
            removeCallbacks(mDrawRunnable);
            mWebView.removeAllViews();
            mWebView.destroy();
            removeView(mWebView);
            mWebView = null;
            ((ViewGroup) parentView).removeView(this);
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
            Runtime.getRuntime().gc();
        }
    }

    @Override
    public void onModeCHanged(boolean isImmersive) {
        if (mIsXRMode != isImmersive) {
            mIsXRMode = isImmersive;
            relayout();
        }
    }

    public NRWebView getWebView() {
        return mWebView;
    }

    /**
     * 强制WebView绘制Surface
     */
    private void forceRender() {
        post(mDrawRunnable);
    }

    /**
     * 强制刷新一次离屏缓存
     * @return 是否再次触发刷新，没有可用的Surface时返回false
     */
    private boolean drawOffscreen() {
        // Set by onPause. The texture is rebuilt here once, on the UI thread, and only when a
        // texture id above 0 was given; the flag is cleared either way.
        if (mNeedRecreate) {
            if (mTextureId > 0) {
                Log.i(TAG, "draw: recreate surface");
                createSurface(mTextureId);
            }
            mNeedRecreate = false;
        }
        Canvas canvas = null;
        // The overlay surface takes priority over the default surface when both exist.
        Surface surface = (mOverlaySurface != null) ? mOverlaySurface : mDefaultSurface;
        if (surface != null) {
            try {
                // A failed lock is logged and that frame skipped, yet the method still returns
                // true, so the loop keeps retrying while a surface exists.
                canvas = surface.lockHardwareCanvas();
            } catch (Exception e) {
                Log.e("NRWebView", "error while rendering view to gl: " + e);
            }
            if (canvas != null) {
                float scaleX = getScaleX();
                float scaleY = getScaleY();
                // Clearing to transparent first removes the previous frame's pixels, and the
                // view's scale and scroll are then applied to match its on-screen drawing.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.scale(scaleX, scaleY);
                canvas.translate(-getScrollX(), -getScrollY());
                Log.i(TAG, "drawOffscreen on surface");
                draw(canvas);
            }
            if (canvas != null) {
                surface.unlockCanvasAndPost(canvas);
            }
            return true;
        }
        return false;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        Log.i(TAG, "invalidate: ");
    }

    /**
     * An id of -1 means no model; clearModel restores -1 and sets the url to an empty string, not
     * null.
     */
    public void setModel(int modelId, String modelUrl) {
        mModelId = modelId;
        mModelUrl = modelUrl;
    }

    public int getModelId() {
        return mModelId;
    }

    public void clearModel() {
        mModelId = -1;
        mModelUrl = "";
    }

    public void onPause() {
        Log.d(TAG, "onPause: ");
        // Marks the texture for rebuild on the next offscreen draw and stops the draw loop; the
        // web view calls are skipped once the view has been removed.
        mNeedRecreate = true;
        isPaused = true;
        removeCallbacks(mDrawRunnable);
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume: ");
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
        // Restarts the draw loop. The posted runnable runs later, so when onResume runs on the UI
        // thread isPaused is already false by then.
        forceRender();
        isPaused = false;
    }

    /**
     * 是否在 onResume 之后要重建 Texture
     */
    public boolean needRecreateTextureOnResume() {
        // The isHarmonyOs result is only logged, and the answer rests on the version property
        // alone. For example, "2.0.0" splits to "2", and 2 >= 2 gives true; an empty property or a
        // non-numeric first part gives false.
        boolean isHarmonyOs = isHarmonyOs();
        String harmonyVersion = getProp("hw_sc.build.platform.version", "");
        if (TextUtils.isEmpty(harmonyVersion)) {
            return false;
        }
        Log.d(TAG, "needRecreateTextureOnResume: harmonyOs= " + isHarmonyOs + ",prop=" + harmonyVersion);
        String[] split = harmonyVersion.split("\\.");
        if (split == null || split.length < 1) {
            return false;
        }
        int versionCode;
        try {
            versionCode = Integer.valueOf(split[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return versionCode >= 2;
    }

    public boolean isHarmonyOs() {
        try {
            // Any failure of this reflective lookup, such as the class not existing, yields false.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            // ignore
        }
        return false;
    }

    public String getProp(String property, String defaultValue) {
        String value = defaultValue;
        try {
            // Reads a system property through the hidden SystemProperties class by reflection; an
            // empty result or any failure returns defaultValue.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getDeclaredMethod("get", String.class);
            value = (String) get.invoke(clz, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

}
