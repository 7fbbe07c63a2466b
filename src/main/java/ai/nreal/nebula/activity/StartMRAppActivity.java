/*
 * Entry activity that forwards an incoming request either to the glasses placeholder or to
 * MainActivity. It first removes a nested EXTRA_INTENT that resolves to a non-exported component
 * of this package, so neither route below can pass that intent on. It then sends the request to
 * PlaceholderActivity.tryShowInGlasses when backToMRSpace is set in a multi-resume build, and
 * otherwise starts MainActivity with the caller's action and any remaining nested intent. A static
 * reference to the latest instance lets finishMRAppActivity close it from elsewhere.
 */
package ai.nreal.nebula.activity;

import ai.nreal.log.Log;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.util.FlavorBuildUtil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * 启动MR应用
 */
public class StartMRAppActivity extends Activity {
    private static final String TAG = StartMRAppActivity.class.getSimpleName();
    /**
     * Holds the most recently created instance; it is cleared by finishMRAppActivity or when that
     * same instance is destroyed.
     */
    private static StartMRAppActivity mrAppActivity;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mrAppActivity = this;
        Intent intentData = getIntent();
        Intent nestedIntent = intentData.getParcelableExtra(Intent.EXTRA_INTENT);
        if (nestedIntent != null && !isExportedTarget(nestedIntent)) {
            Log.e(TAG, "onCreate: drop extraIntent for non-exported component.");
            intentData.removeExtra(Intent.EXTRA_INTENT);
        }
        boolean backToMRSpace = intentData.getBooleanExtra("backToMRSpace",false);
        boolean dualScreen = FlavorBuildUtil.isMultiResumeMode();
        Log.d(TAG, "onCreate: backToMRSpace=" + backToMRSpace + ", dualScreen=" + dualScreen);
        // Both conditions must hold; for example, backToMRSpace=true in a build where
        // isMultiResumeMode is false still starts MainActivity.
        if (backToMRSpace && dualScreen) {
            PlaceholderActivity.tryShowInGlasses(this, intentData);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            String action = intentData.getAction();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(intentData.getAction());
                Log.d(TAG, "onCreate: action= " + action);
            }
            Intent intent1 = intentData.getParcelableExtra(Intent.EXTRA_INTENT);
            if (intent1 != null) {
                intent.putExtra(Intent.EXTRA_INTENT, intent1);
                Log.d(TAG, "onCreate: add extraIntent ");
            }
            Log.d(TAG, "onCreate: start  MainActivity.");
            startActivity(intent);
        }

    }

    private boolean isExportedTarget(Intent target) {
        // The URI-permission grant flags are removed from the nested intent before it is resolved.
        target.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        ResolveInfo info = getPackageManager().resolveActivity(target, 0);
        // An intent that resolves to no activity is reported as exported, so its extra is kept.
        if (info == null || info.activityInfo == null) {
            return true;
        }
        // Example: a target that resolves to another package is kept, and one that resolves to
        // this package is kept only if its activity is exported.
        return !getPackageName().equals(info.activityInfo.packageName) || info.activityInfo.exported;
    }

    /**
     * 用于结束MR的App界面
     */
    public static void finishMRAppActivity(){
        Log.d(TAG, "finishMRAppActivity: ");
        if(mrAppActivity != null){
            Log.d(TAG, "finishMRAppActivity: to finish .");
            mrAppActivity.finish();
            mrAppActivity = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:  wait MainActivity to finish.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // The identity check stops a late onDestroy of an older instance from clearing the
        // reference to a newer one.
        if (mrAppActivity == this) {
            mrAppActivity = null;
        }
    }

}
