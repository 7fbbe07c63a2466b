// Stand-in for the Auth0 sign-in library: a request to the tenant, answered when started.
package com.auth0.android.request;

import com.auth0.android.callback.Callback;

public interface Request<T, U extends Exception> {
    void start(Callback<T, U> callback);
}
