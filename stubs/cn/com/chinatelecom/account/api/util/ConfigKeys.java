// Stand-in for a carrier's one-tap login library: keys of its hidden strings (ResourceStrings) for its hosts.
package cn.com.chinatelecom.account.api.util;

public final class ConfigKeys {
    public static final int PROXY_HOST = 1;
    public static final int URL_MOBILE = 2;
    public static final int URL_OTHER = 3;
}
