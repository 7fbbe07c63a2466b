/*
 * Background task that performs one fetchInfo call for an AuthSession and delivers at most one
 * outcome to the listener. That outcome is the fetched result if the call finishes first, or an
 * 80000 cancellation result if the timeout cancels the task first. Both paths cancel the session's
 * loader afterwards when the task was given a Network.
 */
package cn.com.chinatelecom.account.api.auth;

import android.net.Network;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

import org.json.JSONObject;

final class AuthTask extends TimeoutTask {
    private Network network;
    private ResultListener listener;
    private String payload;
    private CtSetting setting;
    private String traceId;
    private String operator;
    private int type;
    /**
     * Read for its context, credentials and loader, and its timedOut flag is written under its
     * monitor.
     */
    private AuthSession owner;

    AuthTask(AuthSession session, long timeoutMillis, String ts, CtSetting setting, Network network, String traceId, String auth, int type, ResultListener listener) {
        super(timeoutMillis);
        this.owner = session;
        this.payload = ts;
        this.setting = setting;
        this.network = network;
        this.traceId = traceId;
        this.operator = auth;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public final void doInBackground() {
        JSONObject result = owner.fetchInfo(owner.context, owner.appId, owner.appKey, payload, setting, network, traceId, operator, type);
        // The finished flag is checked and set under this object's lock, so whichever of
        // completion or cancellation gets there first wins and the other path delivers nothing.
        // cancelTimeout stops the pending timeout once this path has claimed the result.
        synchronized (this) {
            if (!isFinished()) {
                setFinished(true);
                cancelTimeout();
                CtAuth.postResultOnMainThread(traceId, result, listener);
            }
        }
        // Only a task given a Network came through the loader, so only then is the loader
        // cancelled, whether or not this path delivered the result.
        if (network != null && owner.loader != null) {
            owner.loader.cancel();
        }
    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
        synchronized (owner) {
            // Marks the owning session as timed out, under the session's own lock.
            owner.timedOut = true;
        }
        synchronized (this) {
            if (!isFinished()) {
                setFinished(true);
                String msg = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ResultCodes.MSG_CANCELLED);
                cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).code(80000).message(msg).duration(0L).detail("");
                cn.com.chinatelecom.account.api.util.TraceLogger.end(traceId);
                String result = cn.com.chinatelecom.account.api.util.ResultCodes.buildResult(80000, msg, traceId);
                // The cancellation result goes to the listener on the calling thread, not posted
                // to the main thread as in doInBackground.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }
        if (network != null && owner.loader != null) {
            owner.loader.cancel();
        }
    }
}
