// Stand-in for the Auth0 sign-in server (not rebuilt): each domain's users and refresh tokens, kept in this process.
package com.auth0.android.authentication;

import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Tenant {
    private static final Map<String, Tenant> TENANTS = new HashMap<>();

    private static final class User {
        final String id = "auth0|" + UUID.randomUUID();
        final String email;
        final String password;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /** connection + "/" + email -> user */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();

    static synchronized Tenant of(String domain) {
        return TENANTS.computeIfAbsent(domain, d -> new Tenant());
    }

    synchronized Credentials login(String email, String password, String connection, String scope) {
        User user = users.get(connection + "/" + email);
        if (user == null || password == null || !user.password.equals(password)) {
            throw new AuthenticationException("invalid_grant", "Wrong email or password.", 403);
        }
        return issue(user, scope != null && scope.contains("offline_access"));
    }

    synchronized Credentials signUp(String email, String password, String connection, String scope) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new AuthenticationException("invalid_signup", "Missing email or password.", 400);
        }
        if (users.containsKey(connection + "/" + email)) {
            throw new AuthenticationException("invalid_signup", "The user already exists.", 400);
        }
        users.put(connection + "/" + email, new User(email, password));
        return login(email, password, connection, scope);
    }

    /**
     * Only checks that the user exists on the connection, and throws invalid_request with status
     * 400 when it does not; this stub sends no change-password email, unlike the Auth0 server,
     * which emails the user a link to reset the password.
     */
    synchronized void resetPassword(String email, String connection) {
        if (!users.containsKey(connection + "/" + email)) {
            throw new AuthenticationException("invalid_request", "The user does not exist.", 400);
        }
    }

    synchronized Credentials renew(String refreshToken) {
        User user = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (user == null) {
            throw new AuthenticationException("invalid_grant", "Unknown or invalid refresh token.", 403);
        }
        return new Credentials(UUID.randomUUID().toString(), null, new UserProfile(user.id, user.email));
    }

    private Credentials issue(User user, boolean offline) {
        String refreshToken = null;
        if (offline) {
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, user);
        }
        return new Credentials(UUID.randomUUID().toString(), refreshToken, new UserProfile(user.id, user.email));
    }
}
