// Stand-in for the Auth0 sign-in library: the browser sign-in and sign-out. No browser shows the tenant's pages here, so each one ends as if the user closed the browser.
package com.auth0.android.provider;

import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public class WebAuthProvider {
    private static AuthenticationException closed() {
        return new AuthenticationException(AuthenticationException.CANCELED,
                "The user closed the browser app and the authentication was canceled.", 0);
    }

    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static LogoutBuilder logout(Auth0 account) {
        return new LogoutBuilder(account);
    }

    public static class Builder {
        final Auth0 account;
        final Map<String, Object> parameters = new HashMap<>();
        String scheme = "https";

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder withParameters(Map<String, Object> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public Builder withScope(String scope) {
            parameters.put("scope", scope);
            return this;
        }

        public Builder withAudience(String audience) {
            parameters.put("audience", audience);
            return this;
        }

        public Builder withConnection(String connection) {
            parameters.put("connection", connection);
            return this;
        }

        /**
         * onFailure runs before start returns, and the scheme and parameters are ignored; Auth0's
         * library opens the browser and answers only later, once the user leaves it.
         */
        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            callback.onFailure(closed());
        }
    }

    public static class LogoutBuilder {
        final Auth0 account;
        String scheme = "https";

        LogoutBuilder(Auth0 account) {
            this.account = account;
        }

        public LogoutBuilder withScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public void start(Context context, Callback<Void, AuthenticationException> callback) {
            callback.onFailure(closed());
        }
    }
}
