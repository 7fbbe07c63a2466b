/*
 * Declares the activity lifecycle, new-intent and activity-result callbacks an implementer
 * receives; it holds no behaviour itself.
 */
package ai.nreal.nebula;

import android.content.Intent;

public interface IUnityAndroidLifecycle {
    public void onStart();
    public void onCreate();
    public void onResume();
    public void onPause();
    public void onStop();
    public void onDestroy();
    public void onRestart();
    public void onNewIntent(Intent intent);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
