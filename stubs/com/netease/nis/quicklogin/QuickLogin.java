// Stand-in for the carrier one-tap login library (not served here): it reads the SIM's own number, and a one-tap login gives a token that the sign-in server exchanges for that number (verifyToken). No login page is shown here: onePass goes on as if the user tapped the login button.
package com.netease.nis.quicklogin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QuickLogin {
    private static final Map<String, String[]> TOKENS = new HashMap<>();
    private static QuickLogin instance;
    private final Context context;
    private final String businessId;
    private String number;
    private UnifyUiConfig uiConfig;

    private QuickLogin(Context context, String businessId) {
        this.context = context.getApplicationContext();
        this.businessId = businessId;
    }

    public static synchronized QuickLogin getInstance(Context context, String businessId) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new QuickLogin(context, businessId);
        }
        return instance;
    }

    public void prefetchMobileNumber(QuickLoginPreMobileListener listener) {
        String line = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            line = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            listener.onGetMobileNumberError("", e.getMessage());
            return;
        }
        if (TextUtils.isEmpty(line) || line.length() < 7) {
            number = null;
            listener.onGetMobileNumberError("", "no number for this SIM");
            return;
        }
        number = line;
        listener.onGetMobileNumberSuccess(line.substring(0, 3) + "****" + line.substring(line.length() - 4), "");
    }

    public void setUnifyUiConfig(UnifyUiConfig config) {
        uiConfig = config;
    }

    public void onePass(QuickLoginTokenListener listener) {
        if (number == null) {
            listener.onGetTokenError("", "number not prefetched");
            return;
        }
        String token = UUID.randomUUID().toString();
        String accessCode = UUID.randomUUID().toString();
        synchronized (TOKENS) {
            TOKENS.put(token, new String[]{accessCode, number});
        }
        listener.onGetTokenSuccess(token, accessCode);
    }

    public void quitActivity() {
    }

    /** The carrier's side: the number that token stands for, once; null for an unknown token. */
    public static String verifyToken(String token, String accessCode) {
        synchronized (TOKENS) {
            String[] issued = TOKENS.get(token);
            if (issued == null || !issued[0].equals(accessCode)) {
                return null;
            }
            TOKENS.remove(token);
            return issued[1];
        }
    }
}
