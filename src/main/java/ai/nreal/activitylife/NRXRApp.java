/*
 * Tracks this app's activities through lifecycle callbacks and, in multi-resume mode, keeps the
 * Unity activity on the default display while a companion fake activity runs on a display that
 * passes isNrealDisplay. init reads manifest meta-data, decides the mode once, and registers both
 * the lifecycle callbacks and a display listener. When the entry NRXRActivity resumes, it launches
 * the Unity activity, first waiting for draw-overlay permission in multi-resume mode. The Unity
 * activity's resume then starts the fake activity, either on a matching display or once one
 * appears. Later display events restart the fake activity elsewhere, park it on a virtual display
 * during a dynamic switch, or finish it, and the process exits once both the Unity and fake
 * activities are gone. All state lives on the one instance returned by getInstance, which the
 * static entry points use.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * One shared instance is registered by init as the application's lifecycle callback. The resumed
 * flags, activity references and display ids below are updated from those callbacks and read by
 * the display listeners and static helpers.
 */
public class NRXRApp implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NRXRApp";
    /**
     * Compared by string equality with Activity.getLocalClassName in isUnityActivity, through
     * mMainActivityName. init replaces that field with the manifest value for
     * KEY_XREAL_MAIN_ACTIVITY when one is present.
     */
    private static String defaultMainActivityName = "ai.nreal.activitylife.UnityPlayerActivity";
    private static String nrFakeActivityName = "ai.nreal.activitylife.NRFakeActivity";
    /**
     * Manifest meta-data keys read by getMeta from this app's own package: the entry-app flag, the
     * main activity class name, and a debug switch that turns multi-resume mode off.
     */
    private static String KEY_XREAL_ENTRY = "com.beltetec.entry";
    private static String KEY_XREAL_MAIN_ACTIVITY = "com.beltetec.mainActivity";
    private static String KEY_XREAL_DEBUG_NO_MULTIRESUME = "com.beltetec.debug.noMultiResume";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object. The public
     * constructor also overwrites it, so the most recently constructed instance is the one every
     * static helper uses.
     */
    private static volatile NRXRApp INSTANCE;
    /**
     * Decided once in init and never changed afterwards. When false, the fake activity, floating
     * controller, focus hand-off and controller mode are all skipped.
     */
    private boolean mMultiResumeMode = false;
    private String mMainActivityName = defaultMainActivityName;
    /**
     * Read reflectively from the Unity activity's mUnityPlayer field in onActivityStarted. If that
     * lookup fails, the field keeps its previous value, and bindFloatingView and
     * unbindFloatingView then do nothing while it is null.
     */
    private UnityPlayer mUnityPlayer;
    private FloatingManager mFloatingManager;
    /**
     * Set by tryFinishFakeActivity and never cleared. Once set, resuming the Unity activity no
     * longer starts the fake activity, and destroying the fake activity also finishes the Unity
     * activity.
     */
    private boolean mIsQuiting = false;
    /**
     * Stored by setControllerDisplayMode only in multi-resume mode. bindFloatingView hides the
     * moved content view when the value is 2.
     */
    private int mControllerDisplayMode = 0;

    public NRXRApp() {
        INSTANCE = this;
    }

    /**
     * Reassigned on every init call, including repeated ones, so it always holds the activity most
     * recently passed to init. It is used to start activities, check the overlay permission and
     * read meta-data.
     */
    private Activity mContext = null;
    private boolean mInitialized = false;
    private DisplayManager mDisplayManager;

    // Activities
    private Activity mEntryActivity = null;
    /**
     * Each reference is set when its activity is created or started and cleared in
     * onActivityDestroyed. The exception is mShadowActivity, which is only assigned and is checked
     * for destroyed or finishing before use.
     */
    private Activity mUnityActivity = null;
    private Activity mFakeActivity = null;
    private Activity mShadowActivity = null;

    // whether the fake activity has been started on a display added later.
    private boolean mIsActivityStartedOnDPAdded = false;

    // if now is unity activity on top.
    private boolean mIsUnityActivityResumed = false;

    // if now is fake activity on top.
    private boolean mIsFakeActivityResumed = false;

    // For the moveTaskToFront call.
    private int mUnityActivityTaskId = 0;

    // Display id the fake activity was last started on.
    private int mDisplayId = 0;

    // pending intent when the draw overlay permission is not granted yet.
    private Intent mPendingUnityIntent = null;

    // Vitrual Display use for DynamicSwitchDP
    private VirtualDisplay mVirtualDisplay = null;
    /**
     * Supplies the surface that backs mVirtualDisplay. It is closed together with the display in
     * destroyVirtualDisplay.
     */
    private ImageReader mImageReader = null;
    /**
     * The listener that asyncStartOnExtDisplay registers while waiting for a matching display. It
     * is kept so that a later call can unregister it, and it is cleared once it has started the
     * activity.
     */
    private DisplayManager.DisplayListener mExtDisplayListener = null;


    // 这段时间内, 当收到UnityActivity 所在DP删除的时候则 认为 用户希望通过拔掉数据线的方式来动态切换DP
    private boolean mSupportDPSwitch = false;
    /**
     * Set by broadcastDynamicSwitchDP. mSupportDPSwitch is never reset, so only this timestamp
     * limits how long a display removal is treated as a switch.
     */
    private long mSupportDPSwitchTimeStamp = 0;


    /**
     * Example: a broadcast at 10000 ms and a removal at 12500 ms give 2500 < 3000, so the fake
     * activity moves to the virtual display. A removal at 13000 ms gives exactly 3000, which fails
     * the check, so the fake activity is finished instead.
     */
    static long kSupportDPSwitchDuration = 3 * 1000; // 3000ms

    // for xr display
    private IXRDisplayListener mXRDisplayListener;

    public boolean isQuiting() {
        return mIsQuiting;
    }

    /**
     * mContext is assigned before the early return because isEntryApp, getEntryActivity and
     * isDebugNoneMultiResume all read meta-data through it. mDisplayManager must be set before
     * findNrealDisplay runs. Everything after the guard runs only on the first call.
     */
    public void init(Activity context) {
        mContext = context;
        if (mInitialized) {
            return;
        }
        mDisplayManager =  (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        boolean isEntryApp = isEntryApp();
        boolean debugCloseMultiResume = isDebugNoneMultiResume();

        mMainActivityName = getEntryActivity();

        // Example: a non-entry app started with no matching display attached gets false here. Such
        // an app stays single-resume for the life of this instance, even if glasses are plugged in
        // later, because init never re-evaluates the mode.
        mMultiResumeMode = isEntryApp || findNrealDisplay(true) != null;
        if (debugCloseMultiResume) {
            mMultiResumeMode = false;
        }


        Log.i(TAG,
            "onCreate: pacakge="
                    + mContext.getPackageName()
                    + ", isEntryApp="
                    + isEntryApp
                    + ", multiResumeMode="
                    + mMultiResumeMode
                    + ", debugClose=" + debugCloseMultiResume
                    + ", mainActivity="
                    + mMainActivityName);
        // Lifecycle callbacks only report events that happen after registration. Activities that
        // were already created or started before init are therefore never recorded by
        // onActivityCreated or onActivityStarted.
        context.getApplication().registerActivityLifecycleCallbacks(this);

        // This listener lives for the rest of the process and only acts while a fake activity
        // exists. Passing a null handler delivers its callbacks on the looper of the thread that
        // called init.
        mDisplayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.i(TAG, "onDisplayAdded: " + displayId + ", displayId: " + mDisplayId);
                Display display = mDisplayManager.getDisplay(displayId);
                // Displays that fail isNrealDisplay, and any display added while no fake activity
                // exists, are ignored here. The second case is handled by the one-shot listener in
                // asyncStartOnExtDisplay.
                if (mFakeActivity == null || !isNrealDisplay(display, true)) {
                    return;
                }

                // The fake activity was already started on this id, so there is nothing to do.
                if (displayId == mDisplayId) {
                    return;
                }

                if (mXRDisplayListener != null) {
                    mXRDisplayListener.onXRDisplayAdded(displayId, display.getWidth(), display.getHeight());
                }


                // The fake activity's own intent is reused. startActivityOnDisplay then records
                // the new id in mDisplayId. The virtual display that held the fake activity during
                // a switch is released afterwards, whether or not the start was allowed.
                Intent intent = mFakeActivity.getIntent();
                startActivityOnDisplay(display, intent);
                destroyVirtualDisplay();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId);
                if (mFakeActivity == null) {
                    return;
                }

                // if the displayRemoved is UI display.
                if (displayId == mDisplayId) {
                    if (mXRDisplayListener != null) {
                        mXRDisplayListener.onXRDisplayRemoved(displayId);
                    }

                    boolean isXRUSBConnected = NRUtility.isXRGlassesUSBConnected(mContext);
                    boolean timeValid = System.currentTimeMillis() - mSupportDPSwitchTimeStamp < kSupportDPSwitchDuration;
                    Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId + ", supportDPSwitch: " + mSupportDPSwitch + ", isXRUSBConnected: " + isXRUSBConnected + ", timeValid: " + timeValid);

                    // All three conditions must hold: an armed switch, glasses still connected
                    // over USB according to NRUtility, and a removal within
                    // kSupportDPSwitchDuration of the broadcast. In that case the fake activity is
                    // kept alive on a virtual display until onDisplayAdded moves it to the new
                    // display.
                    if (mSupportDPSwitch && isXRUSBConnected && timeValid) {
                        moveToVirtualDisplay();
                    } else {
                        // This sets mIsQuiting and finishes the fake and shadow activities. The
                        // fake activity's destruction then finishes the Unity activity, and the
                        // last destruction triggers the System.exit check in onActivityDestroyed.
                        tryFinishFakeActivity();
                    }

                }
            }

            @Override
            public void onDisplayChanged(int displayId) {}
        }, null);

        mInitialized = true;
    }

    /**
     * Uses double-checked locking on the class so that only one instance is created lazily when
     * init's activity path has not already constructed one.
     */
    public static NRXRApp getInstance() {
        if (INSTANCE == null) {
            synchronized (NRXRApp.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NRXRApp();
                }
            }
        }
        return INSTANCE;
    }

    UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    /**
     * The entry and shadow activities are recognised by type, while the fake and Unity activities
     * are recognised by comparing their local class name with a configured string.
     */
    boolean isNRXRActivity(Activity activity) {
        return activity instanceof NRXRActivity;
    }

    boolean isNRShadowActivity(Activity activity) {
        return activity instanceof NRShadowActivity;
    }

    boolean isNRFakeActivity(Activity activity) {
        return activity.getLocalClassName().equals(nrFakeActivityName);
    }

    boolean isUnityActivity(Activity activity) {
        return activity.getLocalClassName().equals(mMainActivityName);
    }

    /**
     * Each reads a value from the manifest through getMeta and falls back to the given default
     * when the key or the meta-data bundle is missing.
     */
    boolean isEntryApp() {
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_ENTRY, false);
    }

    String getEntryActivity() {
        return getMeta(
                mContext, mContext.getPackageName(), KEY_XREAL_MAIN_ACTIVITY, defaultMainActivityName);
    }

    boolean isDebugNoneMultiResume() {
        return getMeta(
                mContext, mContext.getPackageName(), KEY_XREAL_DEBUG_NO_MULTIRESUME, false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String log = "onActivityCreated: "
                + activity.getLocalClassName()
                + ", destroyed="
                + activity.isDestroyed()
                + ", isFinishing="
                + activity.isFinishing();
        // Activity.getDisplay exists only from API 30, so older devices log without a display id.
        // The same guard repeats in the other callbacks.
        if (Build.VERSION.SDK_INT >= 30) {
            log += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, log);
        // Recording the shadow and fake activities at creation lets tryFinishFakeActivity reach
        // them even before they have started.
        if (isNRShadowActivity(activity)) {
            mShadowActivity = activity;
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String log = "onActivityStarted: "
                + activity.getLocalClassName()
                + ", destroyed="
                + activity.isDestroyed()
                + ", isFinishing="
                + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= 30) {
            log += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, log);

        if (isNRXRActivity(activity)) {
            mEntryActivity = activity;
        } else if (isUnityActivity(activity)) {
            mUnityActivity = activity;
            // getDeclaredField only searches the activity's own class, not its superclasses. A
            // failure is logged and leaves mUnityPlayer unchanged.
            try {
                Field field = activity.getClass().getDeclaredField("mUnityPlayer");
                field.setAccessible(true);
                mUnityPlayer = (UnityPlayer)field.get(mUnityActivity);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else if (isNRShadowActivity(activity)) {
            mShadowActivity = activity;
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = activity;
        }
    }

    /**
     * In multi-resume mode the Unity launch waits for draw-overlay permission. The intent is
     * parked in mPendingUnityIntent until onGrantDrawOverlay runs, and while it is parked,
     * onActivityResumed does not launch again.
     */
    public void startUnityActivity(Intent originIntent) {
        if (mMultiResumeMode && !Settings.canDrawOverlays(mContext)) {
            // request OVERLAY now, and waiting for the callback onGrantDrawOverlay
            NRXRActivity nrxrActivity = (NRXRActivity)mEntryActivity;
            // Relies on the entry activity having been recorded in onActivityStarted, because it
            // is the entry activity that shows the permission request.
            nrxrActivity.requestDrawOverlay();
            mPendingUnityIntent = originIntent;
        } else {
            startUnityActivityInternal(originIntent);
        }
    }

    private void startUnityActivityInternal(Intent originIntent) {
        // The floating controller is created at most once, and only in multi-resume mode. Outside
        // that mode, showControlView and hideControlView find it null and do nothing.
        if (mMultiResumeMode && mFloatingManager == null) {
            mFloatingManager = FloatingManager.getInstance();
            mFloatingManager.init(mContext);
        }

        // start UnityActivity
        Intent intent = originIntent;
        // The caller's intent is modified in place. NEW_TASK puts the Unity activity in its own
        // task, whose id onActivityResumed records for the later moveTaskToFront. The
        // multiResumeMode extra passes the decided mode on to the launched activity.
        intent.setComponent(new ComponentName(mContext.getPackageName(), mMainActivityName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("multiResumeMode", mMultiResumeMode);

        ActivityOptions options = ActivityOptions.makeBasic();
        // The Unity activity always opens on the default display, while the fake activity is
        // placed on the glasses display in tryStartFakeActivity.
        options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        mContext.startActivity(intent, options.toBundle());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String log = "onActivityResumed: "
                + activity.getLocalClassName()
                + ", destroyed="
                + activity.isDestroyed()
                + ", isFinishing="
                + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= 30) {
            log += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, log);
        if (isNRXRActivity(activity)) {
            // Launch Unity Activity
            if (!mIsUnityActivityResumed && mPendingUnityIntent == null) {
                Intent intent = activity.getIntent();
                Intent forwardIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                String serviceParams = intent.getStringExtra("common_service_params");
                Intent originIntent = new Intent();
                originIntent.putExtra("common_service_params", serviceParams);
                originIntent.putExtra(Intent.EXTRA_INTENT, forwardIntent);

                startUnityActivity(originIntent);
            }
        } else if (isUnityActivity(activity)) {
            mIsUnityActivityResumed = true;
            // The task id is kept so onWindowFocusChangedForActivity can bring the Unity task back
            // to the front.
            mUnityActivityTaskId = activity.getTaskId();
            refreshControlView();

            // The fake activity is started only while the app is not quitting and the fake
            // activity is not already resumed, so returning to the Unity activity does not launch
            // a second one.
            if (mMultiResumeMode && !mIsQuiting && !mIsFakeActivityResumed) {
                tryStartFakeActivity();
            } else {
                Log.i(TAG, "tryStartFakeActivity failed, multiResumeMode=" + mMultiResumeMode + ", isQuiting=" + mIsQuiting);
            }
        } else if (isNRFakeActivity(activity)) {
            mIsFakeActivityResumed = true;
            refreshControlView();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String log = "onActivityPaused: "
                + activity.getLocalClassName()
                + ", destroyed="
                + activity.isDestroyed()
                + ", isFinishing="
                + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= 30) {
            log += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, log);
        if (isUnityActivity(activity)) {
            // The task id is reset to 0 on pause. The focus handler uses it only while
            // mIsUnityActivityResumed is true.
            mIsUnityActivityResumed = false;
            mUnityActivityTaskId = 0;
        } else if (isNRFakeActivity(activity)) {
            mIsFakeActivityResumed = false;
        }
    }

    /**
     * Activities call this themselves, since it is not a lifecycle callback. When the fake
     * activity gains focus while the Unity activity is resumed, the Unity task is moved to the
     * front without counting as a user action.
     */
    public void onWindowFocusChangedForActivity(Activity activity, boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + activity.getLocalClassName() + ", hasFocus=" + hasFocus);
        // if not multiResume mode, just return.
        if (!mMultiResumeMode) {
            return;
        }

        if (hasFocus) {
            if (isNRFakeActivity(activity) && mIsUnityActivityResumed) {
                ActivityManager activityManager =
                        (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(mUnityActivityTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String log = "onActivityStopped: "
                + activity.getLocalClassName()
                + ", destroyed="
                + activity.isDestroyed()
                + ", isFinishing="
                + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= 30) {
            log += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, log);

        if (isNRXRActivity(activity)) {
            // The entry activity finishes itself once it stops after a Unity activity exists.
            // Before that point, stopping leaves it alive.
            if (mEntryActivity != null && mUnityActivity != null) {
                mEntryActivity.finish();
            }
        } else if (isUnityActivity(activity)) {
            refreshControlView();
        } else if (isNRFakeActivity(activity)) {
            refreshControlView();
        }
    }

    @Override
    public void onActivitySaveInstanceState(
            Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(
                TAG,
                "onActivityDestroyed: "
                        + activity.getLocalClassName()
                        + ", destroyed="
                        + activity.isDestroyed()
                        + ", isFinishing="
                        + activity.isFinishing());
        if (isNRXRActivity(activity)) {
            mEntryActivity = null;
        } else if (isUnityActivity(activity)) {
            // Losing the Unity activity finishes the fake and shadow activities and sets
            // mIsQuiting. Losing the fake activity while quitting finishes the Unity activity, so
            // either side's exit brings down the other.
            mUnityActivity = null;
            tryFinishFakeActivity();
        } else if (isNRFakeActivity(activity)) {
            mFakeActivity = null;
            if (mIsQuiting) {
                tryFinishUnityActivity();
            }
        }

        // System exit.
        if (mFakeActivity == null || mFakeActivity.isDestroyed()) {
            if (mUnityActivity == null || mUnityActivity.isDestroyed()) {
                Log.i(TAG, "System exit");
                System.exit(0);
            }
        }
    }

    /**
     * Returns the first display, in getDisplays order, that passes isNrealDisplay, or null when
     * none does.
     */
    private Display findNrealDisplay(boolean enableLog) {
        Display[] displays = mDisplayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            boolean isNrealDisplay = isNrealDisplay(display, enableLog);
            if (isNrealDisplay) {
                return display;
            }
        }
        return null;
    }

    /**
     * A display must be non-null and HDMI according to NRDisplayModel.
     * NRDisplayModel.isNrealDisplay then decides: -1 rejects, any positive value accepts, and 0
     * falls through to the size check.
     */
    public static boolean isNrealDisplay(Display display, boolean enableLog) {
        if (display == null) {
            return false;
        }

        if (!NRDisplayModel.isHdmi(display)) {
            return false;
        }

        {
            int nrealDisplay = NRDisplayModel.isNrealDisplay(display);
            if (enableLog) {
                Log.i(TAG, "displayId: " + display.getDisplayId() + ", isNrealDisplay: " + nrealDisplay);
            }
            if (nrealDisplay == -1) {
                return false;
            } else if (nrealDisplay > 0) {
                return true;
            }
        }

        // Fall back to the display size.
        {
            Point point = new Point();
            display.getRealSize(point);
            int realWidth = point.x;
            int realHeight = point.y;
            // Example: a real size of 3840x1080 or 1920x1080 passes. 2560x1080 fails, and so does
            // 1920x1200, because the height must be exactly 1080.
            boolean isNRSize =
                    realHeight == 1080 && (realWidth == 3840 || realWidth == 1920);
            if (enableLog) {
                Log.i(TAG, "displayId: " + display.getDisplayId() + ", isNrealDisplay size: " + isNRSize + ", " + point.toString());
            }
            if (isNRSize) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a fresh intent with no extras, marked NEW_TASK and EXCLUDE_FROM_RECENTS. If no
     * matching display is present, it waits for one through asyncStartOnExtDisplay.
     */
    private void tryStartFakeActivity() {
        Log.i(TAG, "tryStartFakeActivity");
        ComponentName componentName =
                new ComponentName(mContext.getPackageName(), nrFakeActivityName);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Display nrDisplay = findNrealDisplay(true);
        if (nrDisplay == null) {
            asyncStartOnExtDisplay(intent);
        } else {
            startActivityOnDisplay(nrDisplay, intent);
        }
    }

    private void tryFinishFakeActivity() {
        // mIsQuiting is set even when there is nothing left to finish. From then on, the Unity
        // activity's resume never starts a fake activity again.
        mIsQuiting = true;
        if (mFakeActivity != null && !mFakeActivity.isDestroyed() && !mFakeActivity.isFinishing()) {
            Log.i(TAG, "finish fakeActivity");
            mFakeActivity.finishAndRemoveTask();
        }

        if (mShadowActivity != null && !mShadowActivity.isDestroyed() && !mShadowActivity.isFinishing()) {
            Log.i(TAG, "finish shadowActivity");
            mShadowActivity.finishAndRemoveTask();
        }
    }

    private void tryFinishUnityActivity() {
        if (mUnityActivity != null && !mUnityActivity.isDestroyed() && !mUnityActivity.isFinishing()) {
            Log.i(TAG, "finish unityActivity");
            mUnityActivity.finish();
        }
    }

    /**
     * Creates the display once, sized 500x500 and backed by a two-image RGBA ImageReader, with
     * VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY. Later calls return the same display until
     * destroyVirtualDisplay releases it.
     */
    private Display getOrCreateVirtualDisplay() {
        if (mVirtualDisplay == null) {
            Log.i(TAG, "createVirtualDisplay");
            ImageReader imageReader = ImageReader.newInstance(500, 500, PixelFormat.RGBA_8888, 2);
            mImageReader = imageReader;
            Surface surface = imageReader.getSurface();
            mVirtualDisplay = mDisplayManager.createVirtualDisplay("XREAL Virtual Display", 500, 500,DisplayMetrics.DENSITY_DEVICE_STABLE, surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            Log.i(TAG, "createVirtualDisplay: displayId=" + mVirtualDisplay.getDisplay().getDisplayId());
        }
        return mVirtualDisplay.getDisplay();
    }
    
    /**
     * Releases the display before closing the reader that backs its surface, and nulls both so the
     * next getOrCreateVirtualDisplay builds new ones.
     */
    private void destroyVirtualDisplay() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Requires mFakeActivity to be set, because its intent is reused for the start on the virtual
     * display.
     */
    private void moveToVirtualDisplay() {
        Log.i(TAG, "moveToVirtualDisplay");
        Intent intent = mFakeActivity.getIntent();
        Display virtualDp = getOrCreateVirtualDisplay();
        // On success, mDisplayId becomes the virtual display's id, which
        // readyForDynamicSwitchDPImpl compares against below API 30. When the start is refused,
        // the display is released straight away.
        if (!startActivityOnDisplay(virtualDp, intent)) {
            Log.w(TAG, "moveToVirtualDisplay failed, not allowd to start on display: " + virtualDp.toString());
            destroyVirtualDisplay();
        }
    }

    public void debugListDisplays() {
        Display[] displays = mDisplayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            Log.i(TAG, "debugListDisplays: name=" + display.getName() + ", id=" + display.getDisplayId());
        }
    }

    /**
     * With a null display, the activity starts without a launch display id. From API 29, a display
     * that refuses the start returns false without starting anything and leaves mDisplayId
     * unchanged.
     */
    private boolean startActivityOnDisplay(Display display, Intent intent) {
        ActivityOptions options = ActivityOptions.makeBasic();
        if (display != null) {
            Log.i(TAG, "startActivity on display: " + display.toString());
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 29) {
                boolean isAllowed = activityManager.isActivityStartAllowedOnDisplay(mContext, display.getDisplayId(), intent);
                if (!isAllowed) {
                    Log.w(TAG, "not allowd to start on display: " + display.toString());
                    return false;
                }
            }

            int displayId = display.getDisplayId();
            // mDisplayId is recorded before startActivity runs. The display listener in init
            // relies on this value to ignore re-added and unrelated displays.
            options.setLaunchDisplayId(mDisplayId = displayId);
        }

        mContext.startActivity(intent, options.toBundle());
        return true;
    }

    /**
     * After 5000 ms, the Unity activity is finished if no glasses display has appeared by then.
     * Each call replaces any listener left from an earlier call, and the listener is unregistered
     * once it starts the activity. mIsActivityStartedOnDPAdded
     * is never reset, so this path starts the activity at most once.
     */
    private void asyncStartOnExtDisplay(Intent intent) {
        Log.w(TAG, "asyncStartOnExtDisplay");
        // Each call posts its own five-second check. It finishes the Unity activity only while
        // mIsActivityStartedOnDPAdded is still false.
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.i(
                                        TAG,
                                        "asyncStartOnExtDisplay wait after 5s, isDPAdded="
                                                + mIsActivityStartedOnDPAdded);
                                if (!mIsActivityStartedOnDPAdded) {
                                    tryFinishUnityActivity();
                                }
                            }
                        },
                        5000);

        // Removing the previous listener keeps at most one of these one-shot listeners registered
        // at a time.
        if (mExtDisplayListener != null) {
            mDisplayManager.unregisterDisplayListener(mExtDisplayListener);
        }
        mDisplayManager.registerDisplayListener(
                mExtDisplayListener = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        Display display = mDisplayManager.getDisplay(displayId);
                        if (display == null) {
                            return;
                        }
                        boolean isNrDisplay = isNrealDisplay(display, true);
                        Log.i(
                                TAG,
                                "onDisplayAdded: isNr="
                                        + isNrDisplay
                                        + ", isActivityStarted="
                                        + mIsActivityStartedOnDPAdded
                                        + ", "
                                        + display.toString());

                        if (isNrDisplay && !mIsActivityStartedOnDPAdded) {
                            if (isHarmonyOS() || isMagicOS()) {
                                // Wait until the display is on and reports a size range
                                // whose minimum and maximum differ.
                                while (true) {
                                    int displayState = display.getState();
                                    Point min = new Point(0, 0);
                                    // These starting values are replaced by getCurrentSizeRange,
                                    // which fills in the smallest and largest sizes the display
                                    // reports.
                                    Point max = new Point(1920, 1080);
                                    display.getCurrentSizeRange(min, max);
                                    android.util.Log.i(
                                            TAG,
                                            "Loop harmonyOS or magicOS: state="
                                                    + displayState
                                                    + ", small="
                                                    + min.toString()
                                                    + ", large="
                                                    + max.toString());
                                    if (displayState == Display.STATE_ON
                                            && (min.x != max.x || min.y != max.y)) {
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The flag is set before starting the activity, so the pending
                            // five-second check will not finish the Unity activity and no later
                            // display can start a second one.
                            mIsActivityStartedOnDPAdded = true;
                            startActivityOnDisplay(display, intent);
                            mDisplayManager.unregisterDisplayListener(this);
                            // The field is cleared only if it still refers to this listener, so a
                            // newer listener registered by a later call is left in place.
                            if (mExtDisplayListener == this) {
                                mExtDisplayListener = null;
                            }
                        }
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {}

                    // Looks up a vendor build class by reflection. Any failure, such as the class
                    // being absent, yields false. Because getOsBrand is called as a static method,
                    // the receiver passed to invoke is ignored.
                    private boolean isHarmonyOS() {
                        try {
                            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                            // Requires the brand to equal Harmony, ignoring case. isMagicOS
                            // instead looks for a case-sensitive magicui substring.
                            boolean isHarmonyOS = "Harmony".equalsIgnoreCase(osBrand.toString());
                            Log.i(TAG, "isHarmonyOS: " + isHarmonyOS + ", " + osBrand);
                            return isHarmonyOS;
                        } catch (Throwable e) {
                            return false;
                        }
                    }

                    private boolean isMagicOS() {
                        try {
                            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                            boolean isMagicOS = osBrand.toString().contains("magicui");
                            Log.i(TAG, "isMagicOS: " + isMagicOS + ", " + osBrand);
                            return isMagicOS;
                        } catch (Throwable e) {
                            return false;
                        }
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {}
                },
                null);
    }

    /**
     * The controller is shown only when the fake activity is resumed and the Unity activity is
     * not. When the mode is off or no matching display is attached right now, the current bind
     * state is left as it is.
     */
    private void refreshControlView() {
        if (!mMultiResumeMode) {
            return;
        }
        Display nrealDisplay = findNrealDisplay(false);
        if (nrealDisplay == null) {
            return;
        }
        if (mIsFakeActivityResumed && !mIsUnityActivityResumed) {
            showControlView();
        } else {
            hideControlView();
        }
    }

    /**
     * Shows the floating controller and moves the Unity content view into the fake activity.
     */
    private void showControlView() {
        // Both methods depend on FloatingManager, which startUnityActivityInternal creates only in
        // multi-resume mode.
        if (mFloatingManager != null) {
            mFloatingManager.show();
            bindFloatingView();
        }
    }

    private void hideControlView() {
        if (mFloatingManager != null) {
            unbindFloatingView();
            mFloatingManager.dismiss();
        }
    }

    /**
     * Bind state for moving the Unity activity's content view into the fake activity. The view and
     * its original parent are captured on the first bind and reused on every later bind and
     * unbind.
     */
    boolean mIsBindFloatingView = false;
    View mUnityGLView = null;
    ViewGroup mMovingView = null;
    ViewGroup mMovingViewParent = null;

    /**
     * Needs both the Unity player and the Unity activity, and does nothing while already bound.
     * The first bind makes the content view transparent and reads the UnityPlayer's mGlView field
     * reflectively.
     */
    private void bindFloatingView() {
        if (mUnityPlayer == null || mUnityActivity == null) {
            return;
        }

        Log.i(TAG, "bindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if (mIsBindFloatingView) {
            return;
        }

        if (mMovingView == null) {
            mMovingView = mUnityActivity.findViewById(android.R.id.content);
            mMovingView.setBackgroundColor(Color.TRANSPARENT);
            mMovingViewParent = (ViewGroup) mMovingView.getParent();

            try {
                Field field = mUnityPlayer.getClass().getDeclaredField("mGlView");
                field.setAccessible(true);
                mUnityGLView = (View)field.get(mUnityPlayer);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // The view is detached from whatever parent currently holds it, because addView throws if
        // the child already has a parent.
        ViewGroup mMovingViewParent = (ViewGroup) mMovingView.getParent();
        if (mMovingViewParent != null) {
            mMovingViewParent.removeView(mMovingView);
        }

        // Uses the fake activity's content container as the new parent, so mFakeActivity must be
        // alive whenever the fake activity is resumed.
        ViewGroup targetViewParent = mFakeActivity.findViewById(android.R.id.content);
        targetViewParent.addView(mMovingView);

        if (mControllerDisplayMode == 2) {
            mMovingView.setVisibility(View.GONE);
        }

        mIsBindFloatingView = true;
    }

    /**
     * Logs the whole view tree that contains the original content parent. It can only be used
     * after a first bind has set mMovingViewParent.
     */
    void DebugPrint() {
        View root = mMovingViewParent.getRootView();
        Log.i(TAG, "targetViewParent: " + mMovingViewParent.toString());
        PrintView(root, 0);
    }

    /**
     * Recurses depth-first and indents two spaces per layer; for example, layer 3 gets six spaces.
     * Each line logs the height first and then the width.
     */
    void PrintView(View view, int layer) {
        if (view == null) {
            return;
        }
        String space = "";
        for (int i = layer; i > 0; i--) {
            space += "  ";
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            Log.i(
                    TAG,
                    space
                            + "layer:"
                            + layer
                            + ", child:"
                            + group.getChildCount()
                            + ", PrintView:"
                            + view.toString()
                            + ", scale:"
                            + view.getScaleX()
                            + " x "
                            + view.getScaleY()
                            + ", scroll:"
                            + view.getScrollX()
                            + " x "
                            + view.getScrollY()
                            + ", size:"
                            + view.getHeight()
                            + " x "
                            + view.getWidth());

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                PrintView(child, layer + 1);
            }
        } else {
            Log.i(
                    TAG,
                    space
                            + "layer:"
                            + layer
                            + ", child:0"
                            + ", PrintView:"
                            + view.toString()
                            + ", scale:"
                            + view.getScaleX()
                            + " x "
                            + view.getScaleY()
                            + ", scroll:"
                            + view.getScrollX()
                            + " x "
                            + view.getScrollY()
                            + ", size:"
                            + view.getHeight()
                            + " x "
                            + view.getWidth());
        }
    }

    /**
     * Returns the content view to its original parent and makes it visible again. When the GL view
     * is a direct child of the UnityPlayer, removing and re-adding it places it last among the
     * player's children.
     */
    private void unbindFloatingView() {
        if (mUnityPlayer == null || mUnityActivity == null) {
            return;
        }
        Log.i(TAG, "unbindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if (!mIsBindFloatingView) {
            return;
        }

        ViewGroup parent = (ViewGroup) mMovingView.getParent();
        if (parent != null) {
            parent.removeView(mMovingView);
        }

        mMovingViewParent.addView(mMovingView);
        mMovingView.setVisibility(View.VISIBLE);

        if (mUnityGLView != null) {
            ViewGroup renderTargetViewParent = (ViewGroup)mUnityGLView.getParent();
            if (renderTargetViewParent != null &&  renderTargetViewParent == mUnityPlayer) {
                mUnityPlayer.removeView(mUnityGLView);
                mUnityPlayer.addView(mUnityGLView);
            }
        }

        mIsBindFloatingView = false;
    }

    public static void moveToBackOnNR() {
        NRXRApp.getInstance().moveToBackOnNRImp();
    }

    /**
     * Starts NRShadowActivity from the fake activity's context as a new task excluded from
     * recents. This happens only in multi-resume mode, and mFakeActivity must be set.
     */
    void moveToBackOnNRImp() {
        if (!mMultiResumeMode) {
            return;
        }
        Log.i(TAG, "moveToBackOnNR");
        Intent intent = new Intent();
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClass(mFakeActivity, NRShadowActivity.class);
        Log.i(TAG, "moveToBackOnNR fin");
        mFakeActivity.startActivity(intent);
    }

    static void broadcastControllerDisplayMode(int mode) {
        NRXRApp.getInstance().setControllerDisplayMode(mode);
    }

    /**
     * Arms the dynamic switch window that init's onDisplayRemoved checks against
     * kSupportDPSwitchDuration.
     */
    static void broadcastDynamicSwitchDP() {
        long now = System.currentTimeMillis();
        NRXRApp.getInstance().mSupportDPSwitch = true;
        NRXRApp.getInstance().mSupportDPSwitchTimeStamp = now;
        Log.i(TAG, "broadcastDynamicSwitchDP: " + now);
    }

    static void setXRDisplayListener(IXRDisplayListener listener) {
        NRXRApp.getInstance().setXRDisplayListenerImp(listener);
    }

    void setXRDisplayListenerImp(IXRDisplayListener listener) {
        mXRDisplayListener = listener;
    }

    void setControllerDisplayMode(int mode) {
        if (!mMultiResumeMode) {
            return;
        }

        Log.i(TAG, "setControllerDisplayMode: " + mode);
        mControllerDisplayMode = mode;
    }

    static void forceKill() {
        NRXRApp.getInstance().forceKillImpl();
    }

    /**
     * In multi-resume mode, finishing the fake activity leads to the Unity activity finishing
     * through onActivityDestroyed. Otherwise, the Unity activity is finished directly.
     */
    void forceKillImpl() {
        Log.i(TAG, "forceKill: multiResumeMode=" + mMultiResumeMode);
        if (mMultiResumeMode) {
            tryFinishFakeActivity();
        } else {
            tryFinishUnityActivity();
        }
    }

    static Activity getFakeActivity() {
        return NRXRApp.getInstance().mFakeActivity;
    }

    /**
     * Returns -1 when no display passes isNrealDisplay. It reads the instance's mDisplayManager,
     * so init must have run first.
     */
    public static int getNrealGlassesDisplayId() {
        Display[] displays = NRXRApp.getInstance().mDisplayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display display = displays[i];
            if (isNrealDisplay(display, false)) {
                return display.getDisplayId();
            }
        }
        return -1;
    }

    /**
     * Parks the fake activity on the virtual display ahead of a switch. readyForDynamicSwitchDP
     * reports when the move has taken effect.
     */
    static void prepareDynamicSwitchDP() {
        Log.i(TAG, "prepareDynamicSwitchDP");
        NRXRApp.getInstance().moveToVirtualDisplay();
    }

    public static boolean readyForDynamicSwitchDP() {
        return NRXRApp.getInstance().readyForDynamicSwitchDPImpl();
    }

    /**
     * From API 30, compares the display the fake activity is actually on with the virtual display.
     * Older versions compare against mDisplayId, which records only the display that was requested
     * at start time.
     */
    boolean readyForDynamicSwitchDPImpl() {
        if (mFakeActivity == null || mVirtualDisplay == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            Display d1 = mFakeActivity.getDisplay();
            Display d2 = mVirtualDisplay.getDisplay();
            if (d1 == null || d2 == null) {
                return false;
            }

            int displayId1 = d1.getDisplayId();
            int displayId2 = d2.getDisplayId();
            if (displayId1 == displayId2) {
                Log.i(TAG, "readyForDynamicSwitchDP: " + displayId1 + " vs " + displayId2);
            }
            return displayId1 == displayId2;
        } else {
            int displayId = mVirtualDisplay.getDisplay().getDisplayId();
            return displayId == mDisplayId;
        }
    }


    public static boolean readyForRestartSession() {
        return NRXRApp.getInstance().readyForRestartSessionImpl();
    }

    /**
     * From API 30, checks that the fake activity's current display passes isNrealDisplay. Older
     * versions compare the first matching display's id with the last requested launch display;
     * with none attached, -1 never matches.
     */
    boolean readyForRestartSessionImpl() {
        if (mFakeActivity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            Display d = mFakeActivity.getDisplay();
            if (d == null) {
                return false;
            }

            boolean isNrealDP = isNrealDisplay(d, false);
            if (isNrealDP) {
                Log.i(TAG, "readyForRestartSession: " + d.getDisplayId() + ", isNrealDP: " + isNrealDP);
            }

            return isNrealDP;
        } else {
            int usbDisplay = getNrealGlassesDisplayId();
            return usbDisplay == mDisplayId;
        }
    }

    /**
     * Runs after the overlay permission screen returns. A refusal asks again, so the pending Unity
     * launch waits until the permission is granted.
     */
    public void onGrantDrawOverlay() {
        boolean isGranted = Settings.canDrawOverlays(mContext);
        Log.i(TAG, "onGrantDrawOverlay: " + isGranted);

        if (isGranted) {
            // Start mPendingUnityIntent
            if (mPendingUnityIntent != null) {
                startUnityActivityInternal(mPendingUnityIntent);
                mPendingUnityIntent = null;
            }
        } else {
            // Ask for the permission again.
            NRXRActivity nrxrActivity = (NRXRActivity)mEntryActivity;
            nrxrActivity.requestDrawOverlay();
        }
    }

    /**
     * Example: a 1000x600 view at scale 0.5 gives a 500x300 bitmap. The int casts truncate
     * fractional sizes, and the canvas scale shrinks the view's drawing to fit.
     */
    private Bitmap snapshotFromView(View view, float scale) {
        Bitmap bm =
                Bitmap.createBitmap(
                        (int)(view.getWidth() * scale),
                        (int)(view.getHeight() * scale),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.scale(scale, scale);
        view.draw(canvas);

        return bm;
    }

    /**
     * Writes into the app's external pictures directory. PNG is lossless, so the quality value of
     * 100 has no effect, and false is returned only when opening or closing the stream throws
     * IOException.
     */
    public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String filename) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // 将Bitmap对象压缩为PNG格式，并写入FileOutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.i(TAG, "saveBitmap: " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads a meta-data value from the given package and returns defaultValue when the package is
     * not found, the app has no meta-data bundle, or the key is absent.
     */
    private static <T> T getMeta(Context context, String pkg, String key, T defaultValue) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai =
                    packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) return defaultValue;
            Object value = metaData.get(key);
            if (value == null) return defaultValue;
            return (T)value;
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
