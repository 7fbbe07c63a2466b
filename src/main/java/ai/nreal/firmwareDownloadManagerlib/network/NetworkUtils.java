/*
 * Reports connectivity through ConnectivityManager: whether the active network is connected, and a
 * label of "WiFi", "Mobile" or "NO". HttpConfig sends that label as the X-NR-Network header.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import ai.nreal.firmwareDownloadManagerlib.Logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final boolean DEBUG = true;
    /**
     * Cached from the first context that yields a manager; a null result is looked up again on the
     * next call.
     */
    private static ConnectivityManager sCM = null;

    private static ConnectivityManager getConnectivityManager(Context context) {
        try {
            if (sCM == null) {
                sCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sCM;
    }

    /**
     * Returns false when the manager is unavailable, when reading the active network throws, or
     * when no network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = null;
        try {
            ni = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.e("failed to get active networkinfo: " + e);
        }
        return (ni != null && ni.isConnected());
    }

    public static String getNetWorkType(Context context) {
        try {
            // This lookup bypasses the cached manager and asks the given context each time.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "NO";
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Without an available active network the answer is "NO", even before the per-type
            // states are checked.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return "NO";
            }

            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State state = wifiInfo.getState();
                if (state != null) {
                    // Wi-Fi wins: if it is connected or still connecting the result is "WiFi",
                    // even when mobile data is also up.
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "WiFi";
                    }
                }
            }
            // get the mobile network information
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null) {
                // check state
                NetworkInfo.State state = mobileInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "Mobile";
                    }
                }
            }

            return "NO";
        } catch (Exception e) {
            Logger.d("error: " + e);
        }
        return "NO";
    }
}
