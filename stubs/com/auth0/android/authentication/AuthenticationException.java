// Stand-in for the Auth0 sign-in library: a refusal from the tenant, with its error code, description and HTTP status.
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {
    public static final String CANCELED = "a0.authentication_canceled";
    private final String code;
    private final String description;
    private final int statusCode;

    public AuthenticationException(String code, String description, int statusCode) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
        this.statusCode = statusCode;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isCanceled() {
        return CANCELED.equals(code);
    }
}
