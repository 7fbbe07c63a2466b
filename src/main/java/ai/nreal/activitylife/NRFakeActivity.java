/*
 * Shows a fixed layout and drives a UnityPlayer that it fetches lazily from the NRXRApp singleton
 * instead of creating one. onStart resumes the player, and onStop pauses it unless NRXRApp reports
 * quitting. On API 30 and up, onPause and onResume first check whether the activity's current
 * display passes NRXRApp.isNrealDisplay and leave the player alone if it does not. Every player
 * call is guarded by ensureUnityInitialized, so a missing player turns each callback into logging
 * only.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class NRFakeActivity extends Activity {
    static String TAG = "NRFakeActivity";

    /**
     * Player obtained from NRXRApp rather than created here; it may be null, and
     * ensureUnityInitialized retries the fetch.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle bundle) {
        // requestWindowFeature must be called before any content is set, so it precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.activity_nrfake);
        mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        Log.i(TAG, "onStop: mUnityPlayer pause");
        // While the app is quitting, the player is left alone on stop.
        if (ensureUnityInitialized() && !NRXRApp.getInstance().isQuiting()) {
            mUnityPlayer.pause();
        }
        Log.i(TAG, "onStop: mUnityPlayer paused");
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        Log.i(TAG, "onStart: mUnityPlayer resume");
        if (ensureUnityInitialized()) {
            mUnityPlayer.resume();
        }
        Log.i(TAG, "onStart: mUnityPlayer resumed");
    }

    @Override
    protected void onPause() {
        boolean isXRDisplay = true;
        // getDisplay exists only from API 30. Below that, or with no display, isXRDisplay stays
        // true, so the player is still paused.
        if (Build.VERSION.SDK_INT >= 30) {
            Display currentDisplay = getDisplay();
            if (currentDisplay != null)
                isXRDisplay = NRXRApp.isNrealDisplay(currentDisplay, true);
        }
        Log.i(TAG, "onPause: isXRDisplay=" + isXRDisplay);

        super.onPause();

        // Pausing is followed by a lost-focus notice so the player sees both.
        if (ensureUnityInitialized() && !NRXRApp.getInstance().isQuiting() && isXRDisplay) {
            Log.i(TAG, "onPause: mUnityPlayer pause");
            mUnityPlayer.pause();
            Log.i(TAG, "onPause: mUnityPlayer paused");
            mUnityPlayer.windowFocusChanged(false);
            Log.i(TAG, "onPause: mUnityPlayer windowFocusChanged");
        }
        Log.i(TAG, "onPaused: isXRDisplay=" + isXRDisplay);
    }

    @Override
    protected void onResume() {
        boolean isXRDisplay = true;
        if (Build.VERSION.SDK_INT >= 30) {
            Display currentDisplay = getDisplay();
            if (currentDisplay != null)
                isXRDisplay = NRXRApp.isNrealDisplay(currentDisplay, true);
        }
        Log.i(TAG, "onResume: isXRDisplay=" + isXRDisplay);

        super.onResume();

        // Blocks the main thread for one second before resuming the player, then another 50 ms
        // before restoring focus, giving resume-then-focus, the mirror of onPause's
        // pause-then-unfocus.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (ensureUnityInitialized() && isXRDisplay) {
            Log.i(TAG, "onResume: mUnityPlayer resume");
            mUnityPlayer.resume();
            Log.i(TAG, "onResume: mUnityPlayer resumed");
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ensureUnityInitialized() && isXRDisplay) {
            mUnityPlayer.windowFocusChanged(true);
            Log.i(TAG, "onResume: mUnityPlayer windowFocusChanged");
        }
        Log.i(TAG, "onResumed: isXRDisplay=" + isXRDisplay);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.i(TAG, "onTopResumedActivityChanged: hasWindowFocus="+hasWindowFocus()+", isTopResumedActivity="+isTopResumedActivity);
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Re-fetches the player from NRXRApp while it is still null and reports whether one is now
     * available; callers skip the player call when this returns false.
     */
    private boolean ensureUnityInitialized() {
        if (mUnityPlayer == null) {
            mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
        }

        return mUnityPlayer != null;
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed; super.onBackPressed() is not called
        Log.i(TAG, "OnBackPressed");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
