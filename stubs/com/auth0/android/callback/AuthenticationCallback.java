// Stand-in for the Auth0 sign-in library: a callback whose failure is an AuthenticationException.
package com.auth0.android.callback;

import com.auth0.android.authentication.AuthenticationException;

public interface AuthenticationCallback<T> extends Callback<T, AuthenticationException> {
}
