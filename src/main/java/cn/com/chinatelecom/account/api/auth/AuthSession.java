/*
 * Runs an authentication request for an app id and key. The public entry points open a trace, then
 * take one of two routes. authenticate starts a background AuthTask right away with no Network.
 * authenticateCompat first has a WebViewLoader produce a Network through a callback, and that
 * callback schedules the task with the time left. The task calls fetchInfo, which builds the
 * request, posts it over HTTP and parses the response into a JSONObject. The session's context,
 * id, key and loader are shared with those tasks and callbacks, and a task that times out sets
 * timedOut under the session's own lock.
 */
package cn.com.chinatelecom.account.api.auth;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import cn.com.chinatelecom.account.api.AuthType;
import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

import org.json.JSONObject;

public final class AuthSession {
    private static final String TAG = "a";
    /**
     * Context, app id and app key are read straight from these fields by AuthTask when it calls
     * fetchInfo, rather than being copied into the task.
     */
    Context context;
    String appId;
    String appKey;
    // Set once a request task has been cancelled by its timeout
    boolean timedOut = false;
    /**
     * Only authenticateCompat assigns this; tasks and callbacks cancel it once they reach a result
     * or a timeout, and authenticate leaves any earlier value in place.
     */
    WebViewLoader loader;

    public AuthSession(Context ctx, String id, String key) {
        context = ctx;
        appId = id;
        appKey = key;
    }

    /**
     * Any Throwable from building, sending or parsing is caught and replaced by
     * ResultCodes.errorResult(), so this method never throws to the task that calls it.
     */
    final JSONObject fetchInfo(Context ctx, String id, String key, String timestamp, CtSetting setting, Network network, String traceId, String operator, int authType) {
        JSONObject result;
        try {
            long timeMillis = cn.com.chinatelecom.account.api.util.DeviceInfo.timestamp(ctx);
            String urlTemplate;
            String json;
            // An authType equal to AuthType.MOBILE picks the primary template and builder; every
            // other value falls to the Alt pair, and both get the same timestamp argument and
            // DeviceInfo time.
            if (authType == AuthType.MOBILE) {
                urlTemplate = cn.com.chinatelecom.account.api.util.RequestBuilder.template();
                json = cn.com.chinatelecom.account.api.util.RequestBuilder.build(ctx, id, key, timestamp, timeMillis, "");
            } else {
                urlTemplate = cn.com.chinatelecom.account.api.util.RequestBuilder.templateAlt();
                json = cn.com.chinatelecom.account.api.util.RequestBuilder.buildAlt(ctx, id, key, timestamp, timeMillis, "");
            }
            String proxyHost = cn.com.chinatelecom.account.api.util.NetworkHelper.proxyHost();
            String url;
            // Substitute the configured proxy host for the default host, if one is set
            if (proxyHost != null) {
                String originalHost = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ConfigKeys.PROXY_HOST);
                // Every occurrence of the resource host string in the template is replaced with
                // the proxy host; if the template does not contain that string, the URL stays
                // unchanged.
                url = urlTemplate.replace(originalHost, cn.com.chinatelecom.account.api.util.NetworkHelper.proxyHost());
            } else {
                url = urlTemplate;
            }
            // The built JSON carries the encoded request under "p", which becomes the request
            // body, and a key under "k", which is kept only to decode the response in
            // parseResponse; a missing field yields an empty string from optString.
            JSONObject body = new JSONObject(json);
            String param = body.optString("p");
            String aesKey = body.optString("k");
            cn.com.chinatelecom.account.api.net.HttpConfig2 config = new cn.com.chinatelecom.account.api.net.HttpConfig2();
            config.setOperator(operator);
            String ua = cn.com.chinatelecom.account.api.net.UserAgentProvider.userAgent();
            // The host header always uses the resource host string, even when the URL was
            // rewritten to point at the proxy.
            String hostHeader = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ConfigKeys.PROXY_HOST);
            config.setHeader(false, ua, hostHeader);
            config.setTraceId(traceId);
            // The Network is null when the call comes from authenticate, and otherwise it is the
            // one handed over by the loader callback.
            config.setNetwork(network);
            config.setConnectTimeout(CtSetting.getConnTimeout(setting));
            config.setReadTimeout(CtSetting.getReadTimeout(setting));
            cn.com.chinatelecom.account.api.net.HttpOptions options = config.build();
            cn.com.chinatelecom.account.api.net.HttpClient httpClient = new cn.com.chinatelecom.account.api.net.HttpClient(ctx);
            String rawResponse = httpClient.request(url, param, 1, options);
            result = cn.com.chinatelecom.account.api.util.DeviceInfo.parseResponse(ctx, rawResponse, aesKey, network, true, traceId);
            cn.com.chinatelecom.account.api.util.TraceLogger.response(traceId, result, param);
        } catch (Throwable err) {
            result = cn.com.chinatelecom.account.api.util.ResultCodes.errorResult();
            // The failure is logged under code 80102 with the exception message before the generic
            // error result is returned.
            cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).detail("gpm ：" + err.getMessage()).code(80102).message(cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ResultCodes.MSG_GPM_ERROR));
            CtAuth.warn(TAG, "GPM Throwable", err);
        }
        return result;
    }

    /**
     * The AuthTask's timeout is remainTime, so a caller that already spent time waiting for a
     * network passes only the budget it has left; a fresh RequestTask runs each task.
     */
    final void scheduleTask(String payload, CtSetting setting, Network network, ResultListener listener, long remainTime, String traceId, String auth, int type) {
        RequestTask task = new RequestTask();
        AuthTask authTask = new AuthTask(this, remainTime, payload, setting, network, traceId, auth, type, listener);
        task.execute(authTask);
    }

    /**
     * Uses the whole total timeout from the setting as the task budget and passes a null Network,
     * so the finished task never cancels the loader.
     */
    public final void authenticate(String ts, CtSetting setting, int type, ResultListener listener) {
        int totalTimeout = CtSetting.getTotalTimeout(setting);
        String traceId = cn.com.chinatelecom.account.api.util.SessionIds.newTraceId();
        String deviceId = cn.com.chinatelecom.account.api.util.SessionIds.deviceId(context);
        String typeName = cn.com.chinatelecom.account.api.util.DeviceInfo.typeName(type);
        cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).deviceId(deviceId).type(typeName).networkType(cn.com.chinatelecom.account.api.util.NetworkHelper.networkType(context)).localIp(cn.com.chinatelecom.account.api.util.NetworkHelper.localIp(context));
        scheduleTask(ts, setting, null, listener, totalTimeout, traceId, typeName, type);
    }

    /**
     * Unlike authenticate, the request waits on a new WebViewLoader. On API 21 and up the loader
     * is asked for a Network, and TimeoutCallback schedules the task with the time left. Below 21
     * the loader is given the built URL along with a UrlLoadCallback.
     */
    public final void authenticateCompat(String ts, CtSetting setting, int type, ResultListener listener) {
        int timeout = CtSetting.getTotalTimeout(setting);
        String traceId = cn.com.chinatelecom.account.api.util.SessionIds.newTraceId();
        String deviceId = cn.com.chinatelecom.account.api.util.SessionIds.deviceId(context);
        String typeName = cn.com.chinatelecom.account.api.util.DeviceInfo.typeName(type);
        // The trace records the network type as the literal "BOTH" instead of querying
        // NetworkHelper.
        cn.com.chinatelecom.account.api.util.TraceLogger.begin(traceId).deviceId(deviceId).type(typeName).networkType("BOTH").localIp(cn.com.chinatelecom.account.api.util.NetworkHelper.localIp(context));
        if (Build.VERSION.SDK_INT >= 21) {
            loader = new WebViewLoader(context);
            TimeoutCallback callback = new TimeoutCallback(this, timeout, ts, setting, listener, traceId, typeName, type);
            loader.load(callback);
        } else {
            loader = new WebViewLoader(context);
            String urlTemplate = cn.com.chinatelecom.account.api.util.RequestBuilder.template();
            String proxyHost = cn.com.chinatelecom.account.api.util.NetworkHelper.proxyHost();
            String url;
            // This is the same proxy rewrite as in fetchInfo, but it always uses the primary
            // template regardless of type.
            if (proxyHost != null) {
                String originalHost = cn.com.chinatelecom.account.api.res.ResourceStrings.get(cn.com.chinatelecom.account.api.util.ConfigKeys.PROXY_HOST);
                url = urlTemplate.replace(originalHost, cn.com.chinatelecom.account.api.util.NetworkHelper.proxyHost());
            } else {
                url = urlTemplate;
            }
            UrlLoadCallback callback = new UrlLoadCallback(this, timeout, ts, setting, listener, traceId, typeName, type);
            loader.load(callback, url);
        }
    }
}
