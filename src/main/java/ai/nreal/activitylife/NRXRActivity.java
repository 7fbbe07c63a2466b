package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * The entry of an XR session. It starts NRXRApp, which launches the main (Unity) activity from
 * here, and asks for the overlay permission when NRXRApp needs it.
 */
public class NRXRActivity extends Activity {
    static String TAG = "NRXRActivity";
    private static final int REQUEST_DRAW_OVERLAY = 1;

    // Set when the overlay settings screen returns; NRXRApp hears of it after this activity's
    // resume, so that resume does not start Unity a second time.
    private boolean mOverlayResult = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NRXRApp.getInstance().init(this);
    }

    /**
     * The settings screen gives no result for the grant; NRXRApp checks the permission itself.
     */
    public void requestDrawOverlay() {
        Log.i(TAG, "requestDrawOverlay");
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_DRAW_OVERLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRAW_OVERLAY) {
            mOverlayResult = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOverlayResult) {
            mOverlayResult = false;
            NRXRApp.getInstance().onGrantDrawOverlay();
        }
    }
}
