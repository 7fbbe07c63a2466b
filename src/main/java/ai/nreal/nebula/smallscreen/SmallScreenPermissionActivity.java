/*
 * Gets screen-capture permission and starts the small window on the glasses. On create it first
 * checks that some presentation-category display exists and reports failure and finishes if none
 * does. If CaptureManager holds no projection yet, it opens the system capture prompt.
 * onActivityResult then passes the result code and data to DisplayModeService and calls
 * startCapture. When a projection already exists, it starts the capture at once. hasResult records
 * whether an outcome was reported or handed to CaptureManager, and onStop reports failure when
 * none was.
 */
package ai.nreal.nebula.smallscreen;

import ai.nreal.log.Log;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.service.DisplayModeService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

public class SmallScreenPermissionActivity extends Activity {
    public static final String TAG = SmallScreenPermissionActivity.class.getSimpleName();
    private final CaptureManager mCaptureManager = CaptureManager.getInstance();
    /**
     * Set true on every path that reports an outcome or calls startCapture, so onStop can tell a
     * finished flow from one left without a result.
     */
    private boolean hasResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Requested before any content is set, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startScreenCapture();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        GlassSdkManager.getInstance().glassesControlResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        GlassSdkManager.getInstance().glassesControlPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: hasResult = " + hasResult);
        // No recorded outcome at stop is treated as the user declining the prompt, and failure is
        // reported.
        if (!hasResult) {
            Log.d(TAG, "onStop: 未收到权限申请结果，说明用户拒绝了权限申请，回调失败");
            mCaptureManager.smallScreenCallback.toSmallScreenFailure();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    private void startScreenCapture() {
        // Only the presence of a presentation display is checked here, while CaptureManager also
        // requires a 1920x1080 size; startCapture can therefore still report failure through the
        // callback.
        if (!hasGlassDisplay()) {
            Log.w(TAG, "startScreenCapture: not find the glasses' display");
            mCaptureManager.smallScreenCallback.toSmallScreenFailure();
            hasResult = true;
            finishAndRemoveTask();
            return;
        }
        // needInit() is true while CaptureManager holds no MediaProjection, so the user must grant
        // capture first.
        if (mCaptureManager.needInit()) {
            Log.i(TAG, "startScreenCapture: to grant the capture permission.");

            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            // call the callback on this activity.
            startActivityForResult(captureIntent, CaptureManager.PROJECTION_REQUEST_CODE);
        } else {
            // Set before startCapture and finish, so the onStop that follows does not report a
            // failure.
            hasResult = true;
            mCaptureManager.startCapture();
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hasResult = true;
        Log.e(TAG, "onActivityResult: requestCode=" + requestCode + " , resultCode = " + resultCode);
        // Only an OK result for this request code starts the capture; a cancel or any other code
        // reports failure.
        if (requestCode == CaptureManager.PROJECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            //把录屏授权结果传给 DisplayModeService
            Intent intent = new Intent(this, DisplayModeService.class);
            intent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080_SMALL);
            // The result code goes under the key that CaptureManager.init reads to build the
            // projection, with the data Intent beside it.
            intent.putExtra(CaptureManager.KEY_CAPTURE_CODE, resultCode);
            intent.putExtra(CaptureManager.KEY_CAPTURE_DATA, data);
            startService(intent);
            // The projection was missing when this flow began, so startCapture here only marks a
            // pending request; CaptureManager.init runs it once a projection is set.
            mCaptureManager.startCapture();
        } else {
            Log.e(TAG, "onActivityResult: fail ");
            mCaptureManager.smallScreenCallback.toSmallScreenFailure();
        }
        // The activity is finished on both branches, as it only hosts the permission prompt.
        finishAndRemoveTask();
    }

    /**
     * Counts presentation-category displays of any size; one is enough to return true.
     */
    private boolean hasGlassDisplay() {
        DisplayManager manager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0;
    }
}
