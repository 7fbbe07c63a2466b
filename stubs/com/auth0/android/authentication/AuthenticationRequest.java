// Stand-in for the Auth0 sign-in library: a sign-in request with its audience, scope and extra parameters; the tenant answers it when started.
package com.auth0.android.authentication;

import com.auth0.android.callback.Callback;
import com.auth0.android.request.Request;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationRequest implements Request<Credentials, AuthenticationException> {
    interface Call {
        Credentials run(String scope);
    }

    private final Call call;
    private final Map<String, String> parameters = new HashMap<>();
    private String scope = "openid profile email";

    AuthenticationRequest(Call call) {
        this.call = call;
    }

    public AuthenticationRequest setAudience(String audience) {
        parameters.put("audience", audience);
        return this;
    }

    public AuthenticationRequest setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public AuthenticationRequest addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    /**
     * The callback runs on the calling thread before start returns, and the audience and added
     * parameters are never sent; Auth0's library makes a network request and answers on the main
     * thread.
     */
    @Override
    public void start(Callback<Credentials, AuthenticationException> callback) {
        Credentials credentials;
        try {
            credentials = call.run(scope);
        } catch (AuthenticationException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(credentials);
    }
}
