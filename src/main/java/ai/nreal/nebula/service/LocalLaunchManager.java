/*
 * Finds an installed package that declares the launch service, binds to it, and mirrors the apps
 * and virtual displays the service reports in a map of AppProxy objects keyed by package name.
 * Launch requests go out through the bound ILaunchManager and add a DisplayProxy placeholder right
 * away, while the launch listener's callbacks from the service fill in display ids, sizes,
 * rotations and image buffers. Those callbacks then notify the LaunchCallback and every callback
 * registered in DisplayService. Touches, scrolls and the back key are built with InputHelper and
 * injected into a display by id through the service. Requests do nothing or return false until
 * onServiceConnected has set launchManager.
 */
package ai.nreal.nebula.service;

import ai.nreal.chromiumdisplay.InputHelper;
import ai.nreal.nebula.display.DisplayProxy;
import ai.nreal.nebula.display.DisplayService;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the Class hold bindings to
 * {@link ai.nreal.nebula.service.LaunchService LaunchService}
 * APIs include: {@link #setCallback(LaunchCallback)
 * setCallback},
 * {@link #requestLaunchApp(String, int, int) requestLaunchApp},
 * {@link #requestCloseApp(String) requestCloseApp}, {@link #isRunning(String)
 * isRunning}, {@link #forceResume(String) forceResume} and
 * {@link #touch(int, int, int, int) touch}.
 */
public class LocalLaunchManager implements ServiceConnection {
    private static final String TAG = LocalLaunchManager.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Fully qualified class name matched against each scanned package's declared services, and
     * used as the class name of the explicit bind intent.
     */
    private static final String NEBULA_SERVICE_NAME = "ai.nreal.nebula.service.LaunchService";
    /**
     * Packages whose names start with this prefix are scanned along with the app's own package.
     */
    private static final String NEBULA_SERVICE_PREFIX = "ai.nreal.nebula";

    /**
     * Created only after a service package was found, so the input methods return early when no
     * service is installed.
     */
    private InputHelper inputHelper;
    private Activity activity;
    private LaunchCallback launchCallback;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or stopService; most requests
     * check it for null before calling the service.
     */
    private ILaunchManager launchManager;
    /**
     * Reflects the package scan in tryBindService, not whether the binding is live.
     */
    private boolean isServiceInstalled = false;

    // Written by the launch service's callbacks on binder threads while the UI thread reads it.
    private ConcurrentHashMap<String, AppProxy> appMap = new ConcurrentHashMap<>();

    /**
     * Get current instance
     */
    public static LocalLaunchManager getInstance() {
        // Null until a LocalLaunchManager has been constructed.
        return instance;
    }

    private static LocalLaunchManager instance;

    /**
     * LocalLaunchManager construct with an Activity and tries to bind the launch service
     */
    public LocalLaunchManager(Activity activity) {
        // Each construction overwrites the shared instance, so getInstance returns the manager
        // that was built last.
        instance = this;
        this.activity = activity;
        // Binding is asynchronous, so launchManager is still null when the constructor returns.
        tryBindService();
    }

    /**
     * Scans installed packages for one that declares the launch service, then binds to it by
     * explicit component with BIND_AUTO_CREATE.
     */
    private void tryBindService() {
        // GET_SERVICES is needed so that info.services is filled in; without it the inner loop
        // never finds a match.
        List<PackageInfo> packageInfoList = activity.getPackageManager().
                getInstalledPackages(PackageManager.GET_SERVICES);
        String servicePackage = null;

        for (PackageInfo info : packageInfoList) {
            String packageName = info.packageName;
            if (packageName.equals(activity.getPackageName()) || packageName.startsWith(NEBULA_SERVICE_PREFIX)) {
                ServiceInfo[] services = info.services;
                // Packages that declare no services have a null services array.
                if (services == null) {
                    continue;
                }
                for (ServiceInfo sinfo : services) {
                    if (sinfo.name.equals(NEBULA_SERVICE_NAME)) {
                        servicePackage = packageName;
                        // The break leaves only the inner loop, so the scan goes on and a later
                        // matching package in list order replaces an earlier one.
                        break;
                    }
                }
            }
        }
        if (servicePackage == null) {
            isServiceInstalled = false;
            return;
        }
        isServiceInstalled = true;

        // A service package whose name contains "xperia" is refused unless the app's own package
        // name contains it too; the flag is reset so isServiceInstalled reports false and no bind
        // is attempted.
        if (servicePackage.contains("xperia") && !activity.getPackageName().contains("xperia")) {
            isServiceInstalled = false;
            return;
        }

        if (isServiceInstalled) {
            if (DEBUG) {
                Log.i(TAG, "Service installed: " + servicePackage);
            }
            ComponentName componentName = new ComponentName(servicePackage, NEBULA_SERVICE_NAME);
            Intent intent = new Intent();
            // Explicit package and class, so the intent goes straight to the service found by the
            // scan.
            intent.setClassName(componentName.getPackageName(), componentName.getClassName());
            if (DEBUG) {
                Log.i(TAG, "Try to bind service:" + intent);
            }
            try {
                // A SecurityException from binding is logged, and the input helper below is still
                // created.
                activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            inputHelper = new InputHelper();
        }
    }

    /**
     * @return Whether service is installed
     */
    public boolean isServiceInstalled() {
        return isServiceInstalled;
    }

    /**
     * Set an application launch call back to implement
     *
     * @param launchCallback
     */
    public void setCallback(LaunchCallback launchCallback) {
        if (DEBUG)
            Log.i(TAG, "setCallback: " + launchCallback);
        this.launchCallback = launchCallback;
    }

    /**
     * Request launch an app by its package name
     *
     * @param packageName
     * @param width
     * @param height
     * @return Whether succeed
     */
    public boolean requestLaunchApp(String packageName, int width, int height) {
        // Resolves the launcher component and goes through the private overload with no matrix or
        // surface; an app with no launcher intent yields a null component there.
        ComponentName componentName = getAppMainComponent(packageName);
        requestLaunchActivity(componentName, width, height, null, null);
        return true;
    }

    /**
     * Request launch an app by its package name
     *
     * @param packageName
     * @param width
     * @param height
     * @param surface     output surface
     * @return Whether succeed
     */
    public boolean requestLaunchAppV2(String packageName, int width, int height, Surface surface) {
        // Unlike requestLaunchApp, a disconnected service here is also reported to the callback as
        // a launch failure.
        if (launchManager != null) {
            if (DEBUG)
                Log.i(TAG, "requestLaunchApp : " + packageName);
            ComponentName componentName = getAppMainComponent(packageName);
            return requestLaunchActivity(componentName, width, height, null, surface);
        } else {
            if (DEBUG)
                Log.i(TAG, "requestLaunchApp: not connect service.");
            if (launchCallback != null)
                launchCallback.onAppLaunchFailed(packageName);
        }
        return false;
    }

    /**
     * Uses getLaunchIntentForPackage, so the result is the package's launcher activity, or null
     * when the package has no launcher intent.
     */
    private ComponentName getAppMainComponent(String packageName) {
        PackageManager pm = this.activity.getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null)
                return null;
            return intent.getComponent();
        }
        return null;
    }

    /**
     * Request launch an Activity
     *
     * @param componentName
     * @param width
     * @param height
     * @param matrix        transform matrix passed to the display
     * @return Whether succeed
     */
    public boolean requestLaunchActivity(ComponentName componentName, int width, int height, float[] matrix) {
        return this.requestLaunchActivity(componentName, width, height, matrix, null);
    }

    /**
     * Request launch an Activity
     *
     * @param packageName
     * @param width
     * @param height
     * @param surface
     * @return Whether succeed
     */
    public boolean requestLaunchActivity(String packageName, int width, int height, Surface surface) {
        ComponentName componentName = getAppMainComponent(packageName);
        return this.requestLaunchActivity(componentName, width, height, null, surface);
    }

    /**
     * Request launch an Activity by an intent
     *
     * @param intent
     * @param width
     * @param height
     * @param surface
     * @return Whether succeed
     */
    public boolean requestLaunchIntent(Intent intent, int width, int height, Surface surface) {
        // When the service is disconnected, this returns false without notifying the callback.
        if (launchManager == null) {
            return false;
        }
        // The proxy is keyed by intent.getPackage(), and ConcurrentHashMap rejects null keys, so
        // the intent must carry a package.
        String packageName = intent.getPackage();
        ComponentName componentName = intent.getComponent();

        AppProxy appProxy = getOrCreateAppProxy(packageName);

        try {
            // requestIntent forwards the whole intent and the optional output surface to the
            // service.
            launchManager.requestIntent(intent, width, height, surface);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        // A placeholder display is added only once per component; its display id and size arrive
        // later through onActivityLaunched.
        if (appProxy.getDisplay(componentName) == null) {
            appProxy.addDisplay(new DisplayProxy(componentName, width, height, null));
        }
        return true;
    }

    /**
     * Request launch an Activity
     *
     * @param componentName
     * @param width
     * @param height
     * @param matrix        transform matrix passed to the display
     * @return Whether succeed
     */
    private boolean requestLaunchActivity(ComponentName componentName, int width, int height, float[] matrix,
            Surface surface) {
        // A null component comes from getAppMainComponent when the package has no launcher intent.
        if (launchManager == null || componentName == null) {
            return false;
        }
        String packageName = componentName.getPackageName();

        AppProxy appProxy = getOrCreateAppProxy(packageName);

        try {
            // The surface is null on the matrix path, and the matrix is stored only on the local
            // DisplayProxy.
            launchManager.request(componentName, width, height, surface);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        if (appProxy.getDisplay(componentName) == null) {
            // Keyed by component, so relaunching an activity that already has a proxy keeps the
            // existing one.
            appProxy.addDisplay(new DisplayProxy(componentName, width, height, matrix));
        }
        return true;
    }

    /**
     * Request the play store page of an app
     *
     * @param displayName
     * @param packageName
     * @param width
     * @param height
     * @return Whether succeed
     */
    public boolean requestPlaystore(String displayName, String packageName, int width, int height) {
        if (launchManager != null) {
            if (DEBUG)
                Log.i(TAG, "requestPlaystore : " + displayName);
            // The proxy and the component are keyed by displayName, not by the packageName of the
            // app whose store page is shown.
            AppProxy appProxy = getOrCreateAppProxy(displayName);
            // The store page URL takes the target app's packageName as its id query parameter.
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The component carries displayName with an empty class name and serves as the key for
            // the placeholder display below.
            ComponentName component = new ComponentName(displayName, "");
            intent.setComponent(component);

            try {
                // Unlike the other launch paths, this call passes no surface.
                launchManager.requestLaunch(intent, width, height);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            if (appProxy.getDisplay(component) == null) {
                appProxy.addDisplay(new DisplayProxy(component, width, height, null));
            }
            return true;
        } else {
            if (DEBUG)
                Log.i(TAG, "requestPlaystore: not connect service.");
            if (launchCallback != null)
                launchCallback.onAppLaunchFailed(displayName);
        }
        return false;
    }

    /**
     * Returns the package's existing proxy, or registers a new empty one so later displays and
     * callbacks attach to it.
     */
    private AppProxy getOrCreateAppProxy(String packageName) {
        // Use map to hold all appProxy
        AppProxy appProxy = appMap.get(packageName);
        if (appProxy == null) {
            appProxy = new AppProxy(packageName);
            appMap.put(packageName, appProxy);
        }
        return appProxy;
    }

    /**
     * Request close an app by its package name
     *
     * @param packageName
     * @return Whether succeed
     */
    public boolean requestCloseApp(String packageName) {
        // A package with no proxy counts as already closed, so this returns true.
        AppProxy appProxy = getApp(packageName);
        if (appProxy == null) {
            if (DEBUG)
                Log.i(TAG, "requestCloseApp: app not opened:" + packageName);
            return true;
        }
        // Closes each display's component in turn and stops at the first false, which
        // requestCloseActivity returns only when the service is disconnected.
        DisplayProxy[] displays = appProxy.getDisplays();
        for (DisplayProxy display : displays) {
            if (!requestCloseActivity(display.getComponent())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request close an Activity
     *
     * @param componentName
     * @return Whether the service is connected
     */
    public boolean requestCloseActivity(ComponentName componentName) {
        // The result reflects only whether launchManager was set; a RemoteException is logged and
        // true is still returned.
        if (DEBUG)
            Log.i(TAG, "requestCloseActivity: " + launchManager);
        if (launchManager != null) {
            try {
                if (DEBUG) {
                    Log.i(TAG, "requestCloseActivity: " + componentName);
                }
                // Local proxies are not removed here; they go away when the service reports
                // onActivityClosed.
                launchManager.requestCloseActivity(componentName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private Intent getLaunchIntent(String packageName) {
        return activity.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Update all app proxies
     */
    public void update() {
        // Delegates to each proxy's updateAll.
        for (AppProxy appProxy : appMap.values()) {
            appProxy.updateAll();
        }
    }

    /**
     * Sends a back key press to the given display through pressKey.
     */
    public void pressBackButton(int displayId) {
        if (DEBUG)
            Log.i(TAG, "pressBackButton: " + displayId);
        pressKey(displayId, KeyEvent.KEYCODE_BACK);
    }

    /**
     * The service is told first, then the local proxy is switched off, even when the service is
     * disconnected or the remote call throws.
     */
    public void turnOff(String packageName) {
        try {
            if (launchManager != null)
                launchManager.turnOff(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        AppProxy appProxy = getApp(packageName);
        if (appProxy != null) {
            appProxy.turnOff();
        } else {
            if (DEBUG)
                Log.i(TAG, "turnOff: not found " + packageName);
        }
    }

    /**
     * Mirrors turnOff: the service is asked first, then the local proxy's state is changed
     * regardless of that call's outcome.
     */
    public void turnOn(String packageName) {
        try {
            if (launchManager != null)
                launchManager.turnOn(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        AppProxy appProxy = getApp(packageName);
        if (appProxy != null) {
            appProxy.turnOn();
        } else {
            if (DEBUG)
                Log.i(TAG, "turnOn: not found " + packageName);
        }

    }

    /**
     * Negative ids return null at once; otherwise the first app whose proxy holds the id wins.
     */
    public DisplayProxy getDisplay(int displayId) {
        if (displayId < 0)
            return null;
        for (AppProxy appProxy : appMap.values()) {
            DisplayProxy display = appProxy.getDisplay(displayId);
            if (display != null) {
                return display;
            }
        }
        return null;
    }

    /**
     * Sends a key down and up pair to one display, after a touch that lands outside its content.
     */
    private void pressKey(int displayId, int keyCode) {
        if (DEBUG)
            Log.i(TAG, "pressKey: " + displayId + " " + keyCode);
        if (inputHelper == null) {
            if (DEBUG)
                Log.i(TAG, "pressKey: inputhelper is null");
            return;
        }
        DisplayProxy display = getDisplay(displayId);
        if (display == null) {
            if (DEBUG)
                Log.i(TAG, "pressKey: not found display: " + displayId);
            return;
        }

        // Touch outside the display bounds before sending the key
        int width = display.getWidth();
        int height = display.getHeight();
        // For a 1280x720 display the tap lands at (1380, 820), past both edges.
        int x = width + 100;
        int y = height + 100;
        touch(displayId, x, y, MotionEvent.ACTION_DOWN);
        touch(displayId, x, y, MotionEvent.ACTION_UP);

        // Both key events use the same time for down time and event time.
        long now = SystemClock.uptimeMillis();

        // Repeat count 0 and meta state 0, the virtual keyboard device id, scan code 0, flags 0
        // and the keyboard source.
        injectEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD), displayId);

        injectEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD), displayId);
    }

    /**
     * @param displayId
     * @param x         touch at local x pos
     * @param y         touch at local y pos
     * @param action    touch action
     */
    public void touch(int displayId, int x, int y, int action) {
        // Coordinates are local to the display; without an input helper the touch is dropped
        // silently.
        if (inputHelper != null) {
            MotionEvent touch = inputHelper.genTouchEvent(x, y, action);
            injectEvent(touch, displayId);
        }
    }

    /**
     * @param displayId
     * @param distanceX
     * @param distanceY
     */
    public void scroll(int displayId, float distanceX, float distanceY) {
        if (inputHelper == null) {
            if (DEBUG) {
                Log.i(TAG, "scroll: input helper is null.");
            }
            return;
        }
        DisplayProxy display = getDisplay(displayId);
        if (display == null) {
            if (DEBUG) {
                Log.i(TAG, "scroll: not found display: " + displayId);
            }
            return;
        }
        // Scroll from the display center, swapping axes for odd rotations
        int sourceX, sourceY;
        // Rotations 0 and 2 keep the axes; for a 1920x1080 display at rotation 1 the scroll starts
        // at (540, 960).
        if (display.getRotation() % 2 == 0) {
            sourceX = display.getWidth() / 2;
            sourceY = display.getHeight() / 2;
        } else {
            sourceX = display.getHeight() / 2;
            sourceY = display.getWidth() / 2;
        }
        MotionEvent scroll = inputHelper.genScrollEvent(sourceX, sourceY, distanceX, distanceY);
        injectEvent(scroll, displayId);
    }

    /**
     * Wake up an app
     *
     * @param displayName
     */
    public void forceResume(String displayName) {
        // Runs locally through this activity rather than through the service, and treats
        // displayName as a package name.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(displayName);
        if (intent == null)
            return;
        // REORDER_TO_FRONT brings an existing instance of the activity to the front instead of
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityIfNeeded(intent, 1000); // force resume
    }

    /**
     * Returns the service's result, or false when it is disconnected or the remote call throws.
     */
    private boolean injectEvent(InputEvent event, int displayId) {
        if (launchManager != null) {
            try {
                return launchManager.injectEvent(event, displayId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public AppProxy getApp(String packageName) {
        return appMap.get(packageName);
    }

    /**
     * Returns the first app whose proxy owns the display id, or null; the listener uses this to
     * route per-display events.
     */
    public AppProxy findApp(int displayId) {
        for (AppProxy appProxy : appMap.values()) {
            DisplayProxy display = appProxy.getDisplay(displayId);
            if (display != null) {
                return appProxy;
            }
        }
        return null;
    }

    /**
     * Like getDisplay but without the negative-id shortcut, and it also checks that the returned
     * display's id matches.
     */
    public DisplayProxy findDisplay(int displayId) {
        for (AppProxy appProxy : appMap.values()) {
            DisplayProxy display = appProxy.getDisplay(displayId);
            if (display != null && display.getDisplayId() == displayId) {
                return display;
            }
        }
        return null;
    }

    /**
     * An app counts as running only if it is tracked in the map and its proxy reports isAppOn.
     */
    public boolean isRunning(String packageName) {
        AppProxy app = getApp(packageName);
        if (app == null) {
            if (DEBUG)
                Log.i(TAG, "isRunning: not find app:" + packageName);
            return false;
        }
        if (app.isAppOn()) {
            return true;
        }
        if (DEBUG)
            Log.i(TAG, "isRunning: app not on:" + packageName);
        return false;
    }

    /**
     * Unbind local service
     *
     */
    public void stopService() {
        // isServiceInstalled and appMap are left as they are, and nothing rebinds, so later
        // requests fail until a new manager is constructed.
        if (this.launchManager != null) {
            // Unbinding only happens while connected. launchManager is cleared afterwards,
            // because onServiceDisconnected is not called for an explicit unbind.
            this.activity.unbindService(this);
            this.launchManager = null;
        }
    }

    /**
     * Keeps the launch service interface and registers the launch listener
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected " + name.getClassName());

        try {
            if (service != null) {
                // asInterface wraps the binder in the generated interface, which becomes the
                // target of every request.
                launchManager = ILaunchManager.Stub.asInterface(service);
                try {
                    Log.i(TAG, "service callback registered." + launchListener);
                    // Registering the listener is what feeds appMap with display ids, sizes and
                    // buffers; without it placeholders never get real ids.
                    launchManager.registerLaunchListener(launchListener);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    /**
     * Drops the launch service interface
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected");
        // appMap is not cleared, so proxies from the lost session remain until close events
        // arrive.
        launchManager = null;
    }

    @Override
    public void onBindingDied(ComponentName name) {
    }

    @Override
    public void onNullBinding(ComponentName name) {
    }

    /**
     * Receives the service's events on binder threads, updates appMap and forwards each event to
     * the LaunchCallback and DisplayService listeners.
     */
    private ILaunchListener launchListener = new ILaunchListener.Stub() {

        @Override
        public void onActivityLaunched(int displayId, ComponentName componentName, int width, int height,
                boolean visible) throws RemoteException {
            String packageName = componentName.getPackageName();
            if (DEBUG)
                Log.i(TAG, "onActivityLaunched: " + componentName + " " + displayId + " " + visible);

            AppProxy appProxy;
            // A package seen for the first time is registered and reported as launched before its
            // display is attached.
            if (appMap.containsKey(packageName)) {
                appProxy = getApp(packageName);
            } else {
                appProxy = new AppProxy(packageName);
                appMap.put(packageName, appProxy);
                if (launchCallback != null) {
                    if (DEBUG)
                        Log.i(TAG, "onAppLaunched call: " + packageName);
                    launchCallback.onAppLaunched(packageName);
                }
            }
            // Displays are matched by component, so a relaunched activity reuses its proxy and
            // takes the new display id and size.
            DisplayProxy displayProxy = appProxy.getDisplay(componentName);
            if (displayProxy == null) {
                displayProxy = new DisplayProxy(componentName, displayId, width, height);
                appProxy.addDisplay(displayProxy);
            } else {
                displayProxy.updateInfo(displayId, width, height);
            }
            if (launchCallback != null) {
                if (DEBUG)
                    Log.i(TAG, "onDisplayAdded call: " + displayProxy);
                launchCallback.onDisplayAdded(displayId);
            }

            // call activity launch callbacks
            int n = DisplayService.displayCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    DisplayService.displayCallbackList.getBroadcastItem(i).onActivityLaunched(componentName, displayId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            DisplayService.displayCallbackList.finishBroadcast();
        }

        @Override
        public void onActivityLaunchFailed(ComponentName componentName) throws RemoteException {
            // Only logged; onAppLaunchFailed on the callback is not invoked here.
            String packageName = componentName.getPackageName();
            if (DEBUG)
                Log.i(TAG, "onActivityLaunchFailed: " + packageName);
        }

        @Override
        public void onActivityClosed(int displayId) throws RemoteException {
            if (DEBUG)
                Log.i(TAG, "onActivityClosed: " + displayId);
            // The owner is found by display id, since the close event carries no component.
            AppProxy appProxy = findApp(displayId);
            if (appProxy == null) {
                // app not existed or already deleted.
                return;
            }
            // The removed display supplies the id and component reported to the listeners below.
            DisplayProxy display = appProxy.removeDisplay(displayId);
            if (launchCallback != null) {
                launchCallback.onDisplayRemoved(display.getDisplayId());
            }

            // call activity close callbacks
            int n = DisplayService.displayCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    DisplayService.displayCallbackList.getBroadcastItem(i).onActivityClosed(display.getComponent());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            DisplayService.displayCallbackList.finishBroadcast();

            // The app leaves the map and is reported closed only when its last display is removed,
            // so an app with two displays closes after the second.
            int count = appProxy.getDisplayCount();
            if (count < 1) {
                String app = appProxy.getName();
                appMap.remove(app);
                if (launchCallback != null) {
                    if (DEBUG)
                        Log.i(TAG, "onAppClosed: " + app);
                    launchCallback.onAppClosed(app);
                }
            }
        }

        @Override
        public void onSizeChanged(int displayId, int width, int height, int rotation) throws RemoteException {
            if (DEBUG) {
                Log.i(TAG, "onSizeChanged: " + width + "x" + height + "@" + rotation);
            }
            AppProxy appProxy = findApp(displayId);
            if (appProxy != null) {
                // Stores the new size together with the rotation, which scroll reads to choose its
                // axes.
                appProxy.getDisplay(displayId).updateInfo(displayId, width, height, rotation);
                if (launchCallback != null) {
                    launchCallback.onDisplaySizeChanged(displayId);
                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "onSizeChanged: display:" + displayId + " not found. ");
                    for (AppProxy app : appMap.values()) {
                        Log.i(TAG, "onSizeChanged: " + app.getName());
                        DisplayProxy[] displays = app.getDisplays();
                        for (DisplayProxy proxy : displays) {
                            Log.i(TAG, "onSizeChanged: " + proxy.getComponent() + "," + proxy.getDisplayId());
                        }
                    }
                }
            }
        }

        @Override
        public void onImageUpdate(int displayId, HardwareBuffer buffer) throws RemoteException {
            AppProxy appProxy = findApp(displayId);
            if (appProxy != null) {
                // The buffer is stored on the owning display before onDisplayUpdate is sent, so
                // the callback can read it.
                appProxy.updateBuffer(displayId, buffer);
                if (launchCallback != null) {
                    launchCallback.onDisplayUpdate(displayId);
                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "onImageUpdate: display:" + displayId + " not found. ");
                    for (AppProxy app : appMap.values()) {
                        Log.i(TAG, "onSizeChanged: " + app.getName());
                        DisplayProxy[] displays = app.getDisplays();
                        for (DisplayProxy proxy : displays) {
                            Log.i(TAG, "onSizeChanged: " + proxy.getComponent() + "," + proxy.getDisplayId());
                        }
                    }
                }
            }
        }

        @Override
        public void onAppLaunched(String packageName) throws RemoteException {
            if (launchCallback != null) {
                if (DEBUG)
                    Log.i(TAG, "onAppLaunched2: " + packageName);
                launchCallback.onAppLaunched(packageName);
            }
        }

        @Override
        public void onAppClosed(String packageName) throws RemoteException {
            // Only forwarded; appMap is changed solely by onActivityClosed.
            if (launchCallback != null) {
                launchCallback.onAppClosed(packageName);
            }
        }
    };
}
