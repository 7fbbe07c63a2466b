/*
 * Shows and keeps current a notification whose buttons switch the glasses between full-screen 2D,
 * small-screen 2D and 3D display, and exposes an account-token binder to bound clients. Button
 * taps open SwitchModeActivity carrying the target mode, and broadcasts with the same action names
 * reach the receiver, which asks GlassSdkManager to switch. The SDK reports the outcome through
 * glassesSwitchCallback, which leads to checkBuildNotification. That method asks
 * NotificationShowHelper whether to post nothing, a generic running notice or the full switch
 * view, and in 3D mode reposts the view every 15 seconds. All views share one channel and one
 * notification id, so each post replaces the last.
 */
package ai.nreal.nebula.service;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.commonaccount.AccountManager;
import ai.nreal.log.Log;
import ai.nreal.nebula.R;
import ai.nreal.nebula.account.IAccountManager;
import ai.nreal.nebula.account.IAccountResultListener;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.smallscreen.CaptureManager;
import ai.nreal.nebula.smallscreen.SwitchModeActivity;
import ai.nreal.nebula.util.DebugSetting;
import ai.nreal.nebula.util.FlavorBuildUtil;
import ai.nreal.nebula.util.HelpUtils;
import ai.nreal.nebula.util.LanguageUtil;
import ai.nreal.nebula.util.helper.NotificationShowHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers its receiver and SDK callback in onCreate and releases both in onDestroy, so the
 * switch controls work only while this service exists.
 */
public class DisplayModeService extends Service {
    private static final String TAG = "DisplayModeService";

    /**
     * Shared by startForeground, every notify call and cancel, so each new notification replaces
     * the one on screen instead of adding another.
     */
    public static final int NOTIFY_ID = 2014;
    /**
     * All builders in this class create a channel with this id, so every notification this service
     * posts lands in the same low-importance channel.
     */
    public static final String CHANNEL_ID = "ai.nreal.nebula.notify";
    public static final String CHANNEL_NAME = "SwitchModeService";
    private NotificationManager notifyManager;
    /**
     * Milliseconds the wait notice stays up after a switch into or out of 3D before the switch
     * view is rebuilt.
     */
    public static final int DELAY_TIME = 3500;
    /**
     * Interval in milliseconds between FreezeRunnable reposts of the 3D switch notification.
     */
    public static final int DELAY_TIME_FREEZE = 15 * 1000;

    private DebugSetting debugSetting;
    /**
     * Bound to the main looper; closeNotification clears every pending post on it, including the
     * 200 ms and 3500 ms delayed checks.
     */
    private Handler mainHandler;

    /**
     * Holds only the most recently scheduled refresh, so a newer one must cancel this one first or
     * the old runnable would keep reposting its stale mode.
     */
    private FreezeRunnable mFreezeRunnable;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the configuration returned by LanguageUtil, so every string
        // that getString and getResources resolve for the notification views follows that language
        // setting.
        super.attachBaseContext(newBase.createConfigurationContext(LanguageUtil.updateLanguage(newBase)));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        // The four actions match the action names set on the notification button intents and the
        // app-close request.
        IntentFilter filter = new IntentFilter();
        filter.addAction("display_switch_2d");
        filter.addAction("display_switch_2d_small");
        filter.addAction("display_switch_3d");
        filter.addAction("display_switch_close_app");
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from outside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        debugSetting = new DebugSetting(this);
        // Matched by the removal in onDestroy; until then every switch result from the SDK flows
        // into glassesSwitchCallback.
        GlassSdkManager.getInstance().addGlassesSwitchCallback(glassesSwitchCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent makes the call a no-op; START_NOT_STICKY asks the system not to recreate
        // the service after it is killed.
        if (null == intent) {
            Log.e(TAG, "onStartCommand: intent == null");
            return Service.START_NOT_STICKY;
        }
        // -1 is the default when the extra is missing and is treated as a request to clear the
        // notification.
        int mode = intent.getIntExtra("display_mode", -1);
        Log.i(TAG, "onStartCommand: mode= " + mode);
        if (mode == -1) {
            closeNotification();
            return START_NOT_STICKY;
        }
        if (mode == GlassesSwitchMode.GLASSES_2D_1080_SMALL) {
            // 小屏模式需要先初始化截屏
            CaptureManager captureManager = CaptureManager.getInstance();
            // When capture is already initialized, this call does nothing more; the notification
            // is then rebuilt only through the SDK callback path.
            if (captureManager.needInit()) {
                // On Android 14+ the foreground service must declare the media-projection type,
                // and it is started before captureManager.init so screen capture has a running
                // foreground service to attach to.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFY_ID, buildNotification(mode),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(NOTIFY_ID, buildNotification(mode));
                }
                captureManager.init(this, intent);
            }
        } else {
            // Deferred by 200 ms on the main looper; a closeNotification in that window removes
            // the pending check.
            mainHandler.postDelayed(() -> checkBuildNotification(mode), 200);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no late broadcast can start a switch while the service is being
        // torn down.
        unregisterReceiver(receiver);
        closeNotification();
        Log.i(TAG, "onDestroy: 1");
        // Detaches the callback added in onCreate so SDK results no longer reach this instance.
        GlassSdkManager.getInstance().removeGlassesError(glassesSwitchCallback);
        NotificationShowHelper.get().removeOnNotifyListener();
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        stopForeground(true);
        Log.i(TAG, "stopService: " + name);
        return true;
    }

    /**
     * Removes foreground state and the notification; cancelAll also clears any other notification
     * this app has posted. It then drops every pending handler post, so no delayed check or
     * FreezeRunnable repost can bring the notification back.
     */
    private void closeNotification() {
        Log.d(TAG, "closeNotification:");
        stopForeground(true);
        notifyManager.cancel(NOTIFY_ID);
        notifyManager.cancelAll();
        if (mainHandler != null) {
            if (mFreezeRunnable != null) {
                mainHandler.removeCallbacks(mFreezeRunnable);
            }
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses what to show for a mode: NotShow posts nothing and leaves any current notification,
     * ShowRunning posts the generic running notice, and any other value posts the full switch
     * view. Only in 3D mode does it then schedule a repeating refresh, e.g. a 3D mode starts
     * FreezeRunnable while 2D small posts once and stops.
     */
    private void checkBuildNotification(int displayMode) {
        Log.w(TAG, "checkBuildNotification: displayMode= " + displayMode);
        // Null only before onCreate has run, so an early call returns without posting.
        if (notifyManager == null) {
            return;
        }
        // Cancels the previous refresh before anything else, so at most one repeating refresh is
        // active even when the new result is NotShow.
        if (mFreezeRunnable != null) {
            Log.w(TAG, "checkBuildNotification: removeCallbacks=  mFreezeRunnable.");
            mainHandler.removeCallbacks(mFreezeRunnable);
        }
        NotificationShowHelper.HowShow howShow = NotificationShowHelper.get().getHowShow();
        Log.w(TAG, "checkBuildNotification: howShow= " + howShow);
        if (howShow == NotificationShowHelper.HowShow.NotShow) {
            return;
        } else if (howShow == NotificationShowHelper.HowShow.ShowRunning) {
            notifyManager.notify(NOTIFY_ID, buildNotificationWait());
            return;
        }

        notifyManager.notify(NOTIFY_ID, buildNotification(displayMode));

        if (!debugSetting.is3DMode(displayMode)) {
            return;
        }
        // 3D 模式下定时刷新通知
        mFreezeRunnable = new FreezeRunnable(displayMode);
        mainHandler.postDelayed(mFreezeRunnable, DELAY_TIME_FREEZE);
    }

    /**
     * Reposts the switch view for its stored mode and reschedules itself, so it repeats every 15
     * seconds until removed by checkBuildNotification, onSuccessMode or closeNotification.
     */
    public class FreezeRunnable implements Runnable {
        /**
         * Fixed when scheduled, so each repost shows the mode from the moment of scheduling, not
         * any later switch.
         */
        private final int mDisplayMode;

        public FreezeRunnable(int displayMode) {
            this.mDisplayMode = displayMode;
        }

        @Override
        public void run() {
            Log.i(TAG, "FreezeRunnable:  each " + DELAY_TIME_FREEZE + "s run.");
            notifyManager.notify(NOTIFY_ID, buildNotification(mDisplayMode));
            mainHandler.postDelayed(this, DELAY_TIME_FREEZE);
        }

    }

    /**
     * Builds a plain notice from the framework's own running-app string resources, found by name
     * in the android package, with the app name filled into the title.
     */
    private Notification buildNotificationWait() {
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        chan.setShowBadge(false);
        notifyManager.createNotificationChannel(chan);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        String want = null;
        String title = null;
        try {
            // getIdentifier returns 0 for an unknown name and getString(0) throws, so a device
            // without these resources falls into the catch and leaves both strings null.
            Resources res = Resources.getSystem();
            int id = res.getIdentifier("app_running_notification_text", "string", "android");
            want = res.getString(id);
            id = res.getIdentifier("app_running_notification_title", "string", "android");
            title = res.getString(id, getString(R.string.app_name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Title and text are set only together; if either lookup failed the notice carries just
        // the small icon.
        if (!TextUtils.isEmpty(want) && !TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
            builder.setContentText(want);
        }
        builder.setSmallIcon(R.drawable.notification_logo);
        return builder.build();
    }

    /**
     * On Android 12+ uses a collapsed view and a separate expanded view; on older versions the
     * expanded layout becomes the only content view.
     */
    private Notification buildNotification(int displayMode) {
        NotificationChannel notifyChannel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notifyChannel.setShowBadge(false);
        notifyManager.createNotificationChannel(notifyChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Both views are built on every call, even on versions where only the big layout ends up
        // in the notification.
        RemoteViews standardView = createBigView(displayMode);
        RemoteViews contentView = createSmallView(displayMode);
        if (isAndroid12) {
            builder.setCustomContentView(contentView);
            // 设置大图
            builder.setCustomBigContentView(standardView);
        } else {
            // Builds the expanded layout again instead of reusing standardView, so createBigView
            // runs twice on this path.
            builder.setCustomContentView(createBigView(displayMode));
        }
        builder.setSmallIcon(R.drawable.notification_logo);
        return builder.build();
    }

    /**
     * 展开后的模式切换通知视图
     *
     * @param displayMode 当前显示模式
     * @return View
     */
    private RemoteViews createBigView(int displayMode) {
        Log.e(TAG, "createView: " + displayMode);
        RemoteViews standardView = new RemoteViews(getPackageName(), R.layout.switch_mode_12);
        final int visibility;
        // Hides the 3D controls when HelpUtils.isSDkApi28() is true; the HowShow block below can
        // override this.
        if (HelpUtils.isSDkApi28()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        if (debugSetting.is3DMode(displayMode)) {
            standardView.setBoolean(R.id.iv_mr_3d, "setEnabled", false);
            standardView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", false);
            standardView.setInt(R.id.iv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.btn_verticalLine, "setVisibility", visibility);
            standardView.setInt(R.id.btn_empty_line, "setVisibility", visibility);

            standardView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", true);
            standardView.setBoolean(R.id.iv_screen_big, "setEnabled", true);

            standardView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", true);
            standardView.setBoolean(R.id.iv_screen_small, "setEnabled", true);
            standardView.setInt(R.id.iv_screen_small, "setVisibility", View.GONE);
            standardView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.GONE);
        } else if (1 == displayMode) {
            standardView.setBoolean(R.id.iv_mr_3d, "setEnabled", true);
            standardView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", true);
            standardView.setInt(R.id.iv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.btn_verticalLine, "setVisibility", visibility);
            standardView.setInt(R.id.btn_empty_line, "setVisibility", visibility);

            standardView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", false);
            standardView.setBoolean(R.id.iv_screen_big, "setEnabled", false);

            standardView.setBoolean(R.id.iv_screen_small, "setEnabled", true);
            standardView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", true);
            standardView.setInt(R.id.iv_screen_small, "setVisibility", View.VISIBLE);
            standardView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.VISIBLE);

        } else if (displayMode == GlassesSwitchMode.GLASSES_2D_1080_SMALL) {
            //小屏模式
            standardView.setBoolean(R.id.iv_mr_3d, "setEnabled", true);
            standardView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", true);
            standardView.setInt(R.id.iv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", visibility);
            standardView.setInt(R.id.btn_verticalLine, "setVisibility", visibility);
            standardView.setInt(R.id.btn_empty_line, "setVisibility", visibility);

            standardView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", true);
            standardView.setBoolean(R.id.iv_screen_big, "setEnabled", true);

            standardView.setBoolean(R.id.iv_screen_small, "setEnabled", false);
            standardView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", false);
            standardView.setInt(R.id.iv_screen_small, "setVisibility", View.VISIBLE);
            standardView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.VISIBLE);
        }
        // RemoteViews actions are applied in order, so the visibility set here for the 3D controls
        // and separators is the one that shows. Not3D hides them; any other value makes them
        // visible even where the branches above set GONE.
        NotificationShowHelper.HowShow howShow = NotificationShowHelper.get().getHowShow();
        Log.d(TAG, "createBigView: " + displayMode + ",howShow= " + howShow);
        if (howShow == NotificationShowHelper.HowShow.Not3D) {
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.GONE);
            standardView.setInt(R.id.iv_mr_3d, "setVisibility", View.GONE);
            standardView.setInt(R.id.btn_verticalLine, "setVisibility", View.GONE);
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.GONE);
            standardView.setInt(R.id.btn_empty_line, "setVisibility", View.GONE);
        } else {
            standardView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.VISIBLE);
            standardView.setInt(R.id.iv_mr_3d, "setVisibility", View.VISIBLE);
            standardView.setInt(R.id.btn_verticalLine, "setVisibility", View.VISIBLE);
            standardView.setInt(R.id.btn_empty_line, "setVisibility", View.VISIBLE);
        }

        standardView.setTextViewText(R.id.tv_app_name, getResources().getString(R.string.app_name));
        standardView.setTextViewText(R.id.tv_mr_3d, getResources().getString(R.string.AR_mode));
        standardView.setTextViewText(R.id.tv_screen_big, getResources().getString(R.string.cast_screen_big));
        standardView.setTextViewText(R.id.tv_screen_big_bottom, getResources().getString(R.string.cast_screen_mode));
        standardView.setTextViewText(R.id.tv_screen_small, getResources().getString(R.string.cast_screen_small));
        standardView.setTextViewText(R.id.tv_screen_small_bottom, getResources().getString(R.string.cast_screen_mode));
        // The launcher image in the header is picked by whether the flavor's platform string,
        // lowercased, contains a fixed substring.
        if (FlavorBuildUtil.getFlavorPlatform().toLowerCase().contains("kddi")) {
            standardView.setInt(R.id.snake, "setImageResource", R.mipmap.ic_launcher_kddi);
        } else {
            standardView.setInt(R.id.snake, "setImageResource", R.mipmap.ic_launcher_universal);
        }
        // Each button opens SwitchModeActivity with its target mode. Distinct actions and request
        // codes 1, 2 and 3 keep the three PendingIntents apart, since extras are ignored when
        // PendingIntents are matched.
        Intent switchMode2dIntent = new Intent(this, SwitchModeActivity.class);
        switchMode2dIntent.setAction("display_switch_2d");
        switchMode2dIntent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080);
        switchMode2dIntent.setPackage(getPackageName());
        PendingIntent switchMode2dPendingIntent = PendingIntent.getActivity(this,
                1,
                switchMode2dIntent,
                PendingIntent.FLAG_IMMUTABLE);
        standardView.setOnClickPendingIntent(R.id.iv_screen_big, switchMode2dPendingIntent);
        standardView.setOnClickPendingIntent(R.id.ll_tv_screen_big, switchMode2dPendingIntent);

        Intent switchMode64Intent = new Intent(this, SwitchModeActivity.class);
        switchMode64Intent.setAction("display_switch_2d_small");
        switchMode64Intent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080_SMALL);
        switchMode64Intent.setPackage(getPackageName());
        PendingIntent switchMode64PendingIntent = PendingIntent.getActivity(this,
                2,
                switchMode64Intent,
                PendingIntent.FLAG_IMMUTABLE);
        standardView.setOnClickPendingIntent(R.id.iv_screen_small, switchMode64PendingIntent);
        standardView.setOnClickPendingIntent(R.id.ll_tv_screen_small, switchMode64PendingIntent);

        Intent switchMode3dIntent = new Intent(this, SwitchModeActivity.class);
        switchMode3dIntent.setAction("display_switch_3d");
        // The 3D target comes from debugSetting.get3DMode(), whereas the collapsed view always
        // asks for GLASSES_3D_1080.
        switchMode3dIntent.putExtra("display_mode", debugSetting.get3DMode());
        switchMode3dIntent.setPackage(getPackageName());
        PendingIntent switchMode3dPendingIntent = PendingIntent.getActivity(this,
                3,
                switchMode3dIntent,
                PendingIntent.FLAG_IMMUTABLE);
        standardView.setOnClickPendingIntent(R.id.iv_mr_3d, switchMode3dPendingIntent);
        standardView.setOnClickPendingIntent(R.id.ll_tv_mr_3d, switchMode3dPendingIntent);
        return standardView;
    }

    /**
     * 收起时的模式切换通知视图
     *
     * @param displayMode 当前显示模式
     * @return View
     */
    private RemoteViews createSmallView(int displayMode) {
        android.util.Log.e(TAG, "createView: " + displayMode);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.switch_small_mode_12);
        int selected = Color.WHITE;
        int unSelectedColor = Color.GRAY;
        int buttonSelectedColor = Color.BLUE;
        contentView.setTextColor(R.id.tv_mr_3d, selected);
        contentView.setTextColor(R.id.tv_screen_small, selected);
        contentView.setTextColor(R.id.tv_screen_big, selected);
        contentView.setTextColor(R.id.tv_screen_big_bottom, unSelectedColor);
        contentView.setTextColor(R.id.tv_screen_small_bottom, unSelectedColor);
        if (debugSetting.is3DMode(displayMode)) {
            contentView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.VISIBLE);
            contentView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", false);
            contentView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", true);
            contentView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", true);
            contentView.setTextColor(R.id.tv_mr_3d, buttonSelectedColor);
            // As in the expanded view, 3D mode hides the small-screen button.
            contentView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.GONE);
        } else if (1 == displayMode) {
            contentView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.VISIBLE);
            contentView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.VISIBLE);
            contentView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", true);
            contentView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", false);
            contentView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", true);
            contentView.setTextColor(R.id.tv_screen_big, buttonSelectedColor);
        } else if (displayMode == GlassesSwitchMode.GLASSES_2D_1080_SMALL) {
            contentView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.VISIBLE);
            contentView.setInt(R.id.ll_tv_screen_small, "setVisibility", View.VISIBLE);
            contentView.setBoolean(R.id.ll_tv_mr_3d, "setEnabled", true);
            contentView.setBoolean(R.id.ll_tv_screen_big, "setEnabled", true);
            contentView.setBoolean(R.id.ll_tv_screen_small, "setEnabled", false);
            contentView.setTextColor(R.id.tv_screen_small, buttonSelectedColor);
        }
        NotificationShowHelper.HowShow howShow = NotificationShowHelper.get().getHowShow();
        Log.d(TAG, "createBigView: " + displayMode + ",howShow= " + howShow);
        // Applied last, so Not3D hides the 3D button whatever the branch above set.
        if (howShow == NotificationShowHelper.HowShow.Not3D) {
            contentView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.GONE);
        } else {
            contentView.setInt(R.id.ll_tv_mr_3d, "setVisibility", View.VISIBLE);
        }
        contentView.setTextViewText(R.id.tv_mr_3d, getResources().getString(R.string.AR_mode));
        contentView.setTextViewText(R.id.tv_screen_big, getResources().getString(R.string.cast_screen_big));
        // The subtitle texts here are crossed relative to the main labels: the big button's
        // subtitle gets the small-screen string and the small button's subtitle gets the big one.
        contentView.setTextViewText(R.id.tv_screen_big_bottom, getResources().getString(R.string.cast_screen_small));
        contentView.setTextViewText(R.id.tv_screen_small, getResources().getString(R.string.cast_screen_small));
        contentView.setTextViewText(R.id.tv_screen_small_bottom, getResources().getString(R.string.cast_screen_big));
        Intent switchMode2dIntent = new Intent(this, SwitchModeActivity.class);
        switchMode2dIntent.setAction("display_switch_2d");
        switchMode2dIntent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080);
        switchMode2dIntent.setPackage(getPackageName());
        PendingIntent switchMode2dPendingIntent = PendingIntent.getActivity(this,
                1,
                switchMode2dIntent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.iv_screen_big, switchMode2dPendingIntent);
        contentView.setOnClickPendingIntent(R.id.ll_tv_screen_big, switchMode2dPendingIntent);

        Intent switchMode64Intent = new Intent(this, SwitchModeActivity.class);
        switchMode64Intent.setAction("display_switch_2d_small");
        switchMode64Intent.putExtra("display_mode", GlassesSwitchMode.GLASSES_2D_1080_SMALL);
        switchMode64Intent.setPackage(getPackageName());
        PendingIntent switchMode64PendingIntent = PendingIntent.getActivity(this,
                2,
                switchMode64Intent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.iv_screen_small, switchMode64PendingIntent);
        contentView.setOnClickPendingIntent(R.id.ll_tv_screen_small, switchMode64PendingIntent);

        Intent switchMode3dIntent = new Intent(this, SwitchModeActivity.class);
        switchMode3dIntent.setAction("display_switch_3d");
        // The 3D target is fixed at GLASSES_3D_1080 in this view.
        switchMode3dIntent.putExtra("display_mode", GlassesSwitchMode.GLASSES_3D_1080);
        switchMode3dIntent.setPackage(getPackageName());
        PendingIntent switchMode3dPendingIntent = PendingIntent.getActivity(this,
                3,
                switchMode3dIntent,
                PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.iv_mr_3d, switchMode3dPendingIntent);
        contentView.setOnClickPendingIntent(R.id.ll_tv_mr_3d, switchMode3dPendingIntent);
        return contentView;
    }

    /**
     * Builds a single text-only notification showing the given mode string; the layout is picked
     * by isAndroid12, and only the older layout has the app name filled in here.
     */
    private Notification buildNotification(String displayModeString) {
        // Fetches the notification manager again, so this builder does not depend on onCreate
        // having set the field.
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notifyManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        RemoteViews view = new RemoteViews(this.getPackageName(),
                isAndroid12 ? R.layout.notify_layout_wait12 : R.layout.notify_layout_wait11);
        if (!isAndroid12) {
            view.setTextViewText(R.id.tv_app_name, getResources().getString(R.string.app_name));
        }
        view.setTextViewText(R.id.displayModeTitle, displayModeString);
        builder.setCustomContentView(view);
        builder.setSmallIcon(R.drawable.notification_logo);
        return builder.build();
    }

    /**
     * Turns SDK switch results into notification updates; both methods end in
     * checkBuildNotification, directly or after a delay.
     */
    GlassesSwitchCallback glassesSwitchCallback = new GlassesSwitchCallback() {
        @Override
        public void onErrorMessage(int errCode, int currentMode) {
            Log.e(TAG, "onErrorMessage: errCode= " + errCode + " , currentMode= " + currentMode);
            // Redraws for the mode the SDK reports as current, so the enabled buttons match the
            // real state after a failed switch.
            checkBuildNotification(currentMode);
        }

        @Override
        public void onSuccessMode(int displayMode, int oldDisplayMode, String triggerType) {
            Log.i(TAG, "onSuccessMode: displayMode=" + displayMode + ", oldDisplayMode=" + oldDisplayMode
                    + ", triggerType=" + triggerType);
            // 上报埋点
            if ("notification_click".equals(triggerType)) {
                dataAnalysis(displayMode, oldDisplayMode);
            }
            // Entering 3D, or leaving 3D for full-screen 2D, shows the wait notice first and the
            // switch view 3.5 s later. Example: old 3D to new full 2D posts the wait notice,
            // cancels the refresh and then posts the 2D view with no refresh; small 2D to full 2D
            // posts the view at once.
            if (debugSetting.is3DMode(displayMode)
                    || (debugSetting.is3DMode(oldDisplayMode) && displayMode == GlassesSwitchMode.GLASSES_2D_1080)) {
                Log.i(TAG, "onSuccessMode: wait notification");
                Notification notification = buildNotificationWait();
                notifyManager.notify(NOTIFY_ID, notification);
                // The refresh is kept when the new mode is still 3D; the delayed
                // checkBuildNotification then replaces it.
                if (mFreezeRunnable != null && !debugSetting.is3DMode(displayMode)) {
                    Log.w(TAG, "onSuccessMode: removeCallbacks=  mFreezeRunnable.");
                    mainHandler.removeCallbacks(mFreezeRunnable);
                }
                // Captures this result's mode; a second switch inside the 3.5 s window queues
                // another check, and both run in the order posted.
                mainHandler.postDelayed(() -> checkBuildNotification(displayMode), DELAY_TIME);
            } else {
                Log.i(TAG, "onSuccessMode: other notification show.");
                checkBuildNotification(displayMode);
            }
        }
    };

    /**
     * Handles the switch and close actions; a close request ends the process and any other action
     * becomes a switch request to the SDK.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("display_switch_close_app")) {
                // Ends the process at once, so onDestroy and its cleanup do not run on this path.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            int mode = intent.getIntExtra("display_mode", -1);
            String fromEvent = intent.getStringExtra("key_from_event");
            Log.i(TAG, "onReceive: mode= " + mode + ", action= " + action + " ,fromEvent = " + fromEvent);
            // A missing mode extra clears the notification rather than starting a switch.
            if (mode == -1) {
                closeNotification();
            } else {
                // The trigger tag records where the request came from; only notification_click
                // leads to an analytics event in onSuccessMode.
                if (TextUtils.isEmpty(fromEvent)) {
                    GlassSdkManager.getInstance().switchMode(mode, "notification_click");
                } else {
                    GlassSdkManager.getInstance().switchMode(mode, "from_space_switch");
                }
            }
        }
    };


    /**
     * Logs one event whose value is old and new mode codes joined by a dash, e.g. GLASSES_3D_1080
     * to GLASSES_2D_1080_SMALL gives mr-s.
     */
    private void dataAnalysis(int currentMode, int oldMode) {
        Log.e(TAG, "nebula_display_notification_switch " + " full_small_drop_down_window_change " + getModeString(oldMode) + "-" + getModeString(currentMode));
        Map<String, String> map = new HashMap<>();
        map.put("full_small_drop_down_window_change", getModeString(oldMode) + "-" + getModeString(currentMode));
        AnalyticsProxy.logEvent("nebula_display_notification_switch", map);
    }

    /**
     * Maps small-screen to s and the three listed 3D modes to mr; every other value, including -1,
     * maps to f.
     */
    private String getModeString(int currMode) {
        String modeStr;
        switch (currMode) {
            case GlassesSwitchMode.GLASSES_2D_1080_SMALL:
                modeStr = "s";
                break;
            case GlassesSwitchMode.GLASSES_3D_540:
            case GlassesSwitchMode.GLASSES_3D_1080:
            case GlassesSwitchMode.GLASSES_3D_1080_72:
                modeStr = "mr";
                break;
            default:
                modeStr = "f";
        }
        return modeStr;
    }

    /**
     * Computed once when the class initializes from the platform release string; it decides
     * between the split collapsed and expanded views and the single-view layouts.
     */
    public static final boolean isAndroid12 = Integer.parseInt(Build.VERSION.RELEASE) >= 12;

    private void collapseStatusBar(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: " + intent);
        return new AccountIBinder();
    }

    /**
     * AIDL stub whose calls arrive on binder threads; it hands token requests to AccountManager
     * and answers through the caller's listener asynchronously.
     */
    public static class AccountIBinder extends IAccountManager.Stub {

        @Override
        public void getUserToken(IAccountResultListener listener) throws RemoteException {
            AccountManager.getInstance().getUserToken((code, message, bean) -> {
                Log.d(TAG, "getUserToken result "
                        + " code = " + code
                        + "  bean = " + bean);
                if (listener == null) {
                    return;
                }
                try {
                    // Success requires both code 200 and a non-null bean; any other result,
                    // including 200 with a null bean, is reported as a failure with the message
                    // and code.
                    if (code == 200 && null != bean) {
                        listener.onAccountSuccess(bean.accessToken);
                    } else {
                        listener.onAccountFailure(message, code);
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "onAccountSuccess: RemoteException " + e.getMessage());
                }
            });

        }
    }
}
