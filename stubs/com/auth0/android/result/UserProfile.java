// Stand-in for the Auth0 sign-in library: the signed-in user's id and email.
package com.auth0.android.result;

public class UserProfile {
    private final String id;
    private final String email;

    public UserProfile(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
