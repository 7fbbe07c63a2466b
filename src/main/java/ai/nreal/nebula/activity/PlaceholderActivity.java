/*
 * Runs a short-lived placeholder activity on the glasses' 3D display, which either opens
 * MainActivity on display 0 or carries out a display-mode switch. tryShowInGlasses copies selected
 * extras from a caller's intent into a launch intent aimed at the 3D display. onResume then reads
 * OPEN_MAIN_ACTIVITY to choose between starting MainActivity once and calling _actionToSwitch,
 * which posts a "switching" notification and either asks GlassSdkManager to switch mode or
 * forwards a request to the space launcher. The static currentActivityExist flag, set in onCreate
 * and cleared in onPause, stops tryShowInGlasses from stacking instances. The activity finishes
 * itself on pause, when a MainActivity is destroyed, when the display is removed or the USB device
 * is unplugged, and when the screen is not 3D.
 */
package ai.nreal.nebula.activity;

import ai.nreal.log.Log;
import ai.nreal.nebula.MainActivity;
import ai.nreal.nebula.R;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.service.DisplayModeService;
import ai.nreal.nebula.util.helper.DisplayHelper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;

public class PlaceholderActivity extends Activity {
    private static final String TAG = PlaceholderActivity.class.getSimpleName();
    /**
     * Boolean extra key. When it is absent, both tryShowInGlasses and onResume treat it as true,
     * so only an explicit false sends the instance down the mode-switch path.
     */
    public static final String OPEN_MAIN_ACTIVITY = "openMainActivity";

    /**
     * Static, so it is shared by every caller in the process. It is true from onCreate until
     * onPause, and while it is true tryShowInGlasses only re-marks the SDK as resumed.
     */
    public static boolean currentActivityExist = false;
    /**
     * Per-instance guard so that repeated onResume calls start MainActivity at most once; onPause
     * clears it.
     */
    private boolean hasStartMainActivity = false;
    private static final int MR_DISPLAY_WIDTH = 3840;
    private static final int MR_DISPLAY_HEIGHT = 1080;

    public static void tryShowInGlasses(Context context, Intent extraIntent) {
        Log.d(TAG, "tryShowInGlasses: start");
        if (context == null) {
            Log.e(TAG, "tryShowInGlasses: current content is null.");
            return;
        }
        // An instance is already showing, so the method re-marks the SDK as resumed instead of
        // launching a second placeholder.
        if (currentActivityExist) {
            GlassSdkManager.getInstance().setActivityResumed(true);
            Log.e(TAG, "tryShowInGlasses: current PlaceholderActivity exist.");
            return;
        }
        // When the screen is not 3D, nothing is launched and the method only logs and returns.
        if (DisplayHelper.is3DScreen(context)) {
            Intent intent = new Intent(context, PlaceholderActivity.class);
            if (extraIntent != null) {
                String action = extraIntent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    intent.setAction(extraIntent.getAction());
                    Log.d(TAG, "tryShowInGlasses: action= " + action);
                }
                Intent intent1 = extraIntent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (intent1 != null) {
                    intent.putExtra(Intent.EXTRA_INTENT, intent1);
                    Log.d(TAG, "tryShowInGlasses: add extraIntent ");
                }
                boolean openMainActivity = extraIntent.getBooleanExtra(OPEN_MAIN_ACTIVITY, true);
                Log.d(TAG, "tryShowInGlasses: add openMainActivity= " + openMainActivity);
                intent.putExtra(OPEN_MAIN_ACTIVITY, openMainActivity);
                // -1 is forwarded when the caller supplied no display_mode, and _actionToSwitch
                // later passes it to switchMode unchanged.
                intent.putExtra("display_mode", extraIntent.getIntExtra("display_mode", -1));
                intent.putExtra("common_service_params", extraIntent.getStringExtra("common_service_params"));
            }

            // NEW_TASK is required because the context passed in need not be an Activity.
            // NO_HISTORY keeps the placeholder out of the back stack once it leaves the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // Targets the display that DisplayHelper reports as 3D rather than the display the
            // caller is on.
            activityOptions.setLaunchDisplayId(DisplayHelper.get3DDisplay(context).getDisplayId());
            context.startActivity(intent, activityOptions.toBundle());
            Log.e(TAG, "start PlaceholderActivity and let spaceActivity to pause.");
        }
        Log.d(TAG, "tryShowInGlasses: end");

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate.");
        // Marks an instance as present for tryShowInGlasses. The listener and callback
        // registrations below are undone in onDestroy.
        currentActivityExist = true;
        setContentView(R.layout.act_place_holder);
        GlassesInitSetting.getInstance().registerIDisplayEvent(mIDisplayEvent);
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(mIUsbPlugEvent);
        getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged" +
                "  : newConfig=" + newConfig);
    }

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new
            Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, @Nullable Bundle savedInstanceState) {

                }

                // Called for every activity in the application. When any MainActivity is
                // destroyed, the placeholder finishes too, which ties its lifetime to
                // MainActivity.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity instanceof MainActivity) {
                        Log.e(TAG, "onActivityDestroyed: is MainActivity " + ", to finish PlaceholderActivity.");
                        finishAndRemoveTask();
                    }
                }
            };


    @Override
    protected void onResume() {
        // The SDK is told the activity is resumed on every resume, whichever branch follows.
        GlassSdkManager.getInstance().setActivityResumed(true);
        super.onResume();
        Log.e(TAG, "onResume ");
        if (DisplayHelper.is3DScreen(this)) {
            boolean isOpenMainAct = true;
            Intent intent = getIntent();
            if (intent != null) {
                // Example: an intent carrying openMainActivity=false and the action
                // display_switch_2d skips MainActivity and goes to _actionToSwitch, which switches
                // to GLASSES_2D_1080.
                isOpenMainAct = intent.getBooleanExtra(OPEN_MAIN_ACTIVITY, true);
            }
            Log.e(TAG, "onResume" +
                    " , isOpenMainAct = " + isOpenMainAct);

            if (!isOpenMainAct) {
                Log.e(TAG, "onResume , not start MainActivity ");
                // _actionToSwitch is reached only with a non-null intent, because a null intent
                // leaves isOpenMainAct at true.
                _actionToSwitch(this, intent);
            } else {
                if (!hasStartMainActivity) {
                    hasStartMainActivity = true;
                    Intent mainAct = new Intent(this, MainActivity.class);
                    if (intent != null) {
                        String action = intent.getAction();
                        Log.e(TAG, "onResume , start MainActivity" +
                                ",action=" + action);
                        mainAct.setAction(action);
                    }
                    ActivityOptions activityOptions = ActivityOptions.makeBasic();
                    // Display 0 is the default display, so MainActivity opens there while the
                    // placeholder stays on the glasses.
                    activityOptions.setLaunchDisplayId(0);
                    startActivity(mainAct, activityOptions.toBundle());
                }
            }
        } else {
            Log.e(TAG, "onResume , not 3D to finish.");
            // The placeholder is meaningful only on a 3D screen, so it closes its whole task.
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause.");
        // Clearing both flags and finishing on every pause means that the next tryShowInGlasses
        // call launches a fresh instance.
        currentActivityExist = false;
        hasStartMainActivity = false;
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlassesInitSetting.getInstance().unregisterIDisplayEvent(mIDisplayEvent);
        GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(mIUsbPlugEvent);
        getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        Log.e(TAG, "onDestroy.");
    }

    /**
     * Chooses among three branches by action, and posts the "switching" notification first in
     * every branch. The 2D-switch action hands any nested intent to the SDK and switches to
     * GLASSES_2D_1080. The common-service action forwards its parameters to LaunchSpaceAcrivity
     * without switching. Any other action switches to the display_mode extra.
     */
    private static void _actionToSwitch(Context context, Intent intent) {
        String action = intent.getAction();
        buildNotification(context);
        int mode = intent.getIntExtra("display_mode", -1);
        String fromEvent = intent.getStringExtra("key_from_event");

        Log.i(TAG, "_actionToSwitch: mode= " + mode + ", action= " + action
                + " ,fromEvent = " + fromEvent
                + " ,getExtras = " + intent.getExtras());
        if ("ai.nreal.nebula.display_switch_2d".equals(action)) {
            // 从其他MR应用切换来的
            Intent intent1 = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (intent1 != null)
                GlassSdkManager.getInstance().setOtherMrIntent(intent1);
            GlassSdkManager.getInstance().switchMode(GlassesSwitchMode.GLASSES_2D_1080, "other_3d_app_to_2d");
        } else if ("ai.nreal.nebula.space.common_service".equals(action)) {
            Intent temp = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String common_service_params = intent.getStringExtra("common_service_params");
            ComponentName componentName = new ComponentName(
                    context.getPackageName(), "ai.nreal.nebula.space.LaunchSpaceAcrivity"
            );
            Intent intent1 = new Intent();
            // NEW_TASK is needed because context may not be an Activity.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName);
            intent1.putExtra("common_service_params", common_service_params);
            intent1.putExtra(Intent.EXTRA_INTENT, temp);
            // 携带服务参数与原始Intent
            context.startActivity(intent1);
        } else {
            // 正常切换模式或点击通知栏进行切换
            if (TextUtils.isEmpty(fromEvent)) {
                // An empty or missing key_from_event tags the switch as "notification_click", and
                // any non-empty value tags it as "from_space_switch". Either way mode may be -1
                // when no display_mode was supplied.
                GlassSdkManager.getInstance().switchMode(mode, "notification_click");
            } else {
                GlassSdkManager.getInstance().switchMode(mode, "from_space_switch");
            }
        }
    }

    /**
     * Creates the channel and then posts under DisplayModeService.NOTIFY_ID, so each call replaces
     * the previous notification with that ID instead of adding another. The layout depends on
     * DisplayModeService.isAndroid12.
     */
    private static void buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 创建通知渠道

        NotificationChannel notificationChannel = new NotificationChannel("ai.nreal.nebula.notify"
                , "SwitchModeService", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ai.nreal.nebula.notify");
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), DisplayModeService.isAndroid12 ? R.layout.notify_layout_wait12 : R.layout.notify_layout_wait11);

        if (!DisplayModeService.isAndroid12) {
            // Only the non-Android-12 layout receives the app name; the Android 12 layout gets the
            // title alone.
            remoteViews.setTextViewText(R.id.tv_app_name, context.getResources().getString(R.string.app_name));
        }
        remoteViews.setTextViewText(R.id.displayModeTitle, context.getResources().getString(R.string.mode_switching));
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.drawable.notification_logo);

        notificationManager.notify(DisplayModeService.NOTIFY_ID, builder.build());
    }


    private final IGlassesEvent.IDisplayEvent mIDisplayEvent = new IGlassesEvent.IDisplayEvent() {
        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {

        }

        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            Log.e(TAG, "onDisplayRemove" +
                    " : glassesType=" + glassesType +
                    " width=" + width +
                    " height=" + height);
            // Finishes only while the activity is still alive; onDestroy removes this listener
            // afterwards.
            if (!isDestroyed()) {
                finishAndRemoveTask();
            }
        }
    };

    IGlassesEvent.IUsbPlugEvent mIUsbPlugEvent = new IGlassesEvent.IUsbPlugEvent() {
        @Override
        public void onPlugOut() {
            Log.e(TAG, "onPlugOut , to finish PlaceholderActivity.");
            // Same guard as the display-remove case, so an unplug after destruction does nothing.
            if (!isDestroyed()) {
                finishAndRemoveTask();
            }
        }

        @Override
        public void onPlugIn(int type) {

        }
    };
}
