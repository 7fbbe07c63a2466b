/*
 * Shows a black full-screen activity while the glasses wait for the space to become available,
 * then launches the space. It exits at once if checkGlassesType returns -1, listens for USB
 * plug-out, and registers a jump listener with the shared JumpSpaceUtil. Each onResume calls
 * checkSpace. When JumpSpaceUtil fires the listener, the activity finishes and starts either the
 * launch intent of the separate space package in split builds, or an in-package component chosen
 * by multi-resume mode.
 */
package ai.nreal.nebula.activity;

import ai.nreal.nebula.sdk.JumpSpaceUtil;
import ai.nreal.nebula.util.FlavorBuildUtil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;

public class WaitDisplayActivity extends Activity {
    private static final String TAG = WaitDisplayActivity.class.getSimpleName();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 from checkGlassesType makes the activity close its task before anything is registered
        // or shown.
        if(GlassesInitSetting.getInstance().checkGlassesType() == -1) {
            Log.e(TAG, "onCreate: not glasses");
            finishAndRemoveTask();
            return;
        }
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(mIUsbPlugEvent);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        setContentView(frameLayout);
        // The listener is installed on the JumpSpaceUtil singleton. It finishes this activity
        // first and then starts the space.
        JumpSpaceUtil.getInstance().setJumpSpaceListener(()->{
            finishAndRemoveTask();
            if (FlavorBuildUtil.isSplit()) {
                Log.e(TAG, "onJumpSpace: split");
                Intent intent = getPackageManager().getLaunchIntentForPackage("ai.nreal.nebula.space");
                // getLaunchIntentForPackage returns null when no launchable package matches; then
                // nothing starts, although this activity has already finished.
                if (intent != null) {
                    // MULTIPLE_TASK together with NEW_TASK makes the space open in a new task even
                    // if one already exists.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("trigger", "trigger");
                    startActivity(intent);
                }
            } else {
                Log.e(TAG, "onJumpSpace: not split");
                ComponentName componentName = new ComponentName(
                        getPackageName(), FlavorBuildUtil.isMultiResumeMode() ? "ai.nreal.activitylife.NRXRActivity" : "ai.nreal.nebula.space.LaunchSpaceAcrivity"
                );
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.setComponent(componentName);
                intent.putExtra("trigger", "trigger");
                intent.putExtra("multiResumeMode", FlavorBuildUtil.isMultiResumeMode());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // The listener is set in onCreate, so it is already in place whenever checkSpace runs
        // here.
        JumpSpaceUtil.getInstance().checkSpace();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close the activity.
        Log.e(TAG, "onBackPressed: disable back ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
    }

    private final IGlassesEvent.IUsbPlugEvent mIUsbPlugEvent = new IGlassesEvent.IUsbPlugEvent() {
        @Override
        public void onPlugOut() {
            Log.e(TAG, "onPlugOut: ");
            finishAndRemoveTask();
            // The listener removes itself after the first plug-out, so later unplug events no
            // longer reach this activity.
            GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(this);
        }

        @Override
        public void onPlugIn(int glassesType) {

        }
    };
}
