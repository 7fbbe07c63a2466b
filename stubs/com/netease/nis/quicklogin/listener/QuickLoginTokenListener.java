// Stand-in for the carrier one-tap login library: the answer to a one-tap login (the token and its access code, or an error).
package com.netease.nis.quicklogin.listener;

public interface QuickLoginTokenListener {
    void onGetTokenSuccess(String token, String accessCode);

    void onGetTokenError(String token, String data);
}
