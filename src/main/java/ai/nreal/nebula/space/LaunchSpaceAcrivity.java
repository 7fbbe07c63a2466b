/*
 * Hosts a Unity player inside an Android Activity and forwards lifecycle callbacks, input events
 * and memory and configuration changes to the player and to an optional IUnityAndroidLifecycle
 * hook. onCreate redirects or finishes when launched from recents, when no process named after the
 * package is running, or when the "trigger" extra is empty. Otherwise it binds three services
 * whose connections store proxies and link one shared death recipient that rebinds every
 * connection. The fields fakePause, paused and mMultiResumeMode together decide which of onPause,
 * onStop and onResume pause or resume the player. attachBaseContext runs before onCreate and may
 * swap the locale for a "Language" row read from a settings content provider.
 */
package ai.nreal.nebula.space;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.AnalyticsService;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.dump.service.IDumpInterface;
import ai.nreal.dump.service.LogDumpService;
import ai.nreal.nebula.IUnityAndroidLifecycle;
import ai.nreal.nebula.input.IInputStateChangedListener;
import ai.nreal.nebula.input.IInputStateManager;
import ai.nreal.nebula.service.InputDetectService;
import ai.nreal.nebula.service.InputStateListener;
import ai.nreal.nebula.unity.VolumeChangeListener;
import ai.nreal.nebula.util.VolumeChangeObserver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

/**
 * Subclasses can reach the player through the protected mUnityPlayer and can override
 * wasLaunchedFromRecent and updateUnityCommandLineArguments.
 */
public class LaunchSpaceAcrivity extends Activity  {

    private static final String TAG = "LaunchSpaceAcrivity";
    protected UnityPlayer mUnityPlayer;
    private IInputStateManager inputProxy;
    private ServiceConnection analyticsConnection;
    private ServiceConnection inputConnection;
    private ServiceConnection mDumpServiceConnection;
    private InputStateListener listener;
    private IUnityAndroidLifecycle unityAndroidLifecycle;
    /**
     * Set in onCreate to true on API level 28 or lower; when true, onPause leaves the player
     * running and onStop pauses it instead. The initial true holds until onCreate overwrites it.
     */
    private boolean fakePause = true;
    /**
     * Starts true so the first non-multi-resume onResume resumes the player; onPause or onStop set
     * it back to true, which makes each resume happen once per pause.
     */
    private boolean paused = true;
    /**
     * One of the two package names isAppExist checks; the chosen name becomes the authority of the
     * settings URI in queryLanguage.
     */
    private static final String   MAINLAND                = "ai.nreal.nebula.mainland";

    //国外主包包名
    private static final String   UNIVERSAL               = "ai.nreal.nebula.universal";

    /**
     * Created lazily by showLoadingScreen and kept afterwards, so dismissLoadingScreen can remove
     * it and a later show can add the same view again.
     */
    private ImageView mLoadingScreen;
    /**
     * Read from the "multiResumeMode" extra, default true; when true, pause, resume, start, stop
     * and focus handlers leave the player alone. It stays false if onCreate returns before reading
     * the extra.
     */
    private boolean mMultiResumeMode;
    private VolumeChangeObserver mVolumeChangeObserver;
    private VolumeChangeListener mVolumeChangeListener;

    /**
     * Linked to each service binder in its onServiceConnected; when any one binder dies, all three
     * non-null connections are bound again, not only the one whose service died.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e("LaunchSpaceAcrivity", "binderDied ");
            if (inputConnection != null) {
                bindService(new Intent(LaunchSpaceAcrivity.this, InputDetectService.class), inputConnection, Context.BIND_AUTO_CREATE);
            }
            if (analyticsConnection != null) {
                bindService(new Intent(LaunchSpaceAcrivity.this, AnalyticsService.class), analyticsConnection, Context.BIND_AUTO_CREATE);
            }
            if (mDumpServiceConnection != null) {
                bindService(new Intent(LaunchSpaceAcrivity.this, LogDumpService.class), mDumpServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    };

    /**
     * Tests the history-launch bit of the current intent; since onNewIntent calls setIntent, later
     * calls see the newest intent rather than the launching one.
     */
    protected boolean wasLaunchedFromRecent() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            return true;
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onNewIntent(intent);
        }
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent and wasLaunchedFromRecent reflect this delivery
        // from now on.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Activity onDestroy");
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onDestroy();
        }
        if (inputConnection != null) {
            try {
                // The listener is removed only while the binder is alive; a RemoteException is
                // logged and the unbind below still runs.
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
            // The analytics proxy is released before unbinding, so later AnalyticsProxy users do
            // not hold a binder for an unbound service.
            AnalyticsProxy.release();
            unbindService(analyticsConnection);
        }
        if (mDumpServiceConnection != null) {
            unbindService(mDumpServiceConnection);
        }
        super.onDestroy();

        // The player is destroyed after super.onDestroy; this also runs when onCreate returned
        // early, hence the null check.
        if (mUnityPlayer != null) {
            mUnityPlayer.destroy();
        }

        if(mVolumeChangeObserver!=null){
            mVolumeChangeObserver.unregisterReceiver();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "Activity start pause");
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onPause();
        }
        super.onPause();
        // Sent in every mode, including multi-resume, so the Unity side always learns the activity
        // went to the background.
        UnityPlayer.UnitySendMessage("NRNativeMediator", "SetMultiResumeBackground", "true");
        Log.i(TAG, "Activity start paused");

        // Example: with multiResumeMode false on API 29 the player pauses here and paused becomes
        // true; on API 28 fakePause is true and onStop does the pausing; in multi-resume mode
        // nobody pauses it.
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

    /**
     * Cleared by the first non-multi-resume onResume, after which every such resume sleeps on the
     * calling thread before resuming the player.
     */
    private boolean mFirstResume = true;
    @Override
    protected void onResume() {
        Log.i(TAG, "Activity wait for resume: " + wasLaunchedFromRecent());
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onResume();
        }

        Log.i(TAG, "Activity start resume");
        super.onResume();
        // Mirrors the "true" sent in onPause, again in every mode.
        UnityPlayer.UnitySendMessage("NRNativeMediator", "SetMultiResumeBackground", "false");

        if (!mMultiResumeMode) {
            // Every resume after the first one waits a second before resuming Unity
            if(!mFirstResume){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mFirstResume = false;
            //判断之前是否为 pause 状态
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
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onStart();
        }
        super.onStart();
        // Resumes the player whenever multi-resume is off, without checking or changing paused.
        if (!mMultiResumeMode) {
            if (mUnityPlayer != null) {
                mUnityPlayer.resume();
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onRestart();
        }
    }
    @Override
    protected void onStop() {
        if(null != unityAndroidLifecycle){
            unityAndroidLifecycle.onStop();
        }

        // With fakePause the pause and the paused flag are set here so the next onResume resumes
        // the player; the second pause call after it runs whenever multi-resume is off.
        if (!mMultiResumeMode) {
            if (fakePause) {
                if (this.mUnityPlayer != null) {
                    Log.i(TAG, "onStop: Unity start pause");
                    this.mUnityPlayer.pause();
                    Log.i(TAG, "onStop: Unity paused");
                }

                paused = true;
            }

            Log.i(TAG, "onStop: Unity start stop");
            if(null != mUnityPlayer){
                this.mUnityPlayer.pause();
            }
            Log.i(TAG, "onStop: Unity stopped");
        }

        Log.i(TAG, "Activity start stop");
        super.onStop();
        Log.i(TAG, "Activity stopped");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-critical level reaches the player; every other level goes to super
        // alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In multi-resume mode focus changes are not forwarded, matching the other handlers that
        // leave the player untouched.
        if (mMultiResumeMode) {
            return;
        }
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    public void setVolumeChangeListener(VolumeChangeListener audioKeyListener) {
        this.mVolumeChangeListener = audioKeyListener;
    }


    public void setInputStateListener(InputStateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while the input service is not connected; a RemoteException goes to the caller,
     * and any value the call returns is discarded.
     */
    public void getInputState() throws RemoteException {
        if (this.inputProxy != null) {
            this.inputProxy.getInputState();
        }
    }

    //返回键盘状态
    public boolean isInputActive() {
        // Returns false when the service is not connected or the remote call fails, so callers
        // cannot tell those cases from an inactive keyboard.
        try {
            if (this.inputProxy != null) {
                return this.inputProxy.isInputActive();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setUnityAndroidLifecycle(IUnityAndroidLifecycle unityAndroidLifecycle) {
        this.unityAndroidLifecycle = unityAndroidLifecycle;
    }

    /**
     * Callbacks arrive from the input service through this stub, and each is posted to the UI
     * thread before reaching the listener set by setInputStateListener.
     */
    private IInputStateChangedListener inputStateChangedListener = new IInputStateChangedListener.Stub() {
        @Override
        public void onInputKeyboardShow() throws RemoteException {
            Log.i(TAG, "onInputKeyboardShow");
            if (listener != null) {
                LaunchSpaceAcrivity.this.runOnUiThread(() -> listener.onInputKeyboardShow());
            }
        }

        @Override
        public void onInputKeyboardHide() throws RemoteException {
            Log.i(TAG, "onInputKeyboardHide");
            if (listener != null) {
                LaunchSpaceAcrivity.this.runOnUiThread(() -> listener.onInputKeyboardHide());
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multiple-action key events go straight to the player; all others take the normal path,
        // which can end in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Every touch-down first hides the soft keyboard for this window, then the event is
        // dispatched as usual.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer == null ? super.onKeyUp(keyCode, event) : mUnityPlayer.injectEvent(event); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back starts the home screen in a new task, but the same event is still passed to the
        // player or to super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Log.i(TAG, "user click back , changed to  go home.");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return mUnityPlayer == null ? super.onKeyDown(keyCode, event) : mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer == null ? super.onTouchEvent(event) : mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer == null ? super.onGenericMotionEvent(event) : mUnityPlayer.injectEvent(event); }

    /**
     * True when a running process has the same name as this package, which is the default process
     * name for it; getRunningAppProcesses must return a list for the loop to run.
     */
    private boolean isNebulaProcessAlive() {
        Log.i(TAG, "LaunchSpaceAcrivity isNebulaProcessAlive");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        String MyPkgName = getPackageName();

        for(ActivityManager.RunningAppProcessInfo appProcess : list) {
            Log.i(TAG, "RunningAppProcessInfo : " + appProcess.processName);
            if(MyPkgName.equals(appProcess.processName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Starts this package's launch intent and finishes this activity; the launch intent must be
     * non-null for startActivity to succeed.
     */
    private void backToMainActivity(){
        Log.i(TAG, "LaunchSpaceAcrivity backToMainActivity");
        PackageManager pm = getPackageManager();
        Intent intent = new Intent();
        intent = pm.getLaunchIntentForPackage(getPackageName());
        startActivity(intent);
        finish();
    }

    /**
     * Returns null when no package is found or the cursor is null; otherwise the value of the
     * first row named "Language", or null when no such row exists. An exception returns whatever
     * was found before it.
     */
    private String queryLanguage(Context context){

        String app = isAppExist(context);
        Log.e("LaunchSpaceAcrivity", "queryLanguage: appExist = " + app);
        if(TextUtils.isEmpty(app)){
            return null;
        }
        Uri uri = Uri.parse(String.format("content://%s/settings", app));
        String language = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor =  resolver.query(uri, null, null, null, null);
            if(cursor == null){
                return null;
            }
            // The name column is looked up by name, but the value is read from a fixed index, so
            // the provider's column order must keep value third.
            while(cursor.moveToNext()){
                int n =  cursor.getColumnIndex("name");
                String name =  cursor.getString(n);
                //第三个字段为value
                String value = cursor.getString(2);
                if("Language".equals(name)){
                    language = value;
                    break;
                }
            }
            cursor.close();
            return language;

        } catch (Exception e) {
            Log.d("DbHelpUtil","getT: e="+e.getMessage());
            return language;
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the provider is queried on every creation, including ones that
        // onCreate finishes at once.
        String language = queryLanguage(newBase);
        if(TextUtils.isEmpty(language)){
            super.attachBaseContext(newBase);
        }else{
            Log.e("LaunchSpaceAcrivity", "attachBaseContext:" + "language= " + language);
            // The locale is applied to the configuration, the JVM default Locale and the default
            // LocaleList, so the whole process uses it, not only this activity. Example: "fr"
            // gives new Locale("fr") for both.
            Configuration config = newBase.getResources().getConfiguration();
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            super.attachBaseContext(newBase.createConfigurationContext(config));
            
        }

    }
    /**
     * Returns its own package if it is MAINLAND or UNIVERSAL; otherwise MAINLAND if installed,
     * else UNIVERSAL if installed, else null. A missing package throws NameNotFoundException,
     * which is what moves the search to the next name.
     */
    private String isAppExist(Context context){
        String packageName = context.getPackageName();
        if(MAINLAND.equals(packageName)||UNIVERSAL.equals(packageName)){
            return packageName;
        }
        try {
            if (context.getPackageManager().getApplicationInfo(MAINLAND, 0) != null) {
                Log.d(TAG, "isAppExist: find package name:" + MAINLAND);
                return MAINLAND;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isAppExist: " + e.toString());
            try{
                if (context.getPackageManager().getApplicationInfo(UNIVERSAL, 0) != null) {
                    Log.d(TAG, "isAppExist: find package name:" + UNIVERSAL);
                    return UNIVERSAL;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.d(TAG, "isAppExist: " + e.toString());
            }
            return null;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

         Log.i(TAG, "LaunchSpaceAcrivity onCreate is FromRecent= " + wasLaunchedFromRecent());

        if( null != savedInstanceState){
            // Clears the saved fragment state before super.onCreate so no fragments are restored
            // from a previous instance.
            savedInstanceState.putParcelable("android:fragments", null);
        }

        requestWindowFeature(1); // Make sure requestFeature() is called before onCreate.
        // Must be set before the lifecycle handlers run; the values tested are the platform's
        // version constants, so on API 28 it is true and on 29 it is false.
        fakePause = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;

        super.onCreate(savedInstanceState);
        
        // A launch from recents goes to this package's launch activity instead, before any service
        // is bound.
        if(wasLaunchedFromRecent()){
            PackageManager pm = getPackageManager();
            startActivity(pm.getLaunchIntentForPackage(getPackageName()));
            Log.w(TAG, "onCreate: finish to MainActivity");
            finish();
            return;
        }
        
        // When no matching process is found the activity finishes and then kills its own process,
        // so nothing after this runs.
        if(!isNebulaProcessAlive()){
            Log.i(TAG, "LaunchSpaceAcrivity Nebula Process is Not Alive, finish this Activity");
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // Installs the analytics proxy and links the shared death recipient; disconnection
        // releases the proxy.
        analyticsConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AnalyticsProxy.setProxy(IAnalyticsService.Stub.asInterface(service));
                try {
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AnalyticsProxy.release();
            }
        };

        bindService(new Intent(this, AnalyticsService.class), analyticsConnection, Context.BIND_AUTO_CREATE);

        // Registers the listener, then asks for the current state, then links to death; a
        // RemoteException from either of the first two calls skips the link.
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
                    // Called after the service is lost, so this remote call can fail; the
                    // exception is caught and the proxy cleared, making isInputActive return
                    // false.
                    inputProxy.removeInputStateChangedListener(inputStateChangedListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                inputProxy = null;
            }
        };
        bindService(new Intent(this, InputDetectService.class), inputConnection, Context.BIND_AUTO_CREATE);

        // Same pattern as the analytics connection, but for LogDumpServiceProxyHelper, with the
        // link error logged instead of printed.
        mDumpServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: name = "+ name);
                Log.d(TAG, "onServiceConnected process myPid="+ android.os.Process.myPid());
                LogDumpServiceProxyHelper.setProxy(IDumpInterface.Stub.asInterface(service));
                try {
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    Log.d(TAG, "service linkToDeath error="+ e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogDumpServiceProxyHelper.release();
            }
        };

        bindService(new Intent(this, LogDumpService.class), mDumpServiceConnection, Context.BIND_AUTO_CREATE);

        // These two extras are read and their values discarded.
        getIntent().getStringExtra("SN");
        getIntent().getStringExtra("ID");
        String trigger = getIntent().getStringExtra("trigger");
        this.mMultiResumeMode = getIntent().getBooleanExtra("multiResumeMode", true);
        // A missing or empty trigger goes to the launch activity after the services were bound;
        // the volume observer and player stay null, which is why later handlers check for null.
        if (TextUtils.isEmpty(trigger)) {
            backToMainActivity();
            return;
        }

         mVolumeChangeObserver = new VolumeChangeObserver(this);
         // Every volume change calls onVolumeDown on the current listener, whatever the reported
         // volume.
         mVolumeChangeObserver.setVolumeChangeListener((volume)->{
             Log.d(TAG, "volume="+volume);
             if(mVolumeChangeListener != null)
                 mVolumeChangeListener.onVolumeDown();
         });

        // The "unity" extra passes through the override hook and is written back into the intent
        // before the player is constructed.
        String nativeCommandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", nativeCommandLine);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mUnityPlayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        /** Custom loading screen */
        showLoadingScreen();

        // The hook's onCreate runs only if setUnityAndroidLifecycle was called before this point,
        // for example by a subclass.
        if (null != unityAndroidLifecycle){
            unityAndroidLifecycle.onCreate();
        }
    }

    /**
     * Returns the argument unchanged; subclasses may rewrite the command line here.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)  {
        return cmdLine;
    }

    /**
     * Adds the black view only if it is not already a direct child, so repeated calls never stack
     * copies; it is a 72 dp square centred in the player.
     */
    private void showLoadingScreen()
    {
        if(mLoadingScreen == null) {
            mLoadingScreen = new ImageView(this);
            mLoadingScreen.setBackgroundColor(Color.BLACK);
        }

        int childCount = mUnityPlayer.getChildCount();
        boolean isLoadingScreenExist = false;
        for(int i = 0; i < childCount; ++i) {
            View child = mUnityPlayer.getChildAt(i);
            if(child.equals(mLoadingScreen)) {
                isLoadingScreenExist = true;
                break;
            }
        }

        if(!isLoadingScreenExist) // if not exist yet
        {
            final int ViewWidth = dip2px(72);
            final int ViewHeight = dip2px(72);
            mUnityPlayer.addView(mLoadingScreen,
                    new FrameLayout.LayoutParams(ViewWidth, ViewHeight, Gravity.CENTER));
        }
    }

    /**
     * Callable from any thread, since removal is posted to the UI thread; the view is kept for
     * reuse.
     */
    public  void dismissLoadingScreen()
    {
        if(mLoadingScreen == null) {
            Log.i("TAG", "dismissLoadingScreen: no loading screen.");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.removeView(mLoadingScreen);
            }
        });
    }

    /**
     * Rounds by adding 0.5 before truncation. Example: 72 dp at density 1.33 gives 95.76 + 0.5 =
     * 96.26, which becomes 96 px.
     */
    private int dip2px(float dp) {
        final float DENSITY = getResources().getDisplayMetrics().density;
        return (int) (dp * DENSITY + 0.5f);
    }
}
