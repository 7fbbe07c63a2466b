/*
 * Finds the glasses' USB interfaces, checks this app's permission for them, and binds to a glasses
 * service so commands can be sent to it and its events received. polling_device fills the static
 * device fields and the UsbManager, and permission_device reads them afterwards. connect_glasses
 * starts an asynchronous bind. When the service connects, the binder interface is stored,
 * EventReceiver is registered to pass events on to the caller's callback, and a death link clears
 * the interface if the service process dies. command, need_ota, glasses_ota and start_sdk all go
 * through that interface, so they only reach the service between a completed connect and a
 * disconnect.
 */
package ai.nreal.glasses.control.Sdk;

import ai.nreal.glasses.api.nlog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class glasses_api {
    private static final String TAG = "Glasses.SDK";

    /**
     * Remote command interface; non-null only between onServiceConnected and a disconnect, binder
     * death or onServiceDisconnected.
     */
    private IGlassesCommand Command_intf;
    private IEvent_cb call_back = null;
    /**
     * Holds the return value of bindService, so unbindService is only called for a bind that was
     * accepted.
     */
    private boolean isConnected = false;
    private static UsbManager mUsbManager = null;
    /**
     * Device fields are static, so every instance shares the result of the most recent poll.
     */
    public static UsbDevice mOV580Devic = null;
    public static UsbDevice mRGBDevice = null;
    public static UsbDevice mAudioDevice = null;
    public static UsbDevice mHidDevice = null;
    public static UsbDevice mTtyDevice = null;
    private static int cur_pid = 0;

    private static nlog logger;

    public void set_pid(int pid) {
        cur_pid = pid;
    }

    public int get_pid() {
        return cur_pid;
    }

    /**
     * Scans the attached USB devices up to 8 times, sleeping one second after each pass that
     * fails, so it can block for about 8 seconds before returning false. Success needs the ov
     * device, the audio device and at least one light device (hid or tty); rgb is recorded but not
     * required here. The found flags are never reset between passes, so a device seen on an
     * earlier pass still counts on a later one. Must run on a thread that may block.
     */
    public boolean polling_device(Context context) {
        int audio_found = 0, ov_found = 0, hid_found = 0;
        int tty_found = 0;
        boolean result = false;

        // Clears the previous poll's results first, so a device that was unplugged does not stay
        // referenced.
        mOV580Devic = null;
        mAudioDevice = null;
        mRGBDevice = null;
        mHidDevice = null;
        mTtyDevice = null;

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Each pass reads a fresh device list, so a device that enumerates late can still be
        // picked up on a later pass.
        for (int m = 0; m < 8; m++) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            nlog.i(TAG, deviceList.size() + " devices");
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                nlog.i(TAG, usbDevice.getDeviceName());
                nlog.i(TAG,String.format("polling 0x%X 0x%X",usbDevice.getVendorId(),usbDevice.getProductId()));
                // Matched on vendor id alone, unlike the others, so any device from that vendor is
                // taken as the ov device; when several match, the last one iterated wins.
                if(usbDevice.getVendorId()==0x05a9){
                    nlog.d(TAG,"found ov device");
                    mOV580Devic = usbDevice;
                    ov_found = 1;
                    continue;
                }
                if(usbDevice.getVendorId()==0x0bda&& usbDevice.getProductId()==0x4b77){
                    nlog.d(TAG,"found audio device");
                    mAudioDevice = usbDevice;
                    audio_found = 1;
                    continue;
                }
                if((usbDevice.getVendorId()==0x0817)&& (usbDevice.getProductId()==0x0909)){
                    nlog.d(TAG,"found rgb device");
                    mRGBDevice = usbDevice;
                    continue;
                }
                if((usbDevice.getVendorId()==0x0486)&& (usbDevice.getProductId()==0x573c)){
                    nlog.d(TAG,"found light hid device");
                    mHidDevice = usbDevice;
                    hid_found = 1;
                    continue;
                }
                if((usbDevice.getVendorId()==0x0483)&& (usbDevice.getProductId()==0x5740)){
                    nlog.d(TAG,"found light tty device");
                    mTtyDevice = usbDevice;
                    tty_found = 1;
                    continue;
                }
            }

            // a light device (hid or tty), the ov device and the audio device are required
            if((hid_found==1||tty_found==1)&&ov_found ==1&&audio_found==1) {
                result=true;
                break;
            }
            // Also runs after the 8th failed pass, so the final second is spent waiting before
            // returning false.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses the devices and UsbManager saved by polling_device, so call that first. A null device
     * counts as having no permission. Unlike polling_device, rgb permission is required here too.
     * True only when rgb, ov and audio all have permission and at least one of hid or tty does;
     * for example, hid missing but tty granted still passes.
     */
    public boolean permission_device( ){
        int rgb_found = 0, audio_found = 0, ov_found = 0, hid_found = 0;
        int tty_found = 0;
        boolean result = false;

        if(mAudioDevice!=null) {
            if (mUsbManager.hasPermission(mAudioDevice)) {
                audio_found = 1;
                nlog.d(TAG, "we have audio device permission");
            } else {
                nlog.d(TAG, "we don't have audio device permission");
            }
        }
        else {
            nlog.d(TAG, "we don't have audio device permission");
        }
        if(mRGBDevice!=null) {
            if (mUsbManager.hasPermission(mRGBDevice)) {
                rgb_found = 1;
                nlog.d(TAG, "we have rgb device permission");
            } else {
                nlog.d(TAG, "we don't have rgb device permission");
            }
        }
        else {
            nlog.d(TAG, "we don't have rgb device permission");
        }
        if(mOV580Devic!=null) {
            if (mUsbManager.hasPermission(mOV580Devic)) {
                ov_found = 1;
                nlog.d(TAG, "we have ov device permission");
            } else {
                nlog.d(TAG, "we don't have ov device permission");
            }
        }
        else {
            nlog.d(TAG, "we don't have ov device permission");
        }

        if(mHidDevice!=null) {
            if (mUsbManager.hasPermission(mHidDevice)) {
                hid_found = 1;
                nlog.d(TAG, "we have hid device permission");
            } else {
                nlog.d(TAG, "we don't have hid device permission");
            }
        }
        else {
            nlog.d(TAG, "we don't have hid device permission");
        }

        if(mTtyDevice!=null) {
            if (mUsbManager.hasPermission(mTtyDevice)) {
                tty_found = 1;
                nlog.d(TAG, "we have tty device permission");
            } else {
                nlog.d(TAG, "we don't have tty device permission");
            }
        }
        else {
            nlog.d(TAG, "we don't have tty device permission");
        }

        if(rgb_found==0||ov_found ==0||audio_found==0||(tty_found==0&&hid_found==0)) {
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Binds to the service class in pkgname, or in the caller's own package when pkgname is null.
     * With bind flags 0 (no BIND_AUTO_CREATE) the bind does not create the service itself, so the
     * connection only arrives while the service is running. The result comes later through
     * mServiceConnection. A null callback leaves any earlier callback in place.
     */
    public void connect_glasses(nlog Tlog, String pkgname ,Context con ,IEvent_cb callback) {
        logger = Tlog;
        ComponentName mComponentName;
        if (pkgname != null) {
            nlog.d(TAG, "to connect " + con.getPackageName() + "/ai.nreal.glasses.api.service");
            mComponentName = ComponentName.unflattenFromString((pkgname + "/ai.nreal.glasses.api.service"));
        } else {
            mComponentName = ComponentName.unflattenFromString((con.getPackageName() + "/ai.nreal.glasses.api.service"));
            nlog.d(TAG, "to connect " + con.getPackageName() + "/ai.nreal.glasses.api.service");
        }
        if (mComponentName == null) {
            nlog.e(TAG, "Empty component name.");
            return;
        }
        Intent mIntent = new Intent();
        mIntent.setClassName(mComponentName.getPackageName(), mComponentName.getClassName());
        // Binding through the application context lets the binding outlive the caller's context;
        // disconnect_glasses unbinds through the same application context, as unbindService
        // requires.
        isConnected = (con.getApplicationContext()).bindService(mIntent, mServiceConnection, 0);
        nlog.d(TAG, "isConnected get is "+ isConnected);
        if (callback != null) {
            call_back = callback;
        }
    }

    /**
     * Undoes connect_glasses in order: it unregisters the listener, drops the death link and
     * clears the interface, then unbinds. Safe to call when nothing is bound.
     */
    public void disconnect_glasses(Context con) {
        if (Command_intf != null) {
            // Unregistering needs a live remote process; if it has died, that step is skipped but
            // local cleanup still runs.
            if (Command_intf.asBinder().isBinderAlive() == true) {
                try {
                    Command_intf.unregisterReceiveListener(EventReceiver);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            try {
                // unlinkToDeath throws NoSuchElementException when no link exists, for example if
                // linkToDeath failed in onServiceConnected.
                Command_intf.asBinder().unlinkToDeath(deathRecipient, 0);
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
            Command_intf = null;
        }
        nlog.d(TAG, "isConnected in di1c "+ isConnected);
        if (isConnected) {
            (con.getApplicationContext()).unbindService(mServiceConnection);
            isConnected = false;
        }
    }

    /**
     * Receives events from the service on binder threads and forwards each to call_back. If no
     * callback is set, events are dropped. onDisconnect passes no flag on to the callback.
     */
    private IGlassesEvent EventReceiver = new IGlassesEvent.Stub() {
        @Override
        public void onEventRcv(byte[] rcvdata) throws RemoteException {
            if (call_back != null) {
                nlog.d(TAG, "onEvent");
                call_back.onEvent(rcvdata);
            }
        }

        @Override
        public void onProgress(int progress) {
            if (call_back != null) {
                nlog.d(TAG, "onProgress");
                call_back.onProgress(progress);
            }
        }

        @Override
        public void onFinish(boolean isDone) {
            if (call_back != null) {
                nlog.d(TAG, "onFinish");
                call_back.onFinish(isDone);
            }
        }

        @Override
        public void onConnect(int flag) {
            if (call_back != null) {
                nlog.d(TAG, "onConnect "+flag);
                call_back.onConnect(flag);
            }
        }

        @Override
        public void onDisconnect(int flag) {
            if (call_back != null) {
                nlog.d(TAG, "onD1isconnect "+flag);
                call_back.onDisconnect();
            }
        }
    };
    /**
     * On service process death, removes its own link and clears the interface, so later command
     * calls return "" and need_ota returns false instead of reaching a dead binder.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            nlog.d(TAG, "binderDied");
            if (Command_intf == null) {
                return;
            }
            Command_intf.asBinder().unlinkToDeath(this, 0);
            Command_intf = null;
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            nlog.d(TAG, "bind glasses service ok");
            // Registration and the death link happen only here, so events start flowing only once
            // the bind completes.
            Command_intf = IGlassesCommand.Stub.asInterface(service);
            try {
                Command_intf.registerReceiveListener(EventReceiver);
                Command_intf.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the interface; the death link and the binding stay in place until
            // disconnect_glasses.
            Command_intf = null;
        }
    };

    /**
     * Sends cmd_id (one of the GLASSES_CMD_ constants) with a JSON payload and returns the
     * service's reply. Returns "" if the call fails, including when no service is bound, because
     * the resulting NullPointerException is caught by the Throwable clause.
     */
    public String command(int cmd_id, String json_string) {
        String res = "";
        try {
            String cmd_string = json_string;
            res = Command_intf.command_exec(cmd_id, cmd_string);
            nlog.d(TAG, "result is " + res);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // e.g. service not bound yet: fall through and return what we have
        }
        return res;
    }

    /**
     * Returns false both when the service answers no and when the call cannot be made, so false
     * alone does not show that the service was asked.
     */
    public boolean need_ota(String version) {
        try {
            return Command_intf.need_ota(version);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // e.g. service not bound yet
        }
        return false;
    }

    /**
     * Only RemoteException is caught, so calling this before the service is bound throws
     * NullPointerException to the caller.
     */
    public void glasses_ota(String url) {
        try {
            Command_intf.glasses_do_ota(url);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as glasses_ota: requires a bound service, otherwise a NullPointerException reaches the
     * caller.
     */
    public void start_sdk() {
        try {
            Command_intf.start_sdk();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command ids passed as cmd_id to command(); the service interprets them.
     */
    public static final int GLASSES_CMD_GET_BRIGHTNESS = 0;
    public static final int GLASSES_CMD_SET_BRIGHTNESS = 1;
    public static final int GLASSES_CMD_GET_2D3D = 2;
    public static final int GLASSES_CMD_SET_2D3D = 3;
    public static final int GLASSES_CMD_GET_PSENSOR_CLOSED = 4;
    public static final int GLASSES_CMD_SET_PSENSOR_CLOSED = 5;
    public static final int GLASSES_CMD_GET_PSENSOR_NON_CLOSED = 6;
    public static final int GLASSES_CMD_SET_PSENSOR_NON_CLOSED = 7;
    public static final int GLASSES_CMD_GET_HOST_ID = 8;
    public static final int GLASSES_CMD_SET_HOST_ID = 9;
    public static final int GLASSES_CMD_SET_DUTY = 10;
    public static final int GLASSES_CMD_GET_DUTY = 11;
    public static final int GLASSES_CMD_SET_POWER_MODE = 12;
    public static final int GLASSES_CMD_GET_SLAM_CONFIG = 13;
    public static final int GLASSES_CMD_SET_SLAM_CONFIG = 14;
    public static final int GLASSES_CMD_SET_REBOOT_FLAG = 15;
    public static final int GLASSES_CMD_SET_UPGRADE = 16;
    public static final int GLASSES_CMD_GET_VERSION = 17;
    public static final int GLASSES_CMD_GET_7211_VERSION = 18;
    public static final int GLASSES_CMD_GET_GLASSES_ID = 19;
    public static final int GLASSES_CMD_GET_TEMP = 20;
    public static final int GLASSES_CMD_GET_LIGHT_SWITCH = 21;
    public static final int GLASSES_CMD_SET_LIGHT_SWITCH = 22;
    public static final int GLASSES_CMD_SET_SONY_REBOOT = 23;
}
