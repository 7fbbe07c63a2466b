// Stand-in for a carrier's one-tap login library (only a fragment of it is in the app): the kinds of authentication.
package cn.com.chinatelecom.account.api;

public final class AuthType {
    public static final int MOBILE = 1;
}
