/*
 * Picks an OTA backend in init and routes calls to it. Type 1 uses the ota instance, called on the
 * caller's thread; any other type uses XrealGlasses, whose work runs on a private "ota"
 * HandlerThread. getOtaNum blocks the caller until that thread hands back its result, while
 * startOta returns at once and reports through callbacks. USB permission requests block on a
 * static lock that MyReceiver releases when the permission broadcast arrives. init must run before
 * the OTA calls, which return 0, false or null until then.
 */
package ai.nreal.glasses.control;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class OtaManager implements IOta {

    static String TAG = "OtaManager";

    /**
     * Action of the permission-result broadcast; the PendingIntent names MyReceiver explicitly, so
     * the broadcast goes to that receiver.
     */
    static final String ACTION_PERMISSION = "ai.xreal.glassota.action.PERMISSION";
    private Context context;
    private HandlerThread otaThread;
    private Handler otaHandler;
    private UsbManager usbManager;
    /**
     * Static so the static nested MyReceiver, which holds no OtaManager reference, can wake the
     * thread waiting in checkPermission; getOtaNum reuses it for its hand-off with the ota thread.
     */
    private static Object lock = new Object();
    private IOta mIOta;
    /**
     * Chosen in init: 1 selects the ota instance, anything else XrealGlasses.
     */
    private int mGlassesType;

    /**
     * Starts the worker thread at once; it keeps running until release quits it.
     */
    public OtaManager(Context context) {
        Log.d(TAG, "OtaManager: " + this + ", 5.16");
        this.context = context;
        otaThread = new HandlerThread("ota");
        otaThread.start();
        otaHandler = new Handler(otaThread.getLooper());
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    }

    /**
     * Replaces any earlier backend, so calling again switches implementation. XrealGlasses gets a
     * callback so it can ask for USB permission through checkPermission.
     */
    public void init(int glassesType) {
        this.mGlassesType = glassesType;
        Log.d(TAG, "glassesType: " + glassesType);
        if (mGlassesType != 1) {
            mIOta = new XrealGlasses(context, new XrealGlasses.IPermission() {
                @Override
                public int getPermission(int aim_vid, int aim_pid, String aim_key) {
                    return checkPermission(aim_vid, aim_pid, aim_key);
                }
            });
        } else {
            mIOta = ota.getInstance(context);
        }
    }

    /**
     * HandlerThread.quit ends the looper without running messages still queued, so a startOta task
     * not yet begun is dropped. The backend stays assigned.
     */
    public void release() {
        Log.d(TAG, "release: " + this);
        if (otaThread.isAlive()) {
            otaThread.quit();
        }
    }

    /**
     * Returns 1 when the matching device has permission and 0 when no device is attached, none
     * matches, or permission is still missing. With a null or empty key the first device whose vid
     * and pid both equal the aim values wins; otherwise the first whose physical port name equals
     * the key. If permission must be requested, the calling thread blocks until MyReceiver
     * notifies the lock.
     */
    int checkPermission(int aim_vid, int aim_pid, String aim_key) {
        Log.d(TAG, "checkPermission: prepare to get permission key : " + aim_key);
        int flag = 0;
        // From Android 12 a PendingIntent must state its mutability; on older releases the flag
        // stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_PERMISSION).setClass(context, MyReceiver.class), flag);
        UsbDevice usb = null;
        Log.d(TAG, "checkPermission: aim info : " + Integer.toHexString(aim_vid) + ", " + Integer.toHexString(aim_pid));
        Log.d(TAG, "checkPermission, usb devices num : " + usbManager.getDeviceList().size());
        if (usbManager.getDeviceList().size() == 0) {
            Log.d(TAG, "checkPermission: not found usb devices connected");
            return 0;
        }
        for (UsbDevice usbDevice: usbManager.getDeviceList().values()) {
            int deviceVid = usbDevice.getVendorId();
            int devicePid = usbDevice.getProductId();
            Log.d(TAG, "(" + aim_vid + ", " + aim_pid + ") " + deviceVid);
            if (aim_key == null || aim_key.length() == 0) {
                if (deviceVid == aim_vid && devicePid == aim_pid) {
                    usb = usbDevice;
                    break;
                }
            } else {
                // getPhyPortName yields null on failure, and equals(null) is false, so with a key
                // set such a device never matches.
                if (aim_key.equals(getPhyPortName(usbDevice))) {
                    usb = usbDevice;
                    break;
                }
            }
        }
        Log.d(TAG, "checkPermission: usb is null: " + (usb == null));
        if (usb == null) {
            Log.d(TAG, "checkPermission: not found aiming usbDevice vid:" + aim_vid + " pid:" + aim_pid + "key:" + aim_key);
            return 0;
        }
        if (usbManager.hasPermission(usb)) {
            Log.d(TAG, "checkPermission: has permission");
            return 1;
        } else {
            // requestPermission is issued while holding the lock, so MyReceiver's notify cannot
            // run before wait starts; wait then releases the monitor so the receiver can enter.
            synchronized (lock) {
                usbManager.requestPermission(usb, mPermissionIntent);
                try {
                    Log.d(TAG, "checkPermission: start wait");
                    // Returns only after a notify on lock or an interrupt; either way permission
                    // is rechecked below.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int flags = 0;
            // The granted state is read from UsbManager, not from the broadcast extra, so a denial
            // and an interrupted wait both yield 0.
            if (usbManager.hasPermission(usb)) {
                flags = 1;
            }
            Log.d(TAG, "checkPermission: " + (flags == 1));
            return flags;
        }
    }

    /**
     * Looks up getPhyPortName on UsbDevice by reflection; any failure, such as the method being
     * absent, is logged and yields null.
     */
    private String getPhyPortName(UsbDevice usbDevice) {
        String phyPortName = null;
        try {
            // 1. 获取 UsbDevice 的 “类对象”
            Class usbDeviceClass = Class.forName("android.hardware.usb.UsbDevice");
            // 2. 获取需要调用的方法
            Method PhyPortMethod = usbDeviceClass.getDeclaredMethod("getPhyPortName");
            phyPortName = (String) PhyPortMethod.invoke(usbDevice);
            Log.d(TAG, "phyPortName: " + phyPortName);
        } catch (Exception e) {
            Log.d(TAG, "find_x_port Exception");
            e.printStackTrace();
        }
        return phyPortName;

    }

    /**
     * Created by the system for ACTION_PERMISSION broadcasts, which needs the public no-argument
     * constructor.
     */
    public static class MyReceiver extends BroadcastReceiver {
        public MyReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: action = " + intent.getAction() + ", " + this);
            // Other actions are ignored. The granted flag is only logged; the woken thread
            // rechecks permission itself.
            if (ACTION_PERMISSION.equals(intent.getAction())) {
                boolean isSuccess = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.d(TAG, "onReceive: " + isSuccess);
                synchronized (lock) {
                    Log.d(TAG, "onReceive: notify");
                    // Wakes one thread blocked on lock.
                    lock.notify();
                }
            }
        }
    }

    @Override
    public int getOtaNum(String filePath) {
        // Before init no backend exists, so 0 is returned.
        if (mIOta == null) {
            return 0;
        }
        int otaNum = 0;
        //when used for xreal glasses, go to a new thread
        if (mIOta instanceof XrealGlasses) {
            Log.d(TAG, "is XrealGlasses");
            // Starts at -1, so a wait cut short by an interrupt before the task stores its count
            // returns -1.
            AtomicReference<Integer> reference = new AtomicReference<>(-1);
            // Posted while holding lock, so the task's notifyAll cannot come before the wait.
            synchronized (lock) {
                otaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int num = mIOta.getOtaNum(filePath);
                        reference.set(num);
                        Log.d(TAG, "ota num is " + num);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
                try {
                    // Releases lock while waiting, letting the posted task take it for notifyAll
                    // once the count is stored.
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.d(TAG, "wait -- " + e.getMessage());
                }
            }
            otaNum = reference.get();
        }
        else {
            //used for ella, no need to go to new thread
            Log.d(TAG, "is ella");
            // Runs on the caller's thread.
            otaNum = mIOta.getOtaNum(filePath);
        }
        Log.d(TAG, "getOtaNum: " + otaNum + ", filePath: " + filePath);
        return otaNum;
    }

    /**
     * For XrealGlasses the update runs on the ota thread and this returns 0 before it starts; the
     * outcome arrives through otaCb.onOtaFinished, true when the backend returned 0. The other
     * backend runs on the caller's thread and its result is discarded. 0 is also returned when
     * init was not called.
     */
    @Override
    public int startOta(final String otaFilePath, final boolean force, final OtaCallback otaCb, final IReportCallback iReportCallback) {
        Log.d(TAG, "startOta: otaFilePath=" + otaFilePath + ", force=" + force);
        if (mIOta == null) {
            return 0;
        }
        if (mIOta instanceof XrealGlasses) {
            Log.d(TAG, "startOta in XrealGlasses");
            otaHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iReportCallback != null) {
                        // reportMap is static and shared, so it is cleared before the versions are
                        // read; report entries are built only when a report callback is given.
                        FileUtils.reportMap.clear();
                        setReportInfo("mcu", force, false);
                        setReportInfo("dp", force, false);
                        setReportInfo("dsp", force, false);
                    }
                    int finalRet = mIOta.startOta(otaFilePath, force, otaCb, iReportCallback);
                    Log.d(TAG,"== after ota ==   " + finalRet);
                    if (iReportCallback != null) {
                        // Reads the same three versions again after the update; the entries
                        // created above get these as toUpdateVersion.
                        setReportInfo("mcu", force, true);
                        setReportInfo("dp", force, true);
                        setReportInfo("dsp", force, true);
                        Map<String, FileUtils.ReportInfo> reportMap = FileUtils.reportMap;
                        // Each entry yields one update-result callback and one version callback.
                        for (String key: reportMap.keySet()) {
                            FileUtils.ReportInfo reportInfo = reportMap.get(key);
                            iReportCallback.onCurrentUpdateResult(key, reportInfo.result);
                            iReportCallback.onCurrentFwVersion(key, reportInfo.currentVersion, reportInfo.toUpdateVersion, reportInfo.force);
                        }
                    }
                    if (otaCb != null) {
                        // Fires after the report callbacks; success means the backend returned 0.
                        otaCb.onOtaFinished(finalRet == 0);
                    }
                }
            });
        }
        else {
            Log.d(TAG, "startOta in ella");
            mIOta.startOta(otaFilePath, force, otaCb, iReportCallback);
        }
        return 0;
    }

    /**
     * Reads the firmware version for mcu, dp or dsp with ids 1, 2 and 3; any other type leaves it
     * null. The first call for a type builds a ReportInfo from version, version, false and force;
     * later calls set currentVersion or toUpdateVersion according to toUpdate, and always the
     * force flag. Does nothing unless the backend is XrealGlasses.
     */
    private void setReportInfo(String type, boolean force, boolean toUpdate) {
        if (mIOta instanceof  XrealGlasses) {
            String version = null;
            if ("mcu".equals(type)) {
                version = ((XrealGlasses) mIOta).NROTAGetFwVersion(1, null);
            }
            if ("dp".equals(type)) {
                version = ((XrealGlasses) mIOta).NROTAGetFwVersion(2, null);
            }
            if ("dsp".equals(type)) {
                version = ((XrealGlasses) mIOta).NROTAGetFwVersion(3,null);
            }
            Log.d(TAG, "setReportInfo: " + type + " = " + version + ", " + toUpdate);
            if (FileUtils.reportMap.containsKey(type)) {
                FileUtils.ReportInfo report = FileUtils.reportMap.get(type);
                if (toUpdate) {
                    report.toUpdateVersion = version;
                }
                else {
                    report.currentVersion = version;
                }
                report.force = force;
                Log.d(TAG, "contain - " + type + ": " + report);
            } else {
                FileUtils.ReportInfo  report = new FileUtils.ReportInfo(version, version, false, force);
                FileUtils.reportMap.put(type, report);
                Log.d(TAG, "not contain - " + type + ": " + report);
            }
        }
    }

    @Override
    public boolean isNative() {
        // False before init.
        boolean isNative = false;
        if (mIOta != null) {
            isNative = mIOta.isNative();
        }
        Log.d(TAG, "isNative: " + isNative);
        return isNative;
    }

    /**
     * Null before init, the fixed string "ella" for the other backend, else the XrealGlasses
     * firmware version for id 2, the same id setReportInfo uses for dp.
     */
    public String readDpVersion() {
        if (mIOta == null) {
            return null;
        }
        String dpVersion;
        if(mIOta instanceof XrealGlasses){
            dpVersion = ((XrealGlasses)mIOta).NROTAGetFwVersion(2,null);
        }else {
            dpVersion = "ella";
        }
        return dpVersion;
    }
}
