// Stand-in for the Auth0 sign-in library: the result of a request or of a web sign-in.
package com.auth0.android.callback;

public interface Callback<T, U extends Exception> {
    void onSuccess(T result);

    void onFailure(U error);
}
