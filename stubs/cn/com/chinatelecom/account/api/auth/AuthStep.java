// Stand-in for a carrier's one-tap login library: what the network loader reports (no network, timed out, network ready).
package cn.com.chinatelecom.account.api.auth;

import android.net.Network;

interface AuthStep {
    void onError();

    void onTimeout(long elapsed);

    void onNetworkReady(Network network, long elapsed);
}
