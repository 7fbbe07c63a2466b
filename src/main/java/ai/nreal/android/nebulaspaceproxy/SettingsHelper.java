/*
 * Gathers device-state helpers for an activity: watching system settings, stream volume, airplane
 * mode, Wi-Fi and cell signal, mobile data, battery temperature, language and display cutout
 * layout. Instance methods use the activity's content resolver and AudioManager; the rest are
 * static and take a Context. At most one SettingsContentObserver is registered at a time, replaced
 * or removed by setSettingsChangeListener and unregisterListener.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SettingsHelper {
    private static final String TAG = "SettingsHelper";

    private Activity mActivity;
    /**
     * Null whenever no settings listener is registered.
     */
    private SettingsContentObserver mSettingsContentObserver;
    private AudioManager mAudioManager;

    public SettingsHelper(Activity activity) {
        mActivity = activity;
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        // Any earlier observer is removed first, so repeated calls never leave two registered.
        if (mSettingsContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver = null;
        }

        if (listener != null) {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one.
            mSettingsContentObserver = new SettingsContentObserver(mActivity, new Handler());
            mSettingsContentObserver.setSettingsChangeListener(listener);
            // Descendants are included, so a change to any row under Settings.System triggers the
            // listener.
            mActivity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        }
    }

    public void unregisterListener() {
        if (mSettingsContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver = null;
        }
    }

    public void setVolume(final int streamType, final int volume) {
        Log.d(TAG, "setVolume: streamType = " + streamType + ", volume" + volume);
        // The flag removes any queued or playing volume-change sound or vibration.
        mAudioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public int getMaxVolume(final int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }

    public int getVolume(final int streamType) {
        int volume = mAudioManager.getStreamVolume(streamType);
        Log.d(TAG, "getVolume: streamType = " + streamType + ", volume = " + volume);
        return volume;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * 获取wifi的强度
     *
     * @param numLevels The number of buckets to split the range into.
     * @return the level of the signal, starting at zero.
     */
    public static int getWifiStrength(Context context, int numLevels) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Activity.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Maps the RSSI into numLevels buckets; with numLevels 5 the result is 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numLevels);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Activity.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();

    }

    public static int getCellSignalStrength(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Return codes: a level of 0 or more from the first cell entry, -1 for an empty list, -2
        // for any Throwable while reading, -3 when the SIM is not ready.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            SignalStrength signalStrength = tm.getSignalStrength();
            // The catch covers Throwable, so a null SignalStrength or a missing method also gives
            // -2.
            try {
                List<CellSignalStrength> signalStrengths = signalStrength.getCellSignalStrengths();
                return signalStrengths.size() > 0 ? signalStrengths.get(0).getLevel() : -1;
            } catch (Throwable e) {
                return -2;
            }
        } else {
            return -3;
        }
    }

    public static boolean getDataEnabled(Context context) throws Exception {
        // Checks the data state of the default subscription.
        return getDataEnabled(SubscriptionManager.getDefaultSubscriptionId(), context);
    }

    public static boolean getDataEnabled(int subId, Context context) throws Exception {
        boolean retVal = false;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Calls the method by reflection; any exception, including a missing method or a null
            // result, is printed and gives false.
            Method getDataEnabled = telephonyManager.getClass().getDeclaredMethod("getDataEnabled", int.class);
            if (null != getDataEnabled) {
                retVal = (Boolean) getDataEnabled.invoke(telephonyManager, subId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    public static float getBatteryTemperature(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery intent without registering anything.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        // The extra is in tenths of a degree Celsius, so 325 becomes 32.5; a missing extra gives
        // 0.0.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
    }

    public static String getCurrentLanguage() {
        // Returns just the language code, for example "en" for an en-US default.
        return Locale.getDefault().getLanguage();
    }

    public static void setWindowLayoutInDisplayCutoutModeWithShortEdges(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setWindowLayoutInDisplayCutoutModeWithShortEdges");
            // Window attributes are changed on the UI thread; below Android P the call does
            // nothing.
            activity.runOnUiThread(() -> {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            });
        }
    }
}
