// Stand-in for a carrier's one-tap login library: a new trace id per authentication, and the device's id.
package cn.com.chinatelecom.account.api.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public final class SessionIds {
    public static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
