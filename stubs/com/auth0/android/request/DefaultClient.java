// Stand-in for the Auth0 sign-in library: the networking client's settings (timeouts, headers, logging); the stand-in tenant answers in process.
package com.auth0.android.request;

import java.util.Map;

public class DefaultClient {
    public final int connectTimeout;
    public final int readTimeout;
    public final Map<String, String> defaultHeaders;
    public final boolean enableLogging;

    public DefaultClient(int connectTimeout, int readTimeout, Map<String, String> defaultHeaders, boolean enableLogging) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.defaultHeaders = defaultHeaders;
        this.enableLogging = enableLogging;
    }
}
