// Stand-in for the carrier one-tap login library: the answer to a number prefetch (the masked number, or an error).
package com.netease.nis.quicklogin.listener;

public interface QuickLoginPreMobileListener {
    void onGetMobileNumberSuccess(String maskNumber, String data);

    void onGetMobileNumberError(String accessCode, String data);
}
