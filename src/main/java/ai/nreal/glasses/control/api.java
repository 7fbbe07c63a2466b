/*
 * Finds the glasses' USB chips, gets Android USB permission for them, and hands out their
 * connections and file descriptors. A singleton is built through getInstance; its constructor
 * starts a background "ota" thread that runs polling_device, and it registers one receiver for
 * attach and detach broadcasts. polling_device waits until the needed chips are all enumerated and
 * then starts the permission flow, which keeps asking again on a main-looper timer while a request
 * is outstanding. Static device, connection, presence and permission fields are shared by the
 * polling, receiver, permission and getFd paths, and a 'cb' callback is told about connect and
 * disconnect.
 */
package ai.nreal.glasses.control;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class api {
    public static final int SDK_MODE_FULL_CLIENT = 1;
    public static final int SDK_MODE_QVR_CLIENT = 2;
    public static final int SDK_MODE_TINY_CLIENT = 0;

    /**
     * Implemented in the library loaded by the static block; each is reached only through
     * java_ov580_notify and java_mcu_notify, which drop the int result.
     */
    public native int native_ov580_notify(boolean ota_start);
    public native int native_mcu_notify(boolean is_light);
    public static boolean isNative;
    private static final String TAG = "Glasses.api";

    private BroadcastReceiver mUsbReceiver = null;
    /**
     * Passed unchanged as the second argument of g_cb.onConnect when polling gives up on partly
     * plugged glasses.
     */
    public static boolean dp_state = false;
    /**
     * Set true once the detach receiver has seen every required chip leave, so onDisconnect fires
     * once per unplug; the attach receiver clears it when the chips are back and polling restarts.
     */
    public static boolean app_exit = false;
    /**
     * Set by the find_usb_device methods: true when the HID form of the mcu chip is matched, false
     * when the TTY form is matched.
     */
    public static boolean mcu_mode = true;
    /**
     * Gate for polling_device, which checks it before each pass and in its loop condition;
     * release_polling clears it, and a later attach broadcast sets it again and restarts polling.
     */
    private static boolean poll_flag = true;
    /**
     * While false, the RGB chip is not required by polling_device, check_sdk_env or the attach
     * receiver, so glasses without it still count as fully inserted.
     */
    private boolean g_rgb_check = false;

    /**
     * Per-chip "has been detached" flags written by the detach and attach branches of the receiver
     * and read together to decide whether the whole unit left or came back.
     */
    private static boolean ov_exit = false;
    private static boolean audio_exit = false;
    private static boolean rgb_exit = false;
    private static boolean mcu_exit = false;
    private static boolean ccg3_exit = false;

    /**
     * Holds an INTENT_ACTION_GRANT_* action string; request_denied_permission maps it back to a
     * chip type and asks again.
     */
    public static String denied_permission;
    public static String glasses_version = "";

    /**
     * Passed to polling_device as ota_timeout: the number of one-second passes with only some
     * chips present before it stops waiting, so 10 gives up on the 11th such pass.
     */
    public static final int POLLING_TIMEOUT = 10;
    /**
     * Only written to the log when a callback is set in getInstance.
     */
    public static final String OTA_VERSION = "Control-2022-08-29_12-00" + " " + "5.16";

    /**
     * Static so the receiver, the timer runnable and the polling thread can reach the context; set
     * by the constructor from the first getInstance caller.
     */
    private static Context g_ctx;
    /**
     * Static and started once; a later instance built after release_instance finds it alive and
     * reuses its looper.
     */
    private static HandlerThread otaThread;
    /**
     * Runs polling_device off the main thread, which matters because polling sleeps one second per
     * pass.
     */
    public Handler otaHandler = null;
    private static XLog xlog = null;

    /**
     * Vendor and product ids matched against enumerated devices; the HID pair and the TTY pair are
     * the two forms of the mcu chip, and which one is present sets mcu_mode.
     */
    public static final int USB_HID_VID = 0x486;
    public static final int USB_HID_PID = 0x573C;
    public static final int USB_TTY_VID = 0x483;
    public static final int USB_TTY_PID = 0x5740;

    /**
     * The video chip is also matched with product 0xF580 in every scan and in the receiver;
     * USB_DP_PID with USB_DP_VID is the device logged as "ccg3".
     */
    public static final int USB_OV_VID = 0x05A9;
    public static final int USB_OV_PID = 0x0680;
    public static final int USB_DP_PID = 0x3120;

    /**
     * Scans match the audio chip on vendor alone; USB_AUDIO_PID is passed around but any product
     * id under this vendor is accepted.
     */
    public static final int USB_AUDIO_VID = 0xbda;
    public static final int USB_AUDIO_PID = 0x4b77;

    public static final int USB_RGB_VID = 0x0811;
    public static final int USB_RGB_PID = 0x0909;
    /**
     * USB_RGB_PID and USB_RGB_PID1 hold the same value, so getFd's first RGB lookup and the
     * USB_RGB_VID branch in the finders agree.
     */
    public static final int USB_RGB_PID1 = 0x0909;
    public static final int USB_RGB_PID2 = 0x0910;
    public static final int USB_RGB_VID1 = 0x3318;
    public static final int USB_DP_VID = 0x04B4;

    public static final int GLASSES_2D_1080 = 1;
    public static final int GLASSES_3D_540 = 2;
    public static final int GLASSES_3D_1080 = 3;

    public static DisplayManager mDisplayManager = null;

    /**
     * Chip selectors used by getFd, getFd_ext, freeFd, request_permission and get_dev_str; IMU and
     * GLASSES_CONFIG both open the video chip, each with its own connection field.
     */
    public static final int TYPE_CONNECTION_AUDIO = 0;
    public static final int TYPE_CONNECTION_RGB = 1;
    public static final int TYPE_CONNECTION_OV = 2;
    public static final int TYPE_CONNECTION_HID = 3;
    public static final int TYPE_CONNECTION_TTY = 4;
    public static final int TYPE_CONNECTION_IMU = 5;
    public static final int TYPE_CONNECTION_GLASSES_CONFIG = 6;

    /**
     * Callback told about disconnect through onDisconnect and about a failed insert through
     * onConnect(0, dp_state); replaced by each getInstance call with a non-null argument.
     */
    public static cb g_cb;

    /**
     * The last requested permission action and device; permission_run asks again only while both
     * are set, so clearing either stops the retries.
     */
    public static String cur_require_permission = "";
    public static UsbDevice cur_require_dev = null;
    public static Runnable permission_run = null;
    public static Handler permission_hand = null;
    /**
     * Millisecond timestamps that space timer-driven requests at least 3000 ms apart; only
     * permission_run moves ts_permission_old.
     */
    private static long ts_permission_cur = 0;
    private static long ts_permission_old = 0;

    /**
     * Actions placed on the PendingIntent sent to the permission receiver, so the grant broadcast
     * says which chip it is for; OV580 is also the fallback for IMU and config.
     */
    public static final String INTENT_ACTION_GRANT_USB_TTY = "ai.nreal.glasses.control.Sdk.GRANT_USB_TTY";
    public static final String INTENT_ACTION_GRANT_USB_HID = "ai.nreal.glasses.control.Sdk.GRANT_USB_HID";
    public static final String INTENT_ACTION_GRANT_USB_OV580 = "ai.nreal.glasses.control.Sdk.GRANT_USB_OV580";
    public static final String INTENT_ACTION_GRANT_USB_AUDIO = "ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO";
    public static final String INTENT_ACTION_GRANT_USB_RGB = "ai.nreal.glasses.control.Sdk.GRANT_USB_RGB";
    /**
     * Connections opened by getFd or getFd_ext and closed and nulled by freeFd, one field per chip
     * type.
     */
    public static UsbDeviceConnection mAudioConnection;
     public static UsbDeviceConnection mTtyConnection;
     public static UsbDeviceConnection mRgbConnection;
    public static UsbDeviceConnection mHidConnection;
     public static UsbDeviceConnection mOv580Connection;
    public static UsbDeviceConnection mConfigConnection;
    public static UsbDeviceConnection mImuConnection;
    /**
     * Devices filled in by scans; polling_device nulls all five before each pass, and each getFd
     * case nulls its own before searching.
     */
    public static UsbDevice mHidDevice;
    public static UsbDevice mTtyDevice;
    public static UsbDevice mOv580Device;
    public static UsbDevice mAudioDevice;
    public static UsbDevice mRgbDevice;
    public  static UsbManager mUsbManager = null;
    /**
     * Sticky grants: getFd sets one when UsbManager.hasPermission is true and does not clear it,
     * the detach receiver clears the chip's flag, and polling_device resets all four before asking
     * again.
     */
    public boolean permission_mcu = false;
    public boolean permission_audio = false;
    public boolean permission_ov = false;
    public boolean permission_rgb = false;

    /**
     * Volatile so the double-checked locking in getInstance does not publish a half-built
     * instance.
     */
    private static volatile api instance = null;

    /**
     * Reached only through getInstance. The manager handles are stored in static fields, polling
     * is queued on the ota thread, and the receiver and permission timer are created only if they
     * do not exist yet.
     */
    private api(Context ctx){
        g_ctx = ctx;
        XLog.d(TAG, "1new api");
        mUsbManager = (UsbManager)g_ctx.getSystemService(Context.USB_SERVICE);
        mDisplayManager = (DisplayManager) g_ctx.getSystemService(Context.DISPLAY_SERVICE);
        if (otaThread == null) {
            otaThread = new HandlerThread("ota");
        }
        if (!otaThread.isAlive()) {
            otaThread.start();
        }

        // Polling is posted, not called, so the caller's thread is not held through its one-second
        // sleeps.
        otaHandler = new Handler(otaThread.getLooper());
        otaHandler.post(new Runnable() {
            @Override
            public void run() {
                polling_device(g_ctx, POLLING_TIMEOUT);
            }
        });
        check_disconnect();
        // Created once; release_instance nulls it and the next instance makes a new one.
        if (permission_run == null) {
            permission_run = new Runnable() {
                @Override
                public void run() {
                    ts_permission_cur = System.currentTimeMillis();
                    XLog.d(TAG, "ts1 - ts2 " + (ts_permission_cur - ts_permission_old));
                    // The 3000 ms gate collapses duplicate timers: request_permission posts this
                    // runnable on every call, so with two posts 1 s apart the first fires and sets
                    // ts_permission_old, and the second fires 1000 ms later, fails the gate and
                    // does not post again.
                    if ((cur_require_dev!=null)&&
                            (!cur_require_permission.equals(""))&&
                            (ts_permission_cur - ts_permission_old > 3000)) {
                        ts_permission_old = ts_permission_cur;
                        XLog.d(TAG, "request by timer, request usb permission again");
                        // Request code 0 with the same action and target class each time, matching
                        // the PendingIntent built in request_permission.
                        PendingIntent p = PendingIntent.getBroadcast(g_ctx, 0, new Intent()
                                .setClass(g_ctx, permission.class).setAction(cur_require_permission),
                                PendingIntent.FLAG_MUTABLE);
                        mUsbManager.requestPermission(cur_require_dev, p);
                        if (permission_hand == null) {
                            permission_hand = new Handler(Looper.getMainLooper());
                        }
                        // Reposts itself, so a pending request is asked again about every 8 s
                        // until cur_require_dev is null or cur_require_permission is empty.
                        permission_hand.postDelayed(permission_run, 8000);
                    }
                }
            };
        }

    }
    /**
     * Static and registered once on the application context, so it keeps writing the instance
     * fields (permission flags, otaHandler) of the api that first created it.
     */
    private static BroadcastReceiver detachReceiver = null;

    /**
     * Builds and registers the attach/detach receiver only if none exists. Detach marks chips as
     * gone and fires onDisconnect when the whole unit has left; attach marks them back and
     * restarts polling when the unit is complete again.
     */
    private void check_disconnect() {
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Both action checks run on every broadcast; each chip test below is
                    // independent, so one broadcast affects only the flags of the chip it names.
                    if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")){
                        // "device" is the key under which UsbManager puts the affected UsbDevice
                        // in attach and detach broadcasts.
                        UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                        if (((device.getVendorId() == 0x05A9)&&
                                (device.getProductId() == 0x680 || device.getProductId() == 0xF580)) )
                        {
                            XLog.d(TAG, "video plug out");
                            Log.w(TAG,"video plug out");
                            mOv580Device =null;
                            ov_exit = true;
                           permission_ov = false;
                            // While a video-chip update is running, unplugging it is reported to
                            // native code with false.
                            if (ota.ovOtaing) {
                                XLog.d(TAG, "ov plug out");
                                    java_ov580_notify(false);
                            }
                        }
                        // Audio is matched on vendor alone here, as in the scans, and its
                        // connection reference is dropped without closing it.
                        if (device.getVendorId() == 0xBDA) {
                            XLog.d(TAG, "audio plug out");
                            Log.w(TAG,"audio plug out");
                            mAudioDevice =null;
                            mAudioConnection = null;
                            audio_exit = true;
                            permission_audio = false;
                        }
                        // The same three RGB vendor/product pairs accepted by the scans.
                        if ((device.getVendorId() == USB_RGB_VID && device.getProductId() == USB_RGB_PID1)
                        ||(device.getVendorId() == USB_RGB_VID1 && (device.getProductId() == USB_RGB_PID1||device.getProductId() == USB_RGB_PID2)))
                        {
                            XLog.d(TAG, "rgb plug out");
                            Log.w(TAG,"rgb plug out");
                            rgb_exit = true;
                            mRgbDevice = null;
                            permission_rgb = false;
                        }
                        // The ccg3 flag only matters to the disconnect test while an update is
                        // running.
                        if ((device.getVendorId() == USB_DP_VID && device.getProductId() == USB_DP_PID))
                        {
                            XLog.d(TAG, "ccg3 plug out");
                            Log.w(TAG,"ccg3 plug out");
                            ccg3_exit = true;
                        }
                        // Either mcu form leaving clears both mcu device fields, and an mcu update
                        // in progress is told through java_mcu_notify(false).
                        if ((device.getVendorId() == USB_HID_VID && device.getProductId() == USB_HID_PID) ||
                                (device.getVendorId() == USB_TTY_VID && device.getProductId() == USB_TTY_PID))
                        {
                            XLog.d(TAG, "mcu plug out");
                            Log.w(TAG,"mcu plug out");
                            mHidDevice = null;mTtyDevice = null;
                            mcu_exit = true;
                            permission_mcu = false;
                            if (ota.mcu_ota_flag) {
                                    java_mcu_notify(false);
                            }
                        }
                        // Whole-unit disconnect: video, audio and mcu gone; RGB gone or never
                        // found; and, if an update is running, ccg3 gone too. For example, with
                        // ota.ovOtaing true and ccg3 still attached, onDisconnect waits for the
                        // ccg3 detach.
                        if ((ov_exit) &&
                                (audio_exit) &&
                                (mcu_exit) &&((rgb_exit||(mRgbDevice==null))) &&((!(ota.mcu_ota_flag||ota.ovOtaing)||ccg3_exit))
                            && (!app_exit)) {
                            // Set before the callback so later detach broadcasts from the same
                            // unplug do not repeat it.
                            app_exit = true;
                            XLog.d(TAG, "All chips out");
                            Log.w(TAG,"All chips out");
                            Log.w("Glasses","Glasses plug out");

                            Log.w("Glasses","nr service released");
                            if (g_cb != null) {
                                Log.w("Glasses","call app on disconnect");
                                g_cb.onDisconnect();
                            }

                            Log.w(TAG,"All resource released");
                        }
                    }
                    // On attach, only chips in update mode are searched for and asked for
                    // permission right away; otherwise the restarted polling pass handles
                    // permission.
                    if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")){
                        UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");


                        if (((device.getVendorId() == 0x05A9)&&
                                (device.getProductId() == 0x680 || device.getProductId() == 0xF580)) )
                        {
                            XLog.d(TAG, "video plug in");
                            Log.w(TAG,"video plug in");
                            ov_exit = false;
                            // During a video update the chip re-enumerates; it is found again,
                            // with the blocking finder, and permission is asked again so the
                            // update can reopen it.
                            if (ota.ovOtaing) {
                                find_usb_device(USB_OV_VID, -1);
                                XLog.d(TAG, "ov plug in, ota mode");
                                request_permission(context, TYPE_CONNECTION_OV);
                            }
                        }
                        if ((device.getVendorId() == USB_DP_VID && device.getProductId() == USB_DP_PID))
                        {
                            XLog.d(TAG, "ccg3 plug in");
                            Log.w(TAG,"ccg3 plug in");
                            ccg3_exit = false;
                        }
                        if (device.getVendorId() == 0xBDA) {
                            XLog.d(TAG, "audio plug in");
                            Log.w(TAG,"audio plug in");
                            audio_exit = false;
                            if (ota.audio_ota_flag) {
                                XLog.d(TAG, "audio plug in, ota mode");
                                find_usb_device(USB_AUDIO_VID, USB_AUDIO_PID);
                                request_permission(context, TYPE_CONNECTION_AUDIO);
                            }
                        }
                        if ((device.getVendorId() == USB_RGB_VID && device.getProductId() == USB_RGB_PID1)
                                ||(device.getVendorId() == USB_RGB_VID1 && (device.getProductId() == USB_RGB_PID1||device.getProductId() == USB_RGB_PID2)))
                        {

                            XLog.d(TAG, "rgb plug in");
                            Log.w(TAG,"rgb plug in");
                            rgb_exit = false;
                        }
                        // Either mcu form clears mcu_exit; in update mode the matching form gets
                        // its own search and permission request.
                        if ((device.getVendorId() == USB_HID_VID && device.getProductId() == USB_HID_PID))
                        {
                            XLog.d(TAG, "mcu hid plug in");
                            Log.w(TAG,"mcu hid plug in");
                            mcu_exit = false;
                            if (ota.mcu_ota_flag) {
                                XLog.d(TAG, "mcu hid plug in, ota mode");
                                find_usb_device(USB_HID_VID, USB_HID_PID);
                                request_permission(context, TYPE_CONNECTION_HID);
                            }
                        }
                        if ((device.getVendorId() == USB_TTY_VID && device.getProductId() == USB_TTY_PID))
                        {

                            XLog.d(TAG, "mcu tty plug in");
                            Log.w(TAG,"mcu tty plug in");
                            mcu_exit = false;
                            if (ota.mcu_ota_flag) {
                                XLog.d(TAG, "mcu tty plug in, ota mode");
                                find_usb_device(USB_TTY_VID, USB_TTY_PID);
                                request_permission(context, TYPE_CONNECTION_TTY);
                            }
                        }
                        // Java precedence groups this as (video, audio and mcu back, RGB back or
                        // not required, and app_exit set) OR polling was released, so after
                        // release_polling any attach broadcast restarts polling.
                        if ((!ov_exit) &&
                                (!audio_exit) &&
                                (!mcu_exit) && (!rgb_exit||!g_rgb_check) && (app_exit)|| !poll_flag) {
                           // Reset before polling restarts so the next full detach can fire
                           // onDisconnect again.
                           app_exit = false;
                            permission.flag = false;
                            poll_flag = true;
                            Log.w(TAG,"Light plug in");
                            XLog.d(TAG, "Light plugg in");
                            // Polling is queued on the ota thread because it blocks; otaHandler is
                            // the one captured with this receiver.
                            if (otaHandler != null) {
                                otaHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        polling_device(g_ctx, POLLING_TIMEOUT);
                                    }
                                });
                            }
                            else {
                                XLog.d(TAG, "ota handler is null");
                            }
                        }
                    }

                }

            };

            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            mFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            // Uses the application context so the registration is not tied to the caller's
            // component.
            g_ctx.getApplicationContext().registerReceiver(detachReceiver, mFilter);
        }

    }

    /**
     * Drops the singleton and cancels pending permission retries; the receiver, the ota thread and
     * the static device and connection fields are kept, and the next getInstance builds a new
     * instance around them.
     */
    public void release_instance() {
        instance = null;
        if (permission_run != null && permission_hand != null) {
            permission_hand.removeCallbacks(permission_run);
            permission_hand = null;
            permission_run = null;
        }
    }
    static {
        // Runs at class load, so the native methods are bound before any instance exists.
        System.loadLibrary("ota-lib");
    }

    public void reset_chip_status(){
        return;
    }

    public boolean isNative() {
        return isNative;
    }

    /**
     * Builds the instance on first call; ctx is used only then. A non-null b replaces the shared
     * callback on every call, even when the instance already exists.
     */
    public static api getInstance(Context ctx, cb b) {
        if (b != null) {
            XLog.d(TAG, "set cb " + OTA_VERSION);
            g_cb = b;
        }
        if (instance == null) {
            synchronized (api.class) {
                if (instance == null) {
                    instance = new api(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Goes through getFd to search and open again, then returns the stored connection, which is
     * null if the chip is missing or not yet permitted.
     */
    public UsbDeviceConnection getAudioConnection() {
        getFd(TYPE_CONNECTION_AUDIO);
        return mAudioConnection;
    }

    public UsbDeviceConnection getTtyConnection() {
        getFd(TYPE_CONNECTION_TTY);
        return mTtyConnection;
    }
    public UsbDevice getAudioDevice() {
        return mAudioDevice;
    }

    /**
     * Synchronized on the instance so getFd, getFd_ext and freeFd do not interleave their writes
     * to the shared fields. Each case nulls its device, searches with up to two one-second
     * retries, and opens the device if permitted; -1 comes back when the chip is missing,
     * permission is still pending, or opening fails. AUDIO and TTY do not set fd, so callers read
     * the connection fields instead.
     */
    public synchronized int getFd(int device_type) {
        int fd = -1;
        try {
            switch (device_type) {
                // Tries the three RGB id pairs in turn and stops at the first one found.
                case TYPE_CONNECTION_RGB:
                    mRgbDevice = null;
                    find_usb_device(USB_RGB_VID, USB_RGB_PID);
                    if (mRgbDevice ==null) {
                        find_usb_device(USB_RGB_VID1, USB_RGB_PID1);
                    }
                    if (mRgbDevice ==null) {
                        find_usb_device(USB_RGB_VID1, USB_RGB_PID2);
                    }
                    // A grant already reported by the system is copied into the sticky flag before
                    // it is used.
                    if ((mRgbDevice != null)  && mUsbManager.hasPermission(mRgbDevice)) {
                        permission_rgb = true;
                    }
                    if ((mRgbDevice != null)  && (permission_rgb==true)){
                        mRgbConnection = mUsbManager.openDevice(mRgbDevice);
                        if (mRgbConnection != null) {
                            fd = mRgbConnection.getFileDescriptor();
                            XLog.d(TAG, "get rgb fd " + fd);
                        }
                        else {
                            // An open that fails even though the flag is set is taken as a lost
                            // grant, and permission is asked again.
                            request_permission(g_ctx, TYPE_CONNECTION_RGB);
                        }
                    }
                    else {
                        XLog.d(TAG, "no rgb or no rgb permission");
                        // Asks only when a device exists but is not permitted; a missing device
                        // just returns -1.
                        if ((permission_rgb==false)&&(mRgbDevice!=null)) request_permission(g_ctx, TYPE_CONNECTION_RGB);
                    }
                    break;
                // The mcu's HID and TTY forms share permission_mcu.
                case TYPE_CONNECTION_HID:
                    mHidDevice = null;
                    find_usb_device(USB_HID_VID, USB_HID_PID);
                    if ((mHidDevice != null)  && mUsbManager.hasPermission(mHidDevice))  {
                        permission_mcu = true;
                    }
                    if (mHidDevice != null && (permission_mcu==true)) {
                        mHidConnection = mUsbManager.openDevice(mHidDevice);
                        if (mHidConnection != null) {
                            fd = mHidConnection.getFileDescriptor();
                            XLog.d(TAG, "get hid fd " + fd);
                        }
                        else {
                            request_permission(g_ctx, TYPE_CONNECTION_HID);
                        }
                    }
                    else {
                        XLog.d(TAG, "no hid or no mcu permission");
                        if ((permission_mcu==false)&&(mHidDevice!=null)) request_permission(g_ctx, TYPE_CONNECTION_HID);
                    }
                    break;
                // IMU and GLASSES_CONFIG below repeat this lookup on the same chip but store
                // separate connections, so each can be freed on its own.
                case TYPE_CONNECTION_OV:
                    mOv580Device = null;
                    find_usb_device(USB_OV_VID, -1);
                    if ((mOv580Device!= null)  && mUsbManager.hasPermission(mOv580Device)) {
                        permission_ov = true;
                    }
                    if (mOv580Device!= null && permission_ov==true) {
                        mOv580Connection = mUsbManager.openDevice(mOv580Device);
                        if (mOv580Connection != null) {
                            fd = mOv580Connection.getFileDescriptor();
                            XLog.d(TAG, "get ov fd " + fd);
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                    } else {
                        XLog.d(TAG, "no video or no video permission");
                        if ((permission_ov == false)&&(mOv580Device!= null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                    }
                    break;
                // fd stays -1 on success here; the opened connection is in mAudioConnection, with
                // its serial written to the log.
                case TYPE_CONNECTION_AUDIO:
                    mAudioDevice =null;
                    find_usb_device(USB_AUDIO_VID, USB_AUDIO_PID);
                    if ((mAudioDevice!=null)&&(mUsbManager.hasPermission(mAudioDevice))) {
                        permission_audio = true;
                    }
                    if ((mAudioDevice != null) && (permission_audio==true)) {
                        mAudioConnection = mUsbManager.openDevice(mAudioDevice);
                        if (mAudioConnection != null) {
                            XLog.d(TAG, "get audio connection " + mAudioConnection.getSerial());
                        } else {
                            XLog.d(TAG, "get audio connection failed");
                            request_permission(g_ctx, TYPE_CONNECTION_AUDIO);
                        }
                    } else {
                        XLog.d(TAG, "no audio or no audio permission");
                        if ((permission_audio == false)&&(mAudioDevice != null)) request_permission(g_ctx, TYPE_CONNECTION_AUDIO);
                    }
                    break;
                case TYPE_CONNECTION_TTY:
                    mTtyDevice =null;
                    find_usb_device(USB_TTY_VID, USB_TTY_PID);
                    if ((mTtyDevice!=null)&&(mUsbManager.hasPermission(mTtyDevice))) {
                        permission_mcu = true;
                    }
                    if ((mTtyDevice != null) && (permission_mcu==true)) {
                        mTtyConnection = mUsbManager.openDevice(mTtyDevice);
                        if (mTtyConnection != null) {
                            XLog.d(TAG, "get tty fd ");
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_TTY);
                        }
                    } else {
                        XLog.d(TAG, "no tty or no mcu permission");
                        if ((permission_mcu == false)&&(mTtyDevice != null)) request_permission(g_ctx, TYPE_CONNECTION_TTY);
                    }
                    break;
                // Permission is requested under the video-chip action, since the IMU is opened
                // through that device.
                case TYPE_CONNECTION_IMU:
                        mOv580Device = null;
                        find_usb_device(USB_OV_VID, -1);
                        if ((mOv580Device != null) && mUsbManager.hasPermission(mOv580Device)) {
                            permission_ov = true;
                        }
                        if (mOv580Device != null && permission_ov == true) {
                            mImuConnection = mUsbManager.openDevice(mOv580Device);
                            if (mImuConnection != null) {
                                fd = mImuConnection.getFileDescriptor();
                                XLog.d(TAG, "get imu fd " + fd);
                            } else {
                                request_permission(g_ctx, TYPE_CONNECTION_OV);
                            }
                        } else {
                            XLog.d(TAG, "no imu or no imu permission");
                            if ((permission_ov == false)&&(mOv580Device != null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                        break;
                case TYPE_CONNECTION_GLASSES_CONFIG:
                    mOv580Device = null;
                    find_usb_device(USB_OV_VID, -1);
                    if ((mOv580Device != null) && mUsbManager.hasPermission(mOv580Device)) {
                        permission_ov = true;
                    }
                    if (mOv580Device != null && permission_ov == true) {
                        mConfigConnection = mUsbManager.openDevice(mOv580Device);
                        if (mConfigConnection != null) {
                            fd = mConfigConnection.getFileDescriptor();
                            XLog.d(TAG, "get config fd " + fd);
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                    } else {
                        XLog.d(TAG, "no video or no video permission");
                        if ((permission_ov == false)&&(mOv580Device != null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                    }
                    break;

            }
        }
        catch (Exception e) {
            // Any failure, including a missing device manager, is logged and turns into -1.
            XLog.d(TAG, "getFd: " + e.getMessage());
        }
        return fd;
    }

    /**
     * Same per-type logic as getFd, but each lookup is one pass over the device list with no
     * sleeps, so a chip still enumerating yields -1 at once instead of after up to two seconds.
     */
    public synchronized int getFd_ext(int device_type) {
        int fd = -1;
        try {
            switch (device_type) {
                case TYPE_CONNECTION_RGB:
                    mRgbDevice = null;
                    // The same three RGB id pairs as getFd, in the same order.
                    find_usb_device_ext(USB_RGB_VID, USB_RGB_PID);
                    if (mRgbDevice ==null) {
                        find_usb_device_ext(USB_RGB_VID1, USB_RGB_PID1);
                    }
                    if (mRgbDevice ==null) {
                        find_usb_device_ext(USB_RGB_VID1, USB_RGB_PID2);
                    }
                    if ((mRgbDevice != null)  && mUsbManager.hasPermission(mRgbDevice)) {
                        permission_rgb = true;
                    }
                    if ((mRgbDevice != null)  && (permission_rgb==true)){
                        mRgbConnection = mUsbManager.openDevice(mRgbDevice);
                        if (mRgbConnection != null) {
                            fd = mRgbConnection.getFileDescriptor();
                            XLog.d(TAG, "get rgb fd " + fd);
                        }
                        else {
                            request_permission(g_ctx, TYPE_CONNECTION_RGB);
                        }
                    }
                    else {
                        XLog.d(TAG, "no rgb or no rgb permission");
                        if ((permission_rgb==false)&&(mRgbDevice!=null)) request_permission(g_ctx, TYPE_CONNECTION_RGB);
                    }
                    break;
                case TYPE_CONNECTION_HID:
                    mHidDevice = null;
                    find_usb_device_ext(USB_HID_VID, USB_HID_PID);
                    if ((mHidDevice != null)  && mUsbManager.hasPermission(mHidDevice))  {
                        permission_mcu = true;
                    }
                    if (mHidDevice != null && (permission_mcu==true)) {
                        mHidConnection = mUsbManager.openDevice(mHidDevice);
                        if (mHidConnection != null) {
                            fd = mHidConnection.getFileDescriptor();
                            XLog.d(TAG, "get hid fd " + fd);
                        }
                        else {
                            request_permission(g_ctx, TYPE_CONNECTION_HID);
                        }
                    }
                    else {
                        XLog.d(TAG, "no hid or no mcu permission");
                        if ((permission_mcu==false)&&(mHidDevice!=null)) request_permission(g_ctx, TYPE_CONNECTION_HID);
                    }
                    break;
                case TYPE_CONNECTION_OV:
                    mOv580Device = null;
                    find_usb_device_ext(USB_OV_VID, -1);
                    if ((mOv580Device!= null)  && mUsbManager.hasPermission(mOv580Device)) {
                        permission_ov = true;
                    }
                    if (mOv580Device!= null && permission_ov==true) {
                        mOv580Connection = mUsbManager.openDevice(mOv580Device);
                        if (mOv580Connection != null) {
                            fd = mOv580Connection.getFileDescriptor();
                            XLog.d(TAG, "get ov fd " + fd);
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                    } else {
                        XLog.d(TAG, "no video or no video permission");
                        if ((permission_ov == false)&&(mOv580Device!= null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                    }
                    break;
                case TYPE_CONNECTION_AUDIO:
                    mAudioDevice = null;
                    find_usb_device_ext(USB_AUDIO_VID, USB_AUDIO_PID);
                    if ((mAudioDevice != null) && mUsbManager.hasPermission(mAudioDevice)) {
                        permission_audio = true;
                    }
                    if ((mAudioDevice != null) && (permission_audio == true)) {
                        mAudioConnection = mUsbManager.openDevice(mAudioDevice);
                        if (mAudioConnection != null) {
                            XLog.d(TAG, "get audio connection " + mAudioConnection.getSerial());
                        } else {
                            XLog.d(TAG, "get audio connection failed");
                            request_permission(g_ctx, TYPE_CONNECTION_AUDIO);
                        }
                    } else {
                        XLog.d(TAG, "no audio or no audio permission");
                        if ((permission_audio == false)&&(mAudioDevice != null)) request_permission(g_ctx, TYPE_CONNECTION_AUDIO);
                    }
                    break;
                case TYPE_CONNECTION_TTY:
                    mTtyDevice = null;
                    find_usb_device_ext(USB_TTY_VID, USB_TTY_PID);
                    if ((mTtyDevice != null) && (mUsbManager.hasPermission(mTtyDevice))) {
                        permission_mcu = true;
                    }
                    if ((mTtyDevice != null) && (permission_mcu == true)) {
                        mTtyConnection = mUsbManager.openDevice(mTtyDevice);
                        if (mTtyConnection != null) {
                            XLog.d(TAG, "get tty fd ");
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_TTY);
                        }
                    } else {
                        XLog.d(TAG, "no tty or no mcu permission");
                        if ((permission_mcu == false) && (mTtyDevice != null)) request_permission(g_ctx, TYPE_CONNECTION_TTY);
                    }
                    break;
                case TYPE_CONNECTION_IMU:
                    mOv580Device = null;
                    find_usb_device_ext(USB_OV_VID, -1);
                    if ((mOv580Device != null) && mUsbManager.hasPermission(mOv580Device)) {
                        permission_ov = true;
                    }
                    if (mOv580Device != null && permission_ov == true) {
                        mImuConnection = mUsbManager.openDevice(mOv580Device);
                        if (mImuConnection != null) {
                            fd = mImuConnection.getFileDescriptor();
                            XLog.d(TAG, "get imu fd " + fd);
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                    } else {
                        XLog.d(TAG, "no imu or no imu permission");
                        if ((permission_ov == false)&&(mOv580Device != null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                    }
                    break;
                case TYPE_CONNECTION_GLASSES_CONFIG:
                    mOv580Device = null;
                    find_usb_device_ext(USB_OV_VID, -1);
                    if ((mOv580Device != null) && mUsbManager.hasPermission(mOv580Device)) {
                        permission_ov = true;
                    }
                    if (mOv580Device != null && permission_ov == true) {
                        mConfigConnection = mUsbManager.openDevice(mOv580Device);
                        if (mConfigConnection != null) {
                            fd = mConfigConnection.getFileDescriptor();
                            XLog.d(TAG, "get config fd " + fd);
                        } else {
                            request_permission(g_ctx, TYPE_CONNECTION_OV);
                        }
                    } else {
                        XLog.d(TAG, "no video or no video permission");
                        if ((permission_ov == false)&&(mOv580Device != null)) request_permission(g_ctx, TYPE_CONNECTION_OV);
                    }
                    break;

            }
        }
        catch (Exception e) {
            XLog.d(TAG, "getFd_ext: " + e.getMessage());
        }
        return fd;
    }
    /**
     * Closes and nulls the connection stored for the type; the device fields and permission flags
     * are left alone, so a later getFd can reopen without asking again. Unknown types do nothing
     * and close failures are only logged.
     */
    public synchronized void freeFd(int device_type) {
        try {
            switch (device_type){
                case TYPE_CONNECTION_RGB:
                    if(mRgbConnection != null) {
                        XLog.d(TAG, "close rgb connection");
                        mRgbConnection.close();
                    }
                    XLog.d(TAG, "release rgb fd ");
                    mRgbConnection = null;
                    break;
                case TYPE_CONNECTION_HID:
                    if(mHidConnection != null) {
                        XLog.d(TAG, "close hid connection");
                        mHidConnection.close();
                    }
                    XLog.d(TAG, "release hid fd ");
                    mHidConnection = null;
                    break;
                case TYPE_CONNECTION_OV:
                    if(mOv580Connection != null) {
                        XLog.d(TAG, "close video connection");
                        mOv580Connection.close();
                    }
                    XLog.d(TAG, "release ov fd ");
                    mOv580Connection = null;
                    break;
                case TYPE_CONNECTION_TTY:
                    if(mTtyConnection != null) {
                        XLog.d(TAG, "close tty connection");
                        mTtyConnection.close();
                    }
                    XLog.d(TAG, "release tty fd ");
                    mTtyConnection = null;
                    break;
                // Unlike the other cases, both log lines come before the null check.
                case TYPE_CONNECTION_AUDIO:
                    XLog.d(TAG, "release audio fd ");
                    XLog.d(TAG, "close audio connection");
                    if(mAudioConnection != null) {
                        mAudioConnection.close();
                    }
                    mAudioConnection = null;
                    break;
                case TYPE_CONNECTION_IMU:
                    if(mImuConnection != null) {
                        XLog.d(TAG, "close imu connection");
                        mImuConnection.close();
                    }
                    XLog.d(TAG, "release imu fd ");
                    mImuConnection = null;
                    break;
                case TYPE_CONNECTION_GLASSES_CONFIG:
                    if(mConfigConnection != null) {
                        XLog.d(TAG, "close glasses config connection");
                        mConfigConnection.close();
                    }
                    XLog.d(TAG, "release config fd ");
                    mConfigConnection = null;
                    break;
            }
        }
        catch (Exception e) {
            XLog.d(TAG, "freeFd: " + e.getMessage());
        }
    }


    /**
     * Asks again for the chip named by the stored denied action; if the field is null, the equals
     * call throws and the catch logs it.
     */
    public void request_denied_permission(){
        try {
            XLog.d(TAG, "request_denied_permission " + denied_permission);
            if (denied_permission.equals(api.INTENT_ACTION_GRANT_USB_TTY)) {
                request_permission(g_ctx, TYPE_CONNECTION_TTY);
            } else if (denied_permission.equals(api.INTENT_ACTION_GRANT_USB_HID)) {
                request_permission(g_ctx, TYPE_CONNECTION_HID);
            } else if (denied_permission.equals(api.INTENT_ACTION_GRANT_USB_AUDIO)) {
                request_permission(g_ctx, TYPE_CONNECTION_AUDIO);
            } else if (denied_permission.equals(api.INTENT_ACTION_GRANT_USB_OV580)) {
                request_permission(g_ctx, TYPE_CONNECTION_OV);
            }else if (denied_permission.equals(api.INTENT_ACTION_GRANT_USB_RGB)) {
                request_permission(g_ctx, TYPE_CONNECTION_RGB);
            }
        }
        catch (Exception e){
            XLog.d(TAG, "request_denied_permission: " + e.getMessage());
        }
    }
    /**
     * Picks the device and action for the type, records them as the outstanding request, asks the
     * system, and arms the 8 s retry timer. Nothing is asked when the device field is null, as
     * after a detach.
     */
    public void request_permission(Context context, int device_type) {
        // Default action for OV, IMU, GLASSES_CONFIG and unknown types, which all use the
        // video-chip device.
        String s = INTENT_ACTION_GRANT_USB_OV580;
        UsbDevice d;
        XLog.d(TAG, "request_permission ->");
        switch (device_type) {
            case TYPE_CONNECTION_HID:
                d = mHidDevice;
                s = INTENT_ACTION_GRANT_USB_HID;
                break;
            case TYPE_CONNECTION_TTY:
                d = mTtyDevice;
                s = INTENT_ACTION_GRANT_USB_TTY;
                break;
            case TYPE_CONNECTION_OV:
                d = mOv580Device;
                break;
            case TYPE_CONNECTION_AUDIO:
                d = mAudioDevice;
                s = INTENT_ACTION_GRANT_USB_AUDIO;
                break;
            case TYPE_CONNECTION_RGB:
                d = mRgbDevice;
                s = INTENT_ACTION_GRANT_USB_RGB;
                break;
            case TYPE_CONNECTION_GLASSES_CONFIG:
            case TYPE_CONNECTION_IMU:
            default:
                d = mOv580Device;
                break;
        }

        // Recorded even when d is null, which stops permission_run from retrying an older request.
        cur_require_permission = s;
        cur_require_dev = d;
        if (d != null) {
            // FLAG_MUTABLE lets the system add its grant extras to the broadcast.
            PendingIntent p = PendingIntent.getBroadcast(context, 0, new Intent()
                    .setClass(context, permission.class).setAction(s), PendingIntent.FLAG_MUTABLE);
            mUsbManager.requestPermission(d, p);
            if (permission_hand == null) {
                permission_hand = new Handler(Looper.getMainLooper());
            }
            // Each call adds another delayed run; the 3000 ms gate in permission_run stops the
            // copies from asking in quick succession.
            permission_hand.postDelayed(permission_run, 8000);
        }
        else {
            XLog.d(TAG, "dev is null");
        }
    }
    /**
     * Scans up to three times with a one-second sleep between, so it can block the caller for
     * about two seconds. The first device that matches sets its field and ends the scan, and the
     * result says whether a field was set.
     */
    public boolean find_usb_device(int vid, int pid) {
        boolean vid_found = false;
        int retry = 0;
        XLog.d(TAG, "== find usb device --");
        while (true) {
            HashMap<String, UsbDevice> devicelist = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = devicelist.values().iterator();
            XLog.i(TAG, "Find " + devicelist.size() + " devices");
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                XLog.i(TAG, device.getDeviceName());
                XLog.i(TAG, String.format("find 0x%X 0x%X", device.getVendorId(), device.getProductId()));

                // the OV chip matches any of its known product ids, the audio chip any product id
                if ((device.getVendorId() == vid) && ((device.getProductId() == pid)
                        || ((vid == USB_OV_VID) && (device.getProductId() == 0x680 || device.getProductId() == 0xF580))
                        || (vid == USB_AUDIO_VID))) {
                    XLog.d(TAG, "found the device");
                    // The match above only checks vid plus pid, the video-chip rule or the audio
                    // rule; this chain decides which field gets the device.
                    if (device.getVendorId() == 0xBDA) {
                        mAudioDevice = device;
                        vid_found = true;
                    } else if ((device.getVendorId() == 0x483)&&(device.getProductId() == 0x5740)) {
                        mcu_mode = false;
                        mTtyDevice = device;
                        vid_found = true;
                    }
                    else if ((device.getVendorId() == 0x486)&&(device.getProductId() == 0x573C)) {
                        mcu_mode = true;
                        mHidDevice = device;
                        vid_found = true;
                    }
                    else if((device.getVendorId() == USB_RGB_VID)&&(device.getProductId() == USB_RGB_PID1)){
                        mRgbDevice = device;
                        vid_found = true;
                    } else if((device.getVendorId() == USB_RGB_VID1)&&((device.getProductId() == USB_RGB_PID1)||(device.getProductId() == USB_RGB_PID2))){
                        mRgbDevice = device;
                        vid_found = true;
                    }
                    else if ((device.getVendorId() == 0x5A9)&&(device.getProductId() == 0x680||device.getProductId() == 0xF580)) {
                        mOv580Device = device;
                        vid_found = true;
                    }else if ((device.getVendorId() == USB_DP_VID)&&(device.getProductId() == USB_DP_PID)){
                        vid_found = true;
                    }
                    // Ends the scan at the first device passing the match, even if another listed
                    // device would also match.
                    break;
                }
            }
            // retry reaches 1 and 2 after the first two failed scans, which sleep; the third scan
            // ends the loop whether or not it matched.
            if ((++retry <= 2) && (!vid_found)) {
                SystemClock.sleep(1000);
            } else {
                break;
            }
        }
        XLog.d(TAG, "-- find usb device ==");
        return vid_found;
    }

    /**
     * Single-pass form of find_usb_device with the same matching and assignments, used by
     * getFd_ext so callers are never put to sleep.
     */
    public boolean find_usb_device_ext(int vid, int pid) {
        boolean vid_found = false;
        HashMap<String, UsbDevice> devicelist = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devicelist.values().iterator();
        XLog.i(TAG, "Find ext " + devicelist.size() + " devices");
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            XLog.i(TAG, device.getDeviceName());
            XLog.i(TAG, String.format("find 0x%X 0x%X", device.getVendorId(), device.getProductId()));

            // the OV chip matches any of its known product ids, the audio chip any product id
            if ((device.getVendorId() == vid) && ((device.getProductId() == pid)
                    || ((vid == USB_OV_VID) && (device.getProductId() == 0x680 || device.getProductId() == 0xF580))
                    || (vid == USB_AUDIO_VID))) {
                XLog.d(TAG, "found the device");
                if (device.getVendorId() == 0xBDA) {
                    mAudioDevice = device;
                    vid_found = true;
                } else if ((device.getVendorId() == 0x483)&&(device.getProductId() == 0x5740)) {
                    mcu_mode = false;
                    mTtyDevice = device;
                    vid_found = true;
                }
                else if ((device.getVendorId() == 0x486)&&(device.getProductId() == 0x573C)) {
                    mcu_mode = true;
                    mHidDevice = device;
                    vid_found = true;
                }
                else if((device.getVendorId() == USB_RGB_VID)&&(device.getProductId() == USB_RGB_PID1)){
                    mRgbDevice = device;
                    vid_found = true;
                } else if((device.getVendorId() == USB_RGB_VID1)&&((device.getProductId() == USB_RGB_PID1)||(device.getProductId() == USB_RGB_PID2))){
                    mRgbDevice = device;
                    vid_found = true;
                }
                else if ((device.getVendorId() == 0x5A9)&&(device.getProductId() == 0x680||device.getProductId() == 0xF580)) {
                    mOv580Device = device;
                    vid_found = true;
                } else if ((device.getVendorId() == USB_DP_VID)&&(device.getProductId() == USB_DP_PID)){
                    vid_found = true;
                }
                break;

            }
        }


        return vid_found;
    }
    /**
     * Waits for one chip to arrive (stat_quo true) or leave (stat_quo false) and returns true when
     * that is seen, or false when the passes run out. Only OV and HID are tracked; for any other
     * type stat_changed keeps its initial value, neither return fires, and the result is false.
     */
    public boolean polling_a_device(Context context, int device, boolean stat_quo, int timeout) {
        boolean stat_changed = false;
        int count = 0;
        XLog.i(TAG, "polling a device " + get_dev_str(device));
        // timeout is in milliseconds and becomes 10 ms passes: 100 gives 10, and the do-while then
        // runs 11 passes; anything under 10 gives 2 passes.
        if (timeout < 10) timeout = 1;
        else timeout = timeout / 10;
        do {
            boolean ov_found = false;
            boolean mcu_found = false;
            // Starting value, overwritten below for OV and HID with whether the chip was seen in
            // this pass.
            stat_changed = stat_quo?false:true;
            HashMap<String, UsbDevice> devicelist = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = devicelist.values().iterator();
            XLog.i(TAG, "Got " + devicelist.size() + " devices");
            while (deviceIterator.hasNext()) {
                UsbDevice device_tmp = deviceIterator.next();
                XLog.i(TAG, device_tmp.getDeviceName());
                XLog.i(TAG, String.format("polling 0x%X 0x%X", device_tmp.getVendorId(), device_tmp.getProductId()));
                // An IMU request also stores the video-chip device, though only the OV type reads
                // ov_found.
                if ((device_tmp.getVendorId() == 0x5A9) && (device_tmp.getProductId() == 0x680 || device_tmp.getProductId() == 0xF580)
                && (device == TYPE_CONNECTION_OV || device == TYPE_CONNECTION_IMU)){
                    XLog.d(TAG, "found OV device");
                    ov_found = true;
                    mOv580Device = device_tmp;
                } else if ((device_tmp.getVendorId() == 0x486)&&(device_tmp.getProductId() == 0x573C)&&(device == TYPE_CONNECTION_HID)) {
                    XLog.d(TAG, "found LIGHT HID device");
                    mcu_found = true;
                    mHidDevice = device_tmp;
                }
            }

            if (ov_found && (device == TYPE_CONNECTION_OV)) stat_changed = true;
            if (mcu_found && (device == TYPE_CONNECTION_HID)) stat_changed = true;
            if (!ov_found && (device == TYPE_CONNECTION_OV)) stat_changed = false;
            if (!mcu_found && (device == TYPE_CONNECTION_HID)) stat_changed = false;
            // Leave case: waiting for departure and the chip is absent. Arrive case below: waiting
            // for arrival and the chip is present.
            if ((stat_changed == false) && (stat_quo == false)) {
                XLog.d(TAG, "device " + get_dev_str(device) + " disappeared");
                return true;
            } else if ((stat_changed == true) && (stat_quo == true)) {
                XLog.d(TAG, "device " + get_dev_str(device) + " get in");
                return true;
            }
            SystemClock.sleep(10);

        } while (++count <= timeout);
        XLog.i(TAG, "no devices exist ");
        return false;
    }

    /**
     * Name used only in log lines; TTY logs as "mcu", and GLASSES_CONFIG and unknown types log as
     * "unknown".
     */
    public String get_dev_str(int device) {
        String name = "unknown";

        switch (device) {
            case TYPE_CONNECTION_OV:
                name = "ov";
                break;
            case TYPE_CONNECTION_HID:
                name = "hid";
                break;
            case TYPE_CONNECTION_TTY:
                name = "mcu";
                break;
            case TYPE_CONNECTION_AUDIO:
                name = "audio";
                break;
            case TYPE_CONNECTION_RGB:
                name = "rgb";
                break;
            case TYPE_CONNECTION_IMU:
                name = "imu";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * One scan that reports whether a complete unit is present, with the same formula as
     * polling_device, but it accepts the video chip only with product 0x680 and the mcu only in
     * HID form. It stores no devices.
     */
    boolean check_sdk_env() {

        mUsbManager = (UsbManager)g_ctx.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devicelist;
        Iterator<UsbDevice> deviceIterator;
        devicelist =  mUsbManager.getDeviceList();
        deviceIterator = devicelist.values().iterator();
        XLog.i(TAG, "Check " + devicelist.size() + " devices");
        boolean ov_found = false;
        boolean mcu_found = false;
        boolean audio_found = false;
        boolean rgb_found = false;
        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            XLog.i(TAG, device.getDeviceName());
            XLog.i(TAG, String.format("Dev 0x%X 0x%X" , device.getVendorId(), device.getProductId()));
            if ((device.getVendorId() == 0x5A9)&&(device.getProductId() == 0x680)){
                XLog.d(TAG, "found OV device");
                ov_found = true;
            }
            else if (device.getVendorId() == 0xBDA){
                XLog.d(TAG, "found AUDIO device");
                audio_found = true;
            }
            else if (((device.getVendorId() == 0x811)&&(device.getProductId() == 0x909)) ||
                    ((device.getVendorId() == 0x3318)&&((device.getProductId() == 0x909)||(device.getProductId() == 0x910)))) {
                    XLog.d(TAG, "found RGB device");
                    rgb_found = true;
            }
            else if ((device.getVendorId() == 0x486)&&(device.getProductId() == 0x573C)) {
                XLog.d(TAG, "found LIGHT HID device");
                mcu_found = true;
            }
        }

        // For example, video, mcu and audio present with no RGB gives true while g_rgb_check is
        // false and false once it is true.
        return mcu_found&&ov_found&&(rgb_found || g_rgb_check==false)&&audio_found;
    }
    /**
     * Takes effect at the next check in polling_device, so a running poll stops within about one
     * pass of up to a second.
     */
    public void release_polling() {
        XLog.i(TAG,"relase poll flag");
        poll_flag = false;
    }

    /**
     * Scans once a second until the unit is complete, then resets the grant flags and starts the
     * permission chain with audio. It stops when the device list is empty (after onDisconnect),
     * when polling is released, or when some but not all chips have stayed present for more than
     * ota_timeout passes. If no listed device is a glasses chip, it keeps scanning until poll_flag
     * is cleared.
     */
    public void polling_device(Context context, int ota_timeout) {
        UsbDevice device;
        boolean ov_found = false;
        boolean mcu_found = false;
        boolean audio_found = false;
        boolean rgb_found = false;

        int count = 0;

        do {

            // Checked first so a release during the previous sleep stops the loop before another
            // scan.
            if (poll_flag == false) {
                break;
            }
            // Presence is rebuilt from scratch each pass, so a chip that left is not counted from
            // an earlier pass.
            ov_found = mcu_found = audio_found =rgb_found = false;
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> devicelist;
            Iterator<UsbDevice> deviceIterator;
            devicelist = mUsbManager.getDeviceList();
            XLog.i(TAG,"Got " + devicelist.size() + " devices" + " ,size 0 call disconnect");

            // An empty device list counts as a disconnect and ends polling; a later attach
            // broadcast restarts it.
            if (devicelist.size() == 0){
                if (g_cb  != null) {
                    g_cb.onDisconnect();
                }
                break;
            }
            deviceIterator = devicelist.values().iterator();
            // Nulled so no device object from an earlier pass stays in the shared fields.
            mOv580Device = null;
            mAudioDevice = null;
            mRgbDevice = null;
            mHidDevice = null;
            mTtyDevice = null;

            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                XLog.i(TAG, device.getDeviceName());
                XLog.i(TAG, String.format("polling 0x%X 0x%X", device.getVendorId(), device.getProductId()));
                // Same chip classification as the receiver; the mcu counts as found in either its
                // HID or its TTY form.
                if ((device.getVendorId() == 0x5A9) && (device.getProductId() == 0x680 || device.getProductId() == 0xF580)) {
                    XLog.d(TAG,"found OV device");
                    ov_found = true;
                    mOv580Device = device;
                } else if ((device.getVendorId() == 0xBDA)) {
                    XLog.d(TAG,"found AUDIO device");
                    audio_found = true;
                    mAudioDevice = device;
                }else if (((device.getVendorId() == USB_RGB_VID)&&(device.getProductId() == USB_RGB_PID1)) ||
                        ((device.getVendorId() == USB_RGB_VID1)&&((device.getProductId() == USB_RGB_PID1)||(device.getProductId() == USB_RGB_PID2)))) {
                    XLog.d(TAG,"found RGB device");
                    rgb_found = true;
                    mRgbDevice = device;
                }else if ((device.getVendorId() == 0x486) && (device.getProductId() == 0x573C)) {
                    XLog.d(TAG,"found LIGHT HID device");
                    mcu_found = true;
                    mHidDevice = device;
                } else if ((device.getVendorId() == 0x483) && (device.getProductId() == 0x5740)) {
                    XLog.d(TAG,"found LIGHT TTY device");
                    mcu_found = true;
                    mTtyDevice = device;
                }

            }
            XLog.d(TAG,"rgb check is " + g_rgb_check);
            // Complete unit: mcu, video and audio, plus RGB only when g_rgb_check is true.
            boolean ret = mcu_found&&ov_found&&(rgb_found || g_rgb_check==false)&&audio_found;

            if (ret) {
                XLog.d(TAG,"Glasses insert ok");
                // Grants are forgotten so the next getFd checks hasPermission again for this
                // insertion.
                permission_mcu = false;
                permission_audio = false;
                permission_ov = false;
                permission_rgb = false;
                // ret implies audio_found, so this pass always asks for audio permission first.
                if (audio_found){
                    XLog.d(TAG,"AA to request audio permission");
                    if(permission_hand == null){
                        permission_hand = new Handler(Looper.getMainLooper());
                    }
                    request_permission(context, TYPE_CONNECTION_AUDIO);
                }
                else {
                    XLog.d(TAG,"BB to request ov permission");
                    request_permission(context, TYPE_CONNECTION_OV);
                }
                break;
            }
            else {
                // The one-second sleep sets the pace: with POLLING_TIMEOUT 10, partial presence is
                // given up on after about 11 seconds.
                SystemClock.sleep(1000);
                // count moves only on passes where some chip is present, because && skips the
                // increment otherwise.
                if ((mcu_found||ov_found||rgb_found||audio_found)&& (++count>ota_timeout)) {
                    // Reached with RGB required but absent; the unit is still treated as inserted.
                    if (mcu_found && ov_found && audio_found) {
                        XLog.d(TAG,"Glasses insert ok");
                        permission_mcu = false;
                        permission_audio = false;
                        permission_ov = false;
                        permission_rgb = false;
                        if (audio_found) {
                            XLog.d(TAG,"AAA to request audio permission");
                            request_permission(context, TYPE_CONNECTION_AUDIO);
                        } else {
                            XLog.d(TAG,"BBB to request ov permission");
                            request_permission(context, TYPE_CONNECTION_OV);
                        }
                        break;
                    }
                    else if (mcu_found && mTtyDevice != null) {
                        // An mcu only in TTY form at timeout is treated as needing an update, and
                        // TTY permission is asked for.
                        XLog.d(TAG, "Glasses is tty mode, need ota, timeout");
                        permission_mcu = false;
                        request_permission(context, TYPE_CONNECTION_TTY);
                    }
                    else {
                        XLog.i(TAG,"Glasses is not plugged properly, please reinsert " );

                        // Any other partial set is reported as a failed connect with code 0.
                        if (g_cb  != null)  g_cb.onConnect(0, dp_state);

                    }
                    // Every timeout outcome ends polling; only an attach broadcast or a new
                    // instance starts it again.
                    break;
                }

            }
        }while (poll_flag);
    }

    /**
     * Forwards to native code; the detach receiver passes false when the video chip leaves during
     * its update.
     */
    public void java_ov580_notify(boolean ota_end){
        native_ov580_notify(ota_end);
    }
    public void java_mcu_notify(boolean ota_end){
        native_mcu_notify(ota_end);
    }

    /**
     * Writes msg to XLog at info level under the tag "native".
     */
    public void log(String msg) {
        XLog.i("native", msg);
    }
}
