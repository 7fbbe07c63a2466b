/*
 * Handles the broadcast that answers each USB permission request for the glasses' devices. A grant
 * counts only if the intent says so and UsbManager confirms it for the device the intent carries.
 * It then sets the matching flag in api; during an MCU or OV580 update, a first tty, HID or OV580
 * grant instead hands control to ota and the native layer and stops there. Otherwise the receiver
 * requests the next missing permission, collecting grants one broadcast at a time. Once none are
 * missing it chooses tty or HID mode and reports the connection once through api.g_cb; a denial is
 * recorded and reported to the app.
 */
package ai.nreal.glasses.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class permission extends BroadcastReceiver {
    private static final String TAG = "Glasses.permission";

    /**
     * While false, the RGB device plays no part in deciding that all permissions are held.
     */
    boolean g_rgb_check = false;
    public static api g_api = null;
    /**
     * Set once the request chain first finishes with no update running; later grants then stop
     * before the connect step.
     */
    public static boolean flag = false;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();

            String usb_type = null;

            g_api = api.getInstance(ctx, null);

                // Maps the action to the device type name passed to the app callbacks; an unknown
                // action leaves it null and sets no permission flag.
                if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_TTY")) {
                    usb_type = "tty";
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO")) {
                    usb_type = "audio";
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_OV580")) {
                    usb_type = "video";
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_HID")) {
                    usb_type = "hid";
                } else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_RGB")) {
                    usb_type = "rgb";
                }
            // Both checks must pass: the intent's grant flag and UsbManager.hasPermission for the
            // device it carries.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && isGrantedBySystem(intent)) {
                XLog.d(TAG, "USB  " + usb_type + " permission granted");
                api.cur_require_permission = "";
                api.cur_require_dev = null;

                    if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_TTY")) {
                        // During an MCU update, the first tty grant calls ota's
                        // reinit_glasses(false) and native_mcu_notify, then returns without the
                        // app callback or further requests.
                        if(ota.mcu_ota_flag&&!g_api.permission_mcu) {
                            XLog.d(TAG, "notify mcu tty");
                            g_api.permission_mcu = true;
                            ota.getInstance(ctx).reinit_glasses(false);
                            g_api.native_mcu_notify(true);
                            return;
                        }
                        g_api.permission_mcu = true;
                    }

                    else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_AUDIO")) {
                        // An audio grant during an audio update releases ota's lock but still goes
                        // on to the callback and the request chain.
                        if(ota.audio_ota_flag) {
                            XLog.d(TAG, "notify audio");
                            g_api.permission_audio = true;
                            ota.getInstance(ctx).ov_lock_release();
                        }
                        g_api.permission_audio = true;
                    }

                    else if (action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_OV580")) {
                        // During an OV580 update, the first OV580 grant releases ota's lock and
                        // notifies native code, then returns early like the tty case.
                        if(ota.ovOtaing &&!g_api.permission_ov) {
                            g_api.permission_ov = true;
                            ota.getInstance(ctx).ov_lock_release();
                            XLog.d(TAG, "notify ov");
                            g_api.native_ov580_notify(true);
                            return;
                        }
                        g_api.permission_ov = true;
                    }
                    else if(action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_HID")) {

                        // HID counterpart of the tty case, calling reinit_glasses with true.
                        if(ota.mcu_ota_flag&&!g_api.permission_mcu) {
                            g_api.permission_mcu = true;
                            ota.getInstance(ctx).reinit_glasses(true);
                            g_api.native_mcu_notify(true);
                            XLog.d(TAG, "notify mcu done");
                            return ;
                        }
                        g_api.permission_mcu = true;
                    }

                    else if(action.equals("ai.nreal.glasses.control.Sdk.GRANT_USB_RGB")) {
                        g_api.permission_rgb = true;
                    }

                if(api.g_cb != null){
                    api.g_cb.onPermission(usb_type, true);
                }

                XLog.d(TAG, "permission -- mcu: " + ota.mcu_ota_flag
                        + ", ov: " + ota.ovOtaing
                        + ", flag: " + flag
                        + ", isOtaing: " + ota.isOtaing
                );

                // request the next missing permission, one device at a time
                    if (!g_api.permission_ov && api.mOv580Device != null) {
                        // Order: OV580 (request code 2), RGB (1), tty (4), HID (3), audio (0). Tty
                        // and HID share permission_mcu, so HID is asked for only when no tty
                        // device is present.
                        XLog.d(TAG, "request ov permission======");
                        g_api.request_permission(ctx, 2);
                        return ;
                    } else if (g_api.permission_rgb == false && api.mRgbDevice != null) {
                        XLog.d(TAG, "request rgb permission======");
                        g_api.request_permission(ctx, 1);
                        return ;
                    } else if (g_api.permission_mcu == false && api.mTtyDevice != null) {
                        XLog.d(TAG, "request tty permission======");
                        g_api.request_permission(ctx, 4);
                        return ;
                    } else if (g_api.permission_mcu == false && api.mHidDevice != null) {
                        XLog.d(TAG, "request hid permission======");
                        g_api.request_permission(ctx, 3);
                        return ;
                    } else if (g_api.permission_audio == false && api.mAudioDevice != null) {
                        XLog.d(TAG, "request audio permission======");
                        g_api.request_permission(ctx, 0);
                        return ;
                    } else if (ota.mcu_ota_flag==true || ota.ovOtaing ==true || flag==true){
                        return ;
                    }
                    flag = true;

                // By precedence this reads as (OV580, audio and HID devices present and granted,
                // plus RGB when g_rgb_check is set) or (a tty device present with permission_mcu);
                // for example, a granted tty device alone satisfies it.
                if(g_api.permission_ov && api.mOv580Device !=null && g_api.permission_audio && api.mAudioDevice!=null &&
                      g_api.permission_mcu && api.mHidDevice!=null &&
                        (api.mRgbDevice!=null && g_api.permission_rgb && g_rgb_check || g_rgb_check == false )
                        ||  g_api.permission_mcu && api.mTtyDevice!=null
                ) {
                        // A tty device wins over HID whenever its permission is held.
                        if(g_api.permission_mcu && api.mTtyDevice!=null) {
                            api.mcu_mode = false;         // tty mode
                        }
                        else {
                            api.mcu_mode = true;     // hid mode
                        }
                        XLog.d(TAG, "got all permission, to open fd");
                        Log.w("Light" , "Glasses plug in app exit = " + api.app_exit);
                        if(api.g_cb != null) {
                            // Connection type 2 for a tty device and 1 otherwise, passed along
                            // with api's display state.
                            if(api.mTtyDevice != null)
                                api.g_cb.onConnect(2,api.dp_state);
                            else
                                api.g_cb.onConnect(1,api.dp_state);
                        }
                    }
            } else {
                Log.d(TAG, "USB  " + usb_type + " permission denied, notify APP");
                // The denied action is kept in api, and the app is told unless it is exiting.
                api.denied_permission = action;
                if(api.g_cb != null) {
                    if (!api.app_exit)
                        api.g_cb.onPermission(usb_type, false);
                }
            }
        }catch(Exception e)
        {
            // Any failure, such as a null action reaching equals, is only logged.
            XLog.d(TAG, "onReceive: " + e.getMessage());
        }
    }

    /**
     * False when the intent carries no device or api has no UsbManager.
     */
    private static boolean isGrantedBySystem(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return device != null && api.mUsbManager != null && api.mUsbManager.hasPermission(device);
    }
}
