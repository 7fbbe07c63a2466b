/*
 * Positive status codes for account flows: success, general error, expiry, not logged in, user
 * cancel, email verification and quick-login outcomes.
 */
package ai.nreal.commonaccount.error;

public interface ErrorCode {
    int CODE_SUCCESS = 200;
    int CODE_ERROR = 500;
    int CODE_EXPIRED = 1001;
    int CODE_ACCOUNT_NOR_LOGIN = 1002;
    int CODE_AUTHING_EXPIRED = 2020;
    //用户取消
    int CODE_CANCEL = 600;
    int CODE_VERIFICATION_EMAIL = 700;

    int CODE_OTHER_LOGIN = 16666;
    int CODE_QUICK_LOGIN_ERROR = 17777;
    int CODE_QUICK_LOGIN_SUCCESS_TO_AUTHING = 18888;
    int CODE_QUICK_LOGIN_PREFETCH_SUCCESS = 19999;
}
