// Stand-in for a carrier's one-tap login library: the settings of one HTTP request.
package cn.com.chinatelecom.account.api.net;

import android.net.Network;

public final class HttpOptions {
    final String operator;
    final String userAgent;
    final String host;
    final String traceId;
    final Network network;
    final int connectTimeout;
    final int readTimeout;

    HttpOptions(HttpConfig2 c) {
        operator = c.operator;
        userAgent = c.userAgent;
        host = c.host;
        traceId = c.traceId;
        network = c.network;
        connectTimeout = c.connectTimeout;
        readTimeout = c.readTimeout;
    }
}
