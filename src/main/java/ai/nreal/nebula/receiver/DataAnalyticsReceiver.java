package ai.nreal.nebula.receiver;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Network-change receiver for analytics: on each connectivity broadcast it tells its listener the
 * network type now in use ("wifi", "mobile" or "no").
 */
public class DataAnalyticsReceiver extends BroadcastReceiver {
    private static final String TAG = DataAnalyticsReceiver.class.getSimpleName();

    public interface NetworkStateListener {
        void onNetworkChanged(String networkStatus);
    }

    private final NetworkStateListener listener;

    public DataAnalyticsReceiver(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        String networkType = NetworkUtils.getNetworkType();
        Log.i(TAG, "onReceive: network = " + networkType);
        listener.onNetworkChanged(networkType);
    }
}
