/*
 * Callback that authenticateCompat gives to WebViewLoader on API 21 and up; it turns the loader's
 * outcome into either a scheduled AuthTask or a final result for the listener. A network that
 * arrives with more than 100 of the budget left schedules the task with the remainder. Errors,
 * loader timeouts and a spent budget cancel the loader and report a result instead, the first two
 * also through TraceLogger.
 */
package cn.com.chinatelecom.account.api.auth;

import android.net.Network;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

import org.json.JSONObject;

final class TimeoutCallback implements AuthStep {
    private CtSetting setting;
    private ResultListener listener;
    /**
     * Total budget for the whole attempt, taken from CtSetting.getTotalTimeout; the elapsed time
     * reported by the loader is subtracted from it.
     */
    private int timeoutMillis;
    private String payload;
    private String traceId;
    private String operator;
    private int type;
    private AuthSession owner;

    TimeoutCallback(AuthSession session, int timeout, String ts, CtSetting setting, ResultListener listener, String traceId, String auth, int type) {
        this.owner = session;
        this.timeoutMillis = timeout;
        this.payload = ts;
        this.setting = setting;
        this.listener = listener;
        this.traceId = traceId;
        this.operator = auth;
        this.type = type;
    }

    /**
     * On a loader failure this cancels the loader and reports code 80800 with a fixed 2500
     * duration in the trace; the listener gets the result directly if it is non-null.
     */
    @Override
    public final void onError() {
        if (owner.loader != null) {
            owner.loader.cancel();
        }
        String msg = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ResultCodes.MSG_REQUEST_TIMEOUT);
        cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).code(80800).message(msg).duration(2500L).detail("");
        cn.com.chinatelecom.account.api.util.TraceLogger.end(traceId);
        String result = cn.com.chinatelecom.account.api.util.ResultCodes.buildResult(80800, msg, traceId);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * When the loader gives up waiting, this reports code 80801 and uses the elapsed time the
     * loader measured as the trace duration.
     */
    @Override
    public final void onTimeout(long elapsed) {
        if (owner.loader != null) {
            owner.loader.cancel();
        }
        String msg = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ResultCodes.MSG_TIMEOUT);
        cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).code(80801).message(msg).duration(elapsed).detail("");
        cn.com.chinatelecom.account.api.util.TraceLogger.end(traceId);
        String result = cn.com.chinatelecom.account.api.util.ResultCodes.buildResult(80801, msg, traceId);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public final void onNetworkReady(Network network, long elapsed) {
        // For example, a 5000 budget with 1200 elapsed leaves 3800, which becomes the AuthTask's
        // timeout. With 4950 elapsed only 50 is left, which is not above 100, so the loader is
        // cancelled and the timeout result is posted instead of starting a request.
        long remain = timeoutMillis - elapsed;
        if (remain > 100) {
            owner.scheduleTask(payload, setting, network, listener, remain, traceId, operator, type);
        } else {
            if (owner.loader != null) {
                owner.loader.cancel();
            }
            JSONObject timeout = cn.com.chinatelecom.account.api.util.ResultCodes.timeoutResult();
            CtAuth.postResultOnMainThread(traceId, timeout, listener);
        }
        // The elapsed loader time is recorded on the trace in both branches, after the task is
        // scheduled or the timeout posted.
        cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).duration(elapsed);
    }
}
