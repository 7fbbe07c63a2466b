// Stand-in for the Auth0 sign-in library: the tenant's authentication API (sign-in, sign-up, password reset, token renewal), answered by the in-process Tenant.
package com.auth0.android.authentication;

import com.auth0.android.Auth0;
import com.auth0.android.callback.Callback;
import com.auth0.android.request.Request;
import com.auth0.android.result.Credentials;

public class AuthenticationAPIClient {
    private final Tenant tenant;

    public AuthenticationAPIClient(Auth0 auth0) {
        tenant = Tenant.of(auth0.getDomain());
    }

    public AuthenticationRequest login(String email, String password, String connection) {
        return new AuthenticationRequest(scope -> tenant.login(email, password, connection, scope));
    }

    public AuthenticationRequest signUp(String email, String password, String connection) {
        return new AuthenticationRequest(scope -> tenant.signUp(email, password, connection, scope));
    }

    /**
     * resetPassword only checks that the user exists and sends nothing, unlike Auth0, whose server
     * mails the user a link to change the password.
     */
    public Request<Void, AuthenticationException> resetPassword(String email, String connection) {
        return callback -> {
            try {
                tenant.resetPassword(email, connection);
            } catch (AuthenticationException e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(null);
        };
    }

    public Request<Credentials, AuthenticationException> renewAuth(String refreshToken) {
        return new AuthenticationRequest(scope -> tenant.renew(refreshToken));
    }
}
