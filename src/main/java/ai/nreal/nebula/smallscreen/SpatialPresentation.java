/*
 * Shows the mirrored phone screen on the glasses display in a Presentation window. A square
 * TextureView sits centred in a black layout. Each time its SurfaceTexture becomes available or
 * changes size, it wraps it in a Surface and hands that to TextureCallback, which points the
 * capture virtual display at it. dispatchTransform posts a CaptureInfo to a main-looper handler,
 * where fitToView builds a Matrix that fits the capture into the display and, in small mode,
 * shrinks it and places it to the left or right. Each show also displays a gray hint that starts
 * fading 4 s later; cancel and dismiss hide it and drop the pending fade.
 */
package ai.nreal.nebula.smallscreen;

import ai.nreal.log.Log;
import ai.nreal.nebula.R;
import ai.nreal.nebula.util.DbHelpUtil;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SpatialPresentation extends Presentation implements
        TextureView.SurfaceTextureListener {
    private static final String TAG = SpatialPresentation.class.getSimpleName();

    // data
    private TextureView mTextureView;
    /**
     * Receives every new Surface; when null, no Surface is created at all.
     */
    private TextureCallback mCallback;
    /**
     * Side of the square texture view in pixels, also used as the pivot (mViewSize / 2) for every
     * scale.
     */
    private int mViewSize;
    /**
     * The Surface most recently handed out; it is released when replaced or when the texture is
     * destroyed.
     */
    private Surface mSurface;

    // message
    private static final int MSG_RELAYOUT = 0x02C3;
    /**
     * The only message the handler acts on; any other what value is ignored.
     */
    private static final int MSG_UPDATE_MATRIX = 0x01A6;

    /**
     * Used for string resources, while getContext() supplies the presentation's own context for
     * views.
     */
    private final Context outerContext;
    /**
     * Bound to the main looper so fitToView touches views on the UI thread, even when
     * dispatchTransform is called from CaptureManager's display-listener thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_MATRIX:
                    fitToView((CaptureManager.CaptureInfo) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created on the first show and reused on later shows.
     */
    private TextView textView;

    public SpatialPresentation(Context outerContext,
                               Display display,
                               int viewSize,
                               TextureCallback textureCallback) {
        super(outerContext, display);
        this.outerContext = outerContext;

        mCallback = textureCallback;
        mViewSize = viewSize;

        initUI();
    }

    /**
     * An alpha fade from 1.0 to 0.0 over one second, created together with textView.
     */
    private Animation animation;

    private void initUI() {
        final Window window = getWindow();
        if (window != null) {
            // FLAG_LAYOUT_NO_LIMITS
            window.addFlags(0x00000200);
        }

        Context context = getContext();
        final FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);

        // The view is square; CaptureManager passes max(width, height) of the phone screen, e.g.
        // 2400x2400 for a 1080x2400 screen, so either orientation fits before the matrix scales
        // it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mViewSize, mViewSize);
        layoutParams.gravity = Gravity.CENTER;
        mTextureView.setLayoutParams(layoutParams);
        mTextureView.setOpaque(true);

        layout.addView(mTextureView);


        // Hides the hint and removes any queued fade, so a fade scheduled during one showing does
        // not run after it ends.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    textView.clearAnimation();
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(cancelRunnable);
                }
            }
        });

        // Same clean-up as on cancel, since dismiss() may be called without a cancel.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    textView.clearAnimation();
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(cancelRunnable);
                }
            }
        });


        setOnShowListener((dialog) -> {
            if (null == textView) {
                textView = new TextView(context);
                textView.setText(outerContext.getResources().getString(R.string.dont_play_drm));
                textView.setTextColor(Color.GRAY);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                textView.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(-1, -1);
                Point point = new Point();
                getDisplay().getSize(point);
                // The hint sits 10% of the display height above the bottom, e.g. 108 px on a
                // 1080-px display.
                int bottomMargin = point.y * 10 / 100;
                textLayout.bottomMargin = bottomMargin;
                layout.addView(textView, textLayout);

                animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(1000L);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden at the end because an alpha animation without fill-after returns
                        // the view to full opacity.
                        textView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            } else {
                // Later shows reuse the existing view and only make it visible again before the
                // next fade is queued.
                textView.setVisibility(View.VISIBLE);
            }
            if (null != mHandler) {
                mHandler.postDelayed(cancelRunnable, 4000L);
            }
        });
    }

    /**
     * Starts the fade of the hint; queued 4 s after each show.
     */
    Runnable cancelRunnable = () -> {
        if (null != textView) {
            textView.setAnimation(animation);
            textView.startAnimation(animation);
        }
    };

    /**
     * Example for a 1080x2400 portrait capture, a 2400 view and a 1920x1080 display: ss =
     * max(0.5625, 2.222) = 2.222, so scale is 0.45 and the height 2400 becomes 1080.
     */
    private void fitToView(CaptureManager.CaptureInfo captureInfo) {
        int oW = captureInfo.width, oH = captureInfo.height;

        Point point = new Point();
        getDisplay().getRealSize(point);
        final int dW = point.x, dH = point.y;

        // The larger ratio wins so both dimensions fit inside the display at once.
        float ss = Math.max(((float) oW) / dW, ((float) oH) / dH);
        float scale = 1.0f / ss;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, mViewSize / 2, mViewSize / 2);

        if (captureInfo.mode == CaptureManager.MODE_SMALL) {
            float smallScale;
            int left;
            // Only ROTATION_0 counts as portrait (scale 0.7); every other rotation uses 0.5.
            if (captureInfo.rotation == Surface.ROTATION_0) {
                smallScale = CaptureManager.SMALL_SIZE_SCALE_PORTRAIT;
            } else {
                smallScale = CaptureManager.SMALL_SIZE_SCALE_HORIZONTAL;
            }
            matrix.postScale(smallScale, smallScale, mViewSize / 2, mViewSize / 2);

            // Combined factor giving the content's size on the display; in the example 0.45 * 0.7
            // = 0.315, so 1080x2400 shows as about 340x756.
            float simpleSmall = scale * smallScale;
            // offset between the scaled content and the display.
            float nullLf = oW * simpleSmall - dW;
            // Both offsets are negative when the content is smaller than the display: 340.2 - 1920
            // = -1579.8 and 756 - 1080 = -324 in the example.
            float nullLt = oH * simpleSmall - dH;

            // The (int) casts truncate toward zero, giving (-789, -162) in the example.
            matrix.postTranslate((int) (nullLf / 2f), (int) (nullLt / 2f));
            //小窗口显示的位置，根据左右手改变
            boolean rightHand = DbHelpUtil.getLeftRightHand(getContext());
            // When true, the window hugs the right edge: 1920 - 340.2 - 272 truncates to 1307.
            // Otherwise left is just the margin, 272 for portrait.
            if (rightHand) {
                left = (int) (captureInfo.rotation == Surface.ROTATION_0 ? dW - oW * simpleSmall - CaptureManager.SMALL_PORTRAIT_X : dW - oW * simpleSmall - CaptureManager.SMALL_HORIZONTAL_X);
            } else {
                left = captureInfo.rotation == Surface.ROTATION_0 ? CaptureManager.SMALL_PORTRAIT_X : CaptureManager.SMALL_HORIZONTAL_X;
            }
            // The portrait Y constant is used for both orientations; SMALL_HORIZONTAL_Y holds the
            // same value, 80.
            int top = CaptureManager.SMALL_PORTRAIT_Y;
            matrix.postTranslate(left, top);
        }

        // In normal mode only the fit scale around the view centre is applied.
        mTextureView.setTransform(matrix);
    }

    /**
     * The message carries the caller's CaptureInfo object itself, so its fields are read when the
     * handler runs, not when the message is sent.
     */
    public void dispatchTransform(CaptureManager.CaptureInfo captureInfo) {
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_MATRIX;
        msg.obj = captureInfo;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onSurfaceTextureAvailable(
            SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: width=" + width + " height=" + height);
        if (mCallback != null){
            // The new Surface is handed over before the previous one is released, so the virtual
            // display is switched to the new target first.
            Surface surface = new Surface(surfaceTexture);
            mCallback.onTextureAvailable(surface);
            releaseSurface();
            mSurface = surface;
        }
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged: width=" + width + " height=" + height);
        // A size change repeats the same handoff with a fresh Surface over the same texture.
        if (mCallback != null){
            Surface surface = new Surface(surfaceTexture);
            mCallback.onTextureAvailable(surface);
            releaseSurface();
            mSurface = surface;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "onSurfaceTextureDestroyed: ");
        releaseSurface();
        // Returning true lets TextureView release the SurfaceTexture here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Implemented by CaptureManager to retarget its virtual display to each Surface this
     * presentation creates.
     */
    public interface TextureCallback {
        void onTextureAvailable(Surface surface);
    }
}
