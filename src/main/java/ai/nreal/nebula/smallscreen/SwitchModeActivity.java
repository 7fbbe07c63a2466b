/*
 * Runs one glasses display-mode switch request carried by the launching intent, then closes its
 * own task. onResume chooses the path: it either posts a "switching" notification and sends the
 * request through _actionToSwitch, then finishes 500 ms later, or, on a multi-resume build with no
 * placeholder activity and a 3D-to-2D request, it hands the intent to PlaceholderActivity and
 * waits for a display-removal event. GlassSdkManager holds the shared state. Its resumed flag is
 * set before each dispatch and cleared in onPause, which also finishes the activity.
 */
package ai.nreal.nebula.smallscreen;

import ai.nreal.log.Log;
import ai.nreal.nebula.R;
import ai.nreal.nebula.activity.PlaceholderActivity;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.service.DisplayModeService;
import ai.nreal.nebula.util.FlavorBuildUtil;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;

public class SwitchModeActivity extends Activity {

    public static final String TAG = SwitchModeActivity.class.getSimpleName();

    /**
     * Action used by another 3D app to ask for 2D. It is checked both in onResume, to pick the
     * path, and in _actionToSwitch, to pick the branch.
     */
    public static final String ACTION_DISPLAY_SWITCH_2D = "ai.nreal.nebula.display_switch_2d";
    public static final String ACTION_SPACE_COMMON_SERVICE = "ai.nreal.nebula.space.common_service";
    public static final String ACTION_JUST_OPEN_ACTIVITY = "ACTION_JUST_OPEN_ACTIVITY";

    /**
     * Main-looper handler that runs the finishAndRemoveTask call, posted 500 ms after a request is
     * dispatched in onResume.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and set again in buildNotification before use.
     */
    private NotificationManager notifyManager;

    // 切换完成或出错后结束页面
    GlassesSwitchCallback mGlassesSwitchCallback = new GlassesSwitchCallback() {
        // On a switch error, it removes itself from GlassSdkManager's listeners before closing, so
        // it does not fire on a finished activity.
        @Override
        public void onErrorMessage(int errorCode, int currentMode) {
            Log.e(TAG, "onErrorMessage: to finish");
            GlassSdkManager.getInstance().removeGlassesError(this);
            finishAndRemoveTask();
        }

        @Override
        public void onSuccessMode(int displayMode, int oldDisplayMode, String triggerType) {
            Log.e(TAG, "onSuccessMode: to finish");
            GlassSdkManager.getInstance().removeGlassesError(this);
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Must run before any content is set. No layout is ever set, so the activity has no title
        // bar and no view of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. getIntent() is not replaced here, so onResume still reads the intent that
        // first started the activity.
        super.onNewIntent(intent);
        String action = intent.getAction();
        Log.d(TAG, "onNewIntent: " + action);
    }

    private void _actionToSwitch(Intent targetIntent) {
        String action = targetIntent.getAction();
        // Posted under DisplayModeService's notification ID, so it replaces any notification
        // already shown with that ID.
        notifyManager.notify(DisplayModeService.NOTIFY_ID, buildNotification());

        // Is -1 when the extra is missing. The last branch passes this value unchanged to
        // switchMode.
        int displayMode = targetIntent.getIntExtra("display_mode", -1);
        String fromEvent = targetIntent.getStringExtra("key_from_event");
        Log.i(TAG, "_actionToSwitch: " + "mode= " + displayMode + ", action= " + action + " ,fromEvent = " + fromEvent + " ,getExtras = " + targetIntent.getExtras());
        if (ACTION_DISPLAY_SWITCH_2D.equals(action)) { //Other 3D App need switch to 2D Mode
            // The nested target intent is read from the activity's own intent. When present, it is
            // stored in GlassSdkManager before the switch to GLASSES_2D_1080.
            Intent mrIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (mrIntent != null) {
                GlassSdkManager.getInstance().setOtherMrIntent(mrIntent);
            }
            GlassSdkManager.getInstance().switchMode(GlassesSwitchMode.GLASSES_2D_1080, "other_3d_app_to_2d");
        } else if (ACTION_SPACE_COMMON_SERVICE.equals(action)) {
            // This branch switches no mode. It forwards the nested intent, which may be null, and
            // the params string to the space launch activity in a new task.
            Intent mrIntent = targetIntent.getParcelableExtra(Intent.EXTRA_INTENT);
            String commonParams = targetIntent.getStringExtra("common_service_params");
            ComponentName componentName = new ComponentName(this.getPackageName(), "ai.nreal.nebula.space.LaunchSpaceAcrivity");
            Intent launchSpaceIntent = new Intent();
            launchSpaceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchSpaceIntent.setComponent(componentName);
            launchSpaceIntent.putExtra("common_service_params", commonParams);
            launchSpaceIntent.putExtra(Intent.EXTRA_INTENT, mrIntent);
            startActivity(launchSpaceIntent);
        } else {
            // A null or empty key_from_event marks the request as coming from the notification.
            // Any other value tags it as a switch from inside the space.
            if (TextUtils.isEmpty(fromEvent)) { // 不是从空间内部切换
                GlassSdkManager.getInstance().switchMode(displayMode, "notification_click");
            } else { // 空间内部切换
                GlassSdkManager.getInstance().switchMode(displayMode, "from_space_switch");
            }
        }
    }

    /**
     * 眼镜显示断开时结束页面
     */
    private final IGlassesEvent.IDisplayEvent mIDisplayEvent = new IGlassesEvent.IDisplayEvent() {
        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            Log.e(TAG, "onDisplayRemove : glassesType=" + glassesType + " width=" + width + " height=" + height);
            // Skips finishing when the display goes away after the activity has already been
            // destroyed.
            if (!SwitchModeActivity.this.isDestroyed()) {
                finishAndRemoveTask();
            }
        }

        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        boolean is3DMode = GlassSdkManager.getInstance().is3DMode();
        int displayMode = getIntent().getIntExtra("display_mode", -1);
        // Display mode 1 is treated here as a request for 2D.
        boolean wantTo2DMode = 1 == displayMode;
        boolean is2DAction = ACTION_DISPLAY_SWITCH_2D.equals(getIntent().getAction());
        boolean dualScreen = FlavorBuildUtil.isMultiResumeMode();
        Log.d(TAG, "onResume: is3DMode= " + is3DMode + " displayMode = " + displayMode + " wantTo2DMode = " + wantTo2DMode + " dualScreen = " + dualScreen + " is2DAction = " + is2DAction);
        // Example: dual screen, no placeholder, 3D mode, display_mode=1. The request goes to
        // tryShowInGlasses, and neither a switch nor a delayed finish happens. With a placeholder
        // present, the result is the same as the common path below.
        if (dualScreen) { // 是双屏制
            if (PlaceholderActivity.currentActivityExist) { // 主界面存在
                GlassSdkManager.getInstance().setActivityResumed(true);
                _actionToSwitch(getIntent());
                mHandler.postDelayed(SwitchModeActivity.this::finishAndRemoveTask, 500);
                return;
            } else {
                // 是3D模式，想要切换到2D模式
                if (is3DMode && (is2DAction || wantTo2DMode)) {
                    Intent intent = getIntent();
                    // Marks the forwarded intent so the placeholder does not open the main
                    // activity.
                    intent.putExtra("openMainActivity", false);
                    PlaceholderActivity.tryShowInGlasses(this, intent);
                    // Listens for the glasses display going away so this waiting activity can
                    // close. The listener is removed in onDestroy.
                    GlassesInitSetting.getInstance().registerIDisplayEvent(mIDisplayEvent);
                    return;
                }
            }
        }
        GlassSdkManager.getInstance().setActivityResumed(true);
        _actionToSwitch(getIntent());
        // The 500 ms delay lets the request go out before the task is removed. A pause earlier
        // than that still finishes the activity through onPause.
        mHandler.postDelayed(SwitchModeActivity.this::finishAndRemoveTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        // Any pause ends the activity and clears the resumed flag that onResume set.
        GlassSdkManager.getInstance().setActivityResumed(false);
        finishAndRemoveTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including paths that never registered the listener.
        GlassesInitSetting.getInstance().unregisterIDisplayEvent(mIDisplayEvent);

        Log.e(TAG, "onDestroy: ");
    }

    private Notification buildNotification() {
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose ID already exists does not add a duplicate. The low importance
        // keeps the notification from making a sound.
        NotificationChannel chan = new NotificationChannel("ai.nreal.nebula.notify", "SwitchModeService", NotificationManager.IMPORTANCE_LOW);
        chan.setShowBadge(false);
        notifyManager.createNotificationChannel(chan);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ai.nreal.nebula.notify");

        // The layout depends on DisplayModeService.isAndroid12. Only the older layout gets the app
        // name filled in. Both get the "mode switching" title.
        RemoteViews contentView = new RemoteViews(getPackageName(), DisplayModeService.isAndroid12 ? R.layout.notify_layout_wait12 : R.layout.notify_layout_wait11);
        if (!DisplayModeService.isAndroid12) {
            contentView.setTextViewText(R.id.tv_app_name, getResources().getString(R.string.app_name));
        }
        contentView.setTextViewText(R.id.displayModeTitle, getResources().getString(R.string.mode_switching));
        builder.setCustomContentView(contentView);

        builder.setSmallIcon(R.drawable.notification_logo);

        return builder.build();
    }
}
