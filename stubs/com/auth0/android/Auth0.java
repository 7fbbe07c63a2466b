// Stand-in for the Auth0 sign-in library (its AAR needs OkHttp 4, which this build's OkHttp 3 excludes): an account's client id and tenant domain.
package com.auth0.android;

import com.auth0.android.request.DefaultClient;

public class Auth0 {
    private final String clientId;
    private final String domain;
    private DefaultClient networkingClient = new DefaultClient(10, 10, new java.util.HashMap<>(), false);

    public Auth0(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }

    public DefaultClient getNetworkingClient() {
        return networkingClient;
    }

    public void setNetworkingClient(DefaultClient networkingClient) {
        this.networkingClient = networkingClient;
    }
}
