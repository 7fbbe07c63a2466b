// Stand-in for a carrier's one-tap login library: builds the settings of one HTTP request.
package cn.com.chinatelecom.account.api.net;

import android.net.Network;

public class HttpConfig2 {
    String operator;
    boolean keepAlive;
    String userAgent;
    String host;
    String traceId;
    Network network;
    int connectTimeout;
    int readTimeout;

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setHeader(boolean keepAlive, String userAgent, String host) {
        this.keepAlive = keepAlive;
        this.userAgent = userAgent;
        this.host = host;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public HttpOptions build() {
        return new HttpOptions(this);
    }
}
