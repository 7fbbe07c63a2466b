// Stand-in for a carrier's one-tap login library: asks the system for the mobile-data network (requests to the carrier must go over it) and reports it, its absence or the time limit to an AuthStep.
package cn.com.chinatelecom.account.api.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;

final class WebViewLoader {
    private static final int NETWORK_TIMEOUT = 2500;
    private final ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback callback;

    WebViewLoader(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void load(AuthStep step) {
        long start = SystemClock.elapsedRealtime();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                step.onNetworkReady(network, SystemClock.elapsedRealtime() - start);
            }

            @Override
            public void onUnavailable() {
                step.onTimeout(SystemClock.elapsedRealtime() - start);
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            connectivity.requestNetwork(request, callback, NETWORK_TIMEOUT);
        } catch (RuntimeException e) {
            callback = null;
            step.onError();
        }
    }

    /** API < 21 only (see UrlLoadCallback). */
    void load(UrlLoadCallback step, String url) {
    }

    void cancel() {
        if (callback != null) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
            callback = null;
        }
    }
}
