/*
 * Integer result codes for account operations: 200 means success, and negative codes are grouped
 * by operation for login, logout, signup, token refresh, blocked accounts, password reset and
 * social login.
 */
package ai.nreal.commonaccount.error;

public class Auth0Error {
    public static final int success = 200;
    /**
     * Specific cases take the numbers just after their operation's base code, e.g. login_error
     * -10001 is followed by -10002 and -10003.
     */
    public static final int login_error = -10001;
    public static final int login_activation = -10002;
    public static final int login_wrong_email_or_password = -10003;
    public static final int logout_error = -10005;
    public static final int signup_error = -10025;
    public static final int signup_activation = -10026;
    public static final int signup_user_exists = -10027;
    public static final int refresh_token_error = -10030;
    public static final int refresh_token_invalid = -10031;
    public static final int account_blocked = -10035;
    public static final int reset_password_error = -10015;
    public static final int social_login_error = -10020;
    public static final int social_login_error_cancel = -10021;
}
