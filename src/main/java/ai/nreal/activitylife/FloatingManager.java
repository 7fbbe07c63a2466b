package ai.nreal.activitylife;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The phone-side floating control of a multi-resume session. While Unity is in the background and
 * its view is mirrored on the glasses, an overlay button on the phone brings the main activity
 * back.
 */
public class FloatingManager {
    private static final String TAG = "FloatingManager";

    private static volatile FloatingManager INSTANCE;
    private Context mContext;
    private WindowManager mWindowManager;
    private Button mFloatingView;
    // NRXRApp shows and dismisses on every refresh; a window is added or removed only once.
    private boolean mShowing = false;

    public static FloatingManager getInstance() {
        if (INSTANCE == null) {
            synchronized (FloatingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FloatingManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The application context keeps the window after the entry activity that passes it is gone.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mFloatingView = new Button(mContext);
        mFloatingView.setText(R.string.activitylife_floating_back);
        mFloatingView.setOnClickListener(v -> backToMainActivity());
    }

    public void show() {
        if (mShowing) {
            return;
        }
        Log.i(TAG, "show");
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        mWindowManager.addView(mFloatingView, params);
        mShowing = true;
    }

    public void dismiss() {
        if (!mShowing) {
            return;
        }
        Log.i(TAG, "dismiss");
        mWindowManager.removeView(mFloatingView);
        mShowing = false;
    }

    // The main activity's task comes to the front again.
    private void backToMainActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                mContext.getPackageName(), NRXRApp.getInstance().getEntryActivity()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
