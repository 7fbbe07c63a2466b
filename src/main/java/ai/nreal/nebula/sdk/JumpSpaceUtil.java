/*
 * Lazily created singleton that waits for two signals before telling a listener to jump.
 * checkSpace, a display-removal event and displayComplete each add one to a shared counter.
 * checkSpace and the removal event then test it, and once it reaches two the counter resets and
 * onJumpSpace runs. addDisplay must be called first for the removal event to arrive.
 */
package ai.nreal.nebula.sdk;

import android.util.Log;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;

public class JumpSpaceUtil {

    private final static String TAG = "JumpSpaceUtil";

    private volatile static JumpSpaceUtil sInstance;

    /**
     * Counts signals since the last jump. displayComplete adds to it without testing, so its count
     * only takes effect at the next checkSpace or removal.
     */
    private int mCanGoSpace = 0;

    private JumpSpaceUtil() {
    }

    public static JumpSpaceUtil getInstance() {
        if (sInstance == null) {
            synchronized (JumpSpaceUtil.class) {
                if (sInstance == null) {
                    sInstance = new JumpSpaceUtil();
                }
            }
        }
        return sInstance;
    }

    public void checkSpace() {
        Log.e(TAG, "checkSpace: ");
        mCanGoSpace++;
        canGoSpace();
    }

    private IGlassesEvent.IDisplayEvent mIDisplayEvent = new IGlassesEvent.IDisplayEvent() {
        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {

        }

        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            Log.e(TAG, "onDisplayRemove: ");
            // Unregisters itself, so one registration yields at most one removal count.
            GlassesInitSetting.getInstance().unregisterIDisplayEvent(this);
            mCanGoSpace++;
            canGoSpace();
        }
    };

    public void addDisplay() {
        Log.e(TAG, "addDisplay: ");
        GlassesInitSetting.getInstance().registerIDisplayEvent(mIDisplayEvent);
    }

    public void displayComplete() {
        Log.e(TAG, "displayComplete: ");
        mCanGoSpace++;
    }

    // Jumps once both the check and the display removal/completion have happened
    private void canGoSpace() {
        Log.e(TAG, "canGoSpace: mCanGoSpace=" + mCanGoSpace);
        if (mCanGoSpace < 2) {
            return;
        }
        // With no listener the count is not reset, so the next test fires with a count of 3 or
        // more.
        if (mListener != null) {
            Log.e(TAG, "onDisplayRemove: onJumpSpace");
            mCanGoSpace = 0;
            mListener.onJumpSpace();
        }
    }

    private JumpSpaceListener mListener;

    public void setJumpSpaceListener(JumpSpaceListener callback) {
        this.mListener = callback;
    }

    public interface JumpSpaceListener {
        void onJumpSpace();
    }
}
