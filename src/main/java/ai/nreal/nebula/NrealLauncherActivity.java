/*
 * Hosts a Unity player as the activity's content view and forwards lifecycle, memory,
 * configuration, focus, key and touch events to it and to an optional IUnityAndroidLifecycle hook.
 * Pausing and resuming the player depend on mMultiResumeMode, an intent extra that defaults to
 * true, and on fakePause, which moves the pause from onPause to onStop on API 28 and below; the
 * paused flag keeps the player from being resumed twice. The activity binds to InputDetectService
 * for keyboard show and hide callbacks, relays them to an InputStateListener on the UI thread, and
 * rebinds if the service's binder dies. Before the base context attaches, a "Language" row may be
 * read from another package's settings provider and applied as the locale. A black 72dp square
 * covers the center of the player until dismissLoadingScreen removes it.
 */
package ai.nreal.nebula;

import ai.nreal.nebula.input.IInputStateChangedListener;
import ai.nreal.nebula.input.IInputStateManager;
import ai.nreal.nebula.service.InputDetectService;
import ai.nreal.nebula.service.InputStateListener;
import ai.nreal.nebula.unity.VolumeChangeListener;
import ai.nreal.nebula.util.VolumeChangeObserver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

public class NrealLauncherActivity extends Activity {
    private static final String TAG = "NrealLauncherActivity";
    /**
     * Starts true so the first onResume resumes the player; it is set false after a resume and
     * true again after a pause.
     */
    private boolean paused = true;
    /**
     * Reassigned in onCreate: true on API 28 and below, where onPause leaves the player running
     * and onStop pauses it.
     */
    private boolean fakePause = true;

    protected UnityPlayer mUnityPlayer;
    private IUnityAndroidLifecycle unityAndroidLifecycle;

    /**
     * Tests the FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY bit of the current intent; here it only feeds
     * log messages.
     */
    protected boolean wasLaunchedFromRecent() {
        return ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }
    private static final int MR_DISPLAY_WIDTH = 3840;
    private static final int MR_DISPLAY_HEIGHT = 1080;

    private VolumeChangeObserver mVolumeChangeObserver;
    private VolumeChangeListener mVolumeChangeListener;

    private InputStateListener listener;
    private ServiceConnection inputConnection;
    private IInputStateManager inputProxy;
    private ServiceConnection mDumpServiceConnection;
    /**
     * When true, onPause, onResume, onStop, onStart and focus changes do not pause, resume or
     * refocus the player.
     */
    private boolean mMultiResumeMode;
    private ServiceConnection analyticsConnection;
    /**
     * Registered through linkToDeath in onServiceConnected; when the service process dies it
     * rebinds with the same connection, so onServiceConnected registers the listener again.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied ");
            if (inputConnection != null) {
                bindService(new Intent(NrealLauncherActivity.this, InputDetectService.class), inputConnection, BIND_AUTO_CREATE);
            }
        }
    };
    /**
     * Subclasses can rewrite the "unity" extra before the player is built; the base version
     * returns it unchanged, including null when the extra is absent.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onNewIntent(intent);
        }
        // Keep the latest intent available through getIntent().
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Lets the first onResume skip the one-second wait that later resumes perform.
     */
    private boolean mFirstResume = true;

    // Quit Unity
    @Override
    protected void onDestroy() {
        Log.i(TAG, "Activity onDestroy");
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onDestroy();
        }
        if (inputConnection != null) {
            try {
                // The listener is removed only while the binder is alive. A RemoteException is
                // logged, and unbindService still runs afterwards.
                if (inputProxy != null && inputProxy.asBinder().isBinderAlive()) {
                    inputProxy.removeInputStateChangedListener(inputStateChangedListener);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "NrealLauncherActivity removeInputStateChangedListener: RemoteException");
                e.printStackTrace();
            }
            unbindService(inputConnection);
        }
        if (analyticsConnection != null) {
            unbindService(analyticsConnection);
        }
        // The activity's own teardown runs before the player is destroyed and the volume receiver
        // is unregistered.
        super.onDestroy();
        if (mUnityPlayer != null) {
            mUnityPlayer.destroy();
        }
        if(mVolumeChangeObserver != null) {
            mVolumeChangeObserver.unregisterReceiver();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Pause Unity
    @Override
    protected void onPause() {
        Log.i(TAG, "Activity start pause");
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onPause();
        }
        super.onPause();

        // Sent on every pause, even in multi-resume mode, so the Unity side always learns that the
        // activity left the foreground.
        UnityPlayer.UnitySendMessage(
                "NRNativeMediator",
                "SetMultiResumeBackground",
                "true");

        Log.i(TAG, "Activity start paused");
        // Only API 29 and above in single-resume mode pause here. On older levels fakePause is
        // true and onStop does the pausing.
        if (!mMultiResumeMode && !fakePause) {
            if (mUnityPlayer != null) {
                Log.i(TAG, "Unity start pause");
                mUnityPlayer.pause();
                mUnityPlayer.windowFocusChanged(false);
                Log.i(TAG, "Unity paused");
            }
            paused = true;
        }
    }

    // Resume Unity
    @Override
    protected void onResume() {
        Log.i(TAG, "Activity wait for resume: " + wasLaunchedFromRecent());
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onResume();
        }
        Log.i(TAG, "Activity start resume");
        super.onResume();
        UnityPlayer.UnitySendMessage(
                "NRNativeMediator",
                "SetMultiResumeBackground",
                "false");

        // In multi-resume mode the player is never resumed here. onResume only forwards to the
        // hook and sends the background flag.
        if (!mMultiResumeMode) {
            // Every onResume after the first one blocks the UI thread for one second before the
            // player is resumed.
            if (!mFirstResume) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mFirstResume = false;
            // The paused guard means resume() runs only after a pause. A second onResume with no
            // pause between them leaves the player alone.
            if (paused) {
                if (mUnityPlayer != null) {
                    Log.i(TAG, "Unity start resume");
                    mUnityPlayer.resume();
                    mUnityPlayer.windowFocusChanged(true);
                    Log.i(TAG, "Unity resumed");
                }
                paused = false;
            }
        }
        Log.i(TAG, "Activity start resumed");
    }

    @Override
    protected void onStart() {
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onStart();
        }
        super.onStart();
        // onStart resumes the player without touching paused, so onResume can still call resume()
        // again when paused is true.
        if (!mMultiResumeMode && mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onRestart();
        }
    }

    @Override
    protected void onStop() {
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onStop();
        }
        // On API 28 and below the player is paused and paused is set here. The second pause()
        // below then runs on every API level, so a stopped activity always has its player paused.
        if (!mMultiResumeMode) {
            if (fakePause) {
                if (mUnityPlayer != null) {
                    Log.i(TAG, "onStop: Unity start pause");
                    mUnityPlayer.pause();
                    Log.i(TAG, "onStop: Unity paused");
                }
                paused = true;
            }
            Log.i(TAG, "onStop: Unity start stop");
            if (mUnityPlayer != null) {
                mUnityPlayer.pause();
            }
            Log.i(TAG, "onStop: Unity stopped");
        }
        Log.i(TAG, "Activity start stop");
        super.onStop();
        Log.i(TAG, "Activity stopped");
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    // Trim Memory Unity
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL reaches the player; every other level goes just to the
        // framework.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (mUnityPlayer != null) {
                mUnityPlayer.lowMemory();
            }
        }
    }

    // Forward configuration changes to Unity.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }


    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In multi-resume mode focus changes do not reach the player, so losing focus does not
        // pause Unity input.
        if (mMultiResumeMode) {
            return;
        }
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        mVolumeChangeListener = listener;
    }

    public void setInputStateListener(InputStateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until onServiceConnected sets inputProxy, and no value is returned to the
     * caller.
     */
    public void getInputState() throws RemoteException {
        if (inputProxy != null) {
            inputProxy.getInputState();
        }
    }
    /**
     * Returns false while disconnected or when the remote call throws.
     */
    public boolean isInputActive() {
        try {
            return inputProxy != null && inputProxy.isInputActive();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * These callbacks arrive on a binder thread. listener is read when each callback fires, and
     * the call is posted to the UI thread.
     */
    private IInputStateChangedListener inputStateChangedListener = new IInputStateChangedListener.Stub() {
        @Override
        public void onInputKeyboardShow() throws RemoteException {
            Log.i(TAG, "onInputKeyboardShow");
            if (listener != null) {
                runOnUiThread(() -> listener.onInputKeyboardShow());
            }
        }

        @Override
        public void onInputKeyboardHide() throws RemoteException {
            Log.i(TAG, "onInputKeyboardHide");
            if (listener != null) {
                runOnUiThread(() -> listener.onInputKeyboardHide());
            }
        }
    };
    public void setUnityAndroidLifecycle(IUnityAndroidLifecycle unityAndroidLifecycle) {
        this.unityAndroidLifecycle = unityAndroidLifecycle;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events bypass normal dispatch and go straight to the player, which
        // onCreate must already have created.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch-down hides the soft keyboard first; the event is then dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer == null ? super.onKeyUp(keyCode, event) : mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sends the whole task to the background instead of finishing, and the event is still
        // passed on to the player below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "onKeyDown: KeyCode_Back");
            moveTaskToBack(true);
        }

        return mUnityPlayer == null ? super.onKeyDown(keyCode, event) : mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer == null ? super.onTouchEvent(event) : mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer == null ? super.onGenericMotionEvent(event) : mUnityPlayer.injectEvent(event);
    }

    /**
     * Returns true when any running process name equals this package name, and false when none
     * does.
     */
    private boolean isNebulaProcessAlive() {
        Log.i(TAG, "NrealLauncherActivity isNebulaProcessAlive");
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> task = am.getRunningAppProcesses();
        String packageName = this.getPackageName();
        for (ActivityManager.RunningAppProcessInfo i : task) {
            Log.i(TAG, "RunningAppProcessInfo : " + i.processName);
            if (packageName.equals(i.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts this package's launcher intent and then finishes the current activity.
     */
    private void backToMainActivity() {
        Log.i(TAG, "NrealLauncherActivity backToMainActivity");
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent();
        intent = packageManager.getLaunchIntentForPackage(this.getPackageName());
        startActivity(intent);
        finish();
    }

    private static final String MAINLAND = "ai.nreal.nebula.mainland";
    private static final String UNIVERSAL = "ai.nreal.nebula.universal";

    private String queryLanguage(Context context) {
        String packageName = isAppExist(context);
        Log.e(TAG, "queryLanguage: appExist = " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        Uri uri = Uri.parse(String.format("content://%s/settings", packageName));
        String language = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex("name"));
                    // The value is read from column index 2 by position, while the key is looked
                    // up by column name.
                    String rawValue = cursor.getString(2);
                    if ("Language".equals(key)) {
                        language = rawValue;
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.d("DbHelpUtil", "getT: e=" + e.getMessage());
        }

        return language;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = queryLanguage(newBase);
        if (TextUtils.isEmpty(lang)) {
            super.attachBaseContext(newBase);
            return;
        }
        Log.e(TAG, "attachBaseContext:language= " + lang);
        Configuration config = newBase.getResources().getConfiguration();
        Locale locale = new Locale(lang);

        Locale.setDefault(locale);
        config.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        config.setLocales(localeList);

        // The activity is attached to a context built from the changed configuration instead of
        // the original base context.
        newBase = newBase.createConfigurationContext(config);
        super.attachBaseContext(newBase);
    }

    /**
     * Returns this app's own package if it is one of the two known names. Otherwise it returns
     * MAINLAND if that package is installed, UNIVERSAL if only that one is, and null if neither
     * is.
     */
    private String isAppExist(Context context) {

        String packageName = context.getPackageName();
        if (MAINLAND.equals(packageName) || UNIVERSAL.equals(packageName)) {
            return packageName;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(MAINLAND, 0);
            if (applicationInfo != null) {
                Log.d(TAG, "isAppExist: find package name:" + MAINLAND);
                return MAINLAND;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isAppExist: " + e.toString());
            // UNIVERSAL is checked only after the MAINLAND lookup has thrown
            // NameNotFoundException.
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(UNIVERSAL, 0);
                if (applicationInfo != null) {
                    Log.d(TAG, "isAppExist: find package name:" + UNIVERSAL);
                    return UNIVERSAL;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.d(TAG, "isAppExist: " + e1.toString());
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "NrealLauncherActivity onCreate" + " is FromRecent= " + wasLaunchedFromRecent());

        if (savedInstanceState != null) {//清除保存的fragment状态信息
            // This runs before super.onCreate reads the bundle, so the framework finds no fragment
            // state to restore.
            savedInstanceState.putParcelable("android:fragments", null);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Up to Android 9, Unity is paused in onStop instead of onPause
        fakePause = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
        super.onCreate(savedInstanceState);

        // On connect, the binder is wrapped, the listener is registered, the state is requested
        // and the death link is set, in that order. On disconnect, the listener is removed and the
        // proxy is cleared.
        inputConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                inputProxy = IInputStateManager.Stub.asInterface(service);
                try {
                    inputProxy.setInputStateChangedListener(inputStateChangedListener);
                    inputProxy.getInputState();
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                try {
                    inputProxy.removeInputStateChangedListener(inputStateChangedListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                inputProxy = null;
            }
        };
        // Bound here and unbound in onDestroy; the activity holds the connection for its whole
        // life.
        bindService(new Intent(this, InputDetectService.class), inputConnection, BIND_AUTO_CREATE);

        String serialNumber = getIntent().getStringExtra("SN");
        String id = getIntent().getStringExtra("ID");
        String trigger = getIntent().getStringExtra("trigger");
        // Defaults to true, so an intent without the extra runs in multi-resume mode.
        mMultiResumeMode = getIntent().getBooleanExtra("multiResumeMode",
                true);
        mVolumeChangeObserver = new VolumeChangeObserver(this);
        // Each reported volume change, whatever its value, is passed on as onVolumeDown when a
        // listener is set.
        mVolumeChangeObserver.setVolumeChangeListener((volume) -> {
            Log.d(TAG, "volume=" + volume);
            if (mVolumeChangeListener != null) {
                mVolumeChangeListener.onVolumeDown();
            }
        });

        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // The rewritten value is stored back into the intent before the UnityPlayer is constructed
        // below.
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mUnityPlayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The overlay is a child of the player, so it can only be added after the player exists
        // and is the content view.
        showLoadingScreen();

        // The hook's onCreate is called only if setUnityAndroidLifecycle was called before this
        // point.
        if (unityAndroidLifecycle != null) {
            unityAndroidLifecycle.onCreate();
        }
    }

    private ImageView mLoadingScreen;

    /**
     * Creates the black view once and reuses it. Scanning the player's children prevents a second
     * add when it is already attached. It is added as a centered square of 72dp.
     */
    private void showLoadingScreen() {
        if (mLoadingScreen == null) {
            mLoadingScreen = new ImageView(this);
            mLoadingScreen.setBackgroundColor(Color.BLACK);
        }
        boolean hasAdd = false;
        int childCount = mUnityPlayer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mUnityPlayer.getChildAt(i);
            if (child.equals(mLoadingScreen)) {
                hasAdd = true;
                break;
            }
        }
        if (!hasAdd) {
            // With a density of 2.0, 72dp gives 72 × 2.0 + 0.5 = 144.5, which truncates to 144 px.
            int loadingSizePx = dip2px(72);
            mUnityPlayer.addView(mLoadingScreen, new FrameLayout.LayoutParams(loadingSizePx, loadingSizePx,
                    Gravity.CENTER));
        }
    }


    /**
     * Safe to call from any thread because the removal is posted to the UI thread. mLoadingScreen
     * is kept, so showLoadingScreen can add the same view again.
     */
    public void dismissLoadingScreen() {
        if (mLoadingScreen == null) {
            Log.i("TAG", "dismissLoadingScreen: no loading screen.");
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.removeView(mLoadingScreen);
            }
        });
    }

    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 72 ×
        // 1.33 = 95.76, plus 0.5 gives 96.26, which becomes 96.
        return (int) (dpValue * scale + 0.5f);
    }
}
