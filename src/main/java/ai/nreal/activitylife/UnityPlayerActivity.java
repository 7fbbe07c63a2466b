/*
 * Hosts a UnityPlayer as the activity's whole content view and forwards lifecycle, memory,
 * configuration, focus and input events to it. The intent's "multiResumeMode" extra, read once in
 * onCreate, switches pause and resume handling. Normally the player is paused, resumed and given
 * focus changes. In multi-resume mode it keeps running and is instead told through
 * UnitySendMessage to the NRNativeMediator object whether it is in the background. onCreate must
 * run first, since every later callback uses mUnityPlayer without a null check.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    static String TAG = "NRUnityPlayerActivity";

    protected UnityPlayer mUnityPlayer;
    /**
     * Set only in onCreate from the launching intent; onNewIntent does not re-read it.
     */
    boolean mMultiResumeMode = false;

    // Override this in a subclass to tweak the command line arguments passed to the Unity Android Player
    // UnityPlayerActivity calls this from 'onCreate'
    // @param cmdLine the current command line arguments, may be null
    // @return the modified command line string or null
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        Intent intent = getIntent();
        mMultiResumeMode = intent.getBooleanExtra("multiResumeMode", false);
        // The possibly rewritten command line, which may be null, is stored back under the same
        // "unity" extra before the player is constructed.
        String cmdLine = updateUnityCommandLineArguments(intent.getStringExtra("unity"));

        intent.putExtra("unity", cmdLine);

        // The activity passes itself both as the context and as the lifecycle-events listener, so
        // the player calls onUnityPlayerUnloaded and onUnityPlayerQuitted on it.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override // IUnityPlayerLifecycleEvents
    public void onUnityPlayerUnloaded() {
        Log.i(TAG, "onUnityPlayerUnloaded");
        // Send the app to the background
        moveTaskToBack(true);
    }

    @Override // IUnityPlayerLifecycleEvents
    public void onUnityPlayerQuitted() {
        Log.i(TAG, "onUnityPlayerQuitted");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replace the stored intent with the new one and pass it on to the player
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The player is destroyed only after super.onDestroy has run.
        mUnityPlayer.destroy();
    }



    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }



    @Override
    protected void onPause() {
        Log.i(TAG, "onPause" + ", multiResumeMode:"+mMultiResumeMode);
        super.onPause();

        // In multi-resume mode the player is not paused; the string "true" marks it as
        // backgrounded, and onResume sends "false" to undo that.
        if (!mMultiResumeMode) {
            Log.i(TAG, "onPause: mUnityPlayer pause");
            mUnityPlayer.pause();
        }
        else {
            UnityPlayer.UnitySendMessage("NRNativeMediator", "SetMultiResumeBackground", "true");
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume"+ ", multiResumeMode:"+mMultiResumeMode);
        super.onResume();
        if (!mMultiResumeMode) {
            Log.i(TAG, "onResume: mUnityPlayer resume");
            mUnityPlayer.resume();
        }
        else {
            UnityPlayer.UnitySendMessage("NRNativeMediator", "SetMultiResumeBackground", "false");
        }
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.i(TAG, "onTopResumedActivityChanged: hasWindowFocus="+hasWindowFocus()+", isTopResumedActivity="+isTopResumedActivity);
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == 15) // TRIM_MEMORY_COMPLETE == 15
            mUnityPlayer.lowMemory(); // same call as onLowMemory()
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.i(TAG, "onConfigurationChanged " + configuration.toString());
        super.onConfigurationChanged(configuration);
        mUnityPlayer.configurationChanged(configuration);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: windowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are withheld from the player in multi-resume mode, consistent with the
        // skipped pause and resume.
        if (!mMultiResumeMode) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events are injected here; ordinary down and up events go
        // through super and may then reach onKeyDown and onKeyUp, which inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This handler and the touch and generic-motion handlers below return the player's
        // injectEvent result as the consumed flag and never call super.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
