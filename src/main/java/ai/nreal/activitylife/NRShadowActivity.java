package ai.nreal.activitylife;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Covers the mirror (NRFakeActivity) on the glasses with black, which the glasses show as
 * nothing, when Unity moves to the back there (NRXRApp.moveToBackOnNR). NRXRApp finishes it with
 * the session.
 */
public class NRShadowActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        setContentView(frameLayout);
    }
}
