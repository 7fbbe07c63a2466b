// Stand-in for a carrier's one-tap login library: the loader's callback on Android before 5.0 (API 21), where no Network can be asked for; this app's minimum is API 26, so nothing reaches it.
package cn.com.chinatelecom.account.api.auth;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

final class UrlLoadCallback {
    UrlLoadCallback(AuthSession session, int timeout, String ts, CtSetting setting, ResultListener listener, String traceId, String auth, int type) {
    }
}
