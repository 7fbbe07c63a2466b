// Stand-in for the Auth0 sign-in library: the tokens that a sign-in or a renewal gives, and the user.
package com.auth0.android.result;

public class Credentials {
    private final String accessToken;
    private final String refreshToken;
    private final UserProfile user;

    public Credentials(String accessToken, String refreshToken, UserProfile user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public UserProfile getUser() {
        return user;
    }
}
