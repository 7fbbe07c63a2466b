// Stand-in for a carrier's one-tap login library: the User-Agent of its requests.
package cn.com.chinatelecom.account.api.net;

import android.os.Build;

public final class UserAgentProvider {
    public static String userAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }
}
