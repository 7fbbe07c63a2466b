/*
 * Bound Android service whose binder receives the IAnalyticsService calls sent by AnalyticsProxy
 * and passes each one to two back ends, AnalyticsImpl and XrealAnalyticsImpl, both built in
 * onCreate. Every logging method first attaches the common parameters from
 * BPCommonParameterHelper, so events carry app-start and glass fields without the caller passing
 * them. The user and collection methods pass their arguments through unchanged.
 */
package ai.nreal.analytics_push;

import ai.nreal.analytics.BPCommonParameterHelper;
import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.analytics_push.analytics.AnalyticsImpl;
import ai.nreal.log.Log;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsService extends Service {

    private static final String TAG = AnalyticsService.class.getSimpleName();

    /**
     * Set in onCreate, which Android runs before onBind, so binder calls always find both back
     * ends.
     */
    private AnalyticsImpl analytics;
    private XrealAnalyticsImpl xrealAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = new AnalyticsImpl(getApplicationContext());
        xrealAnalytics = new XrealAnalyticsImpl();
        Log.i(TAG, "onCreate: " + Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: " + Process.myPid());
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "process pid is " + Process.myPid());
        // Each bind gets a new binder, but all binders use the same two back ends of this service.
        return new AnalyticsBinder();
    }

    /**
     * 继承IAnalyticsService.Stub类
     */
    public class AnalyticsBinder extends IAnalyticsService.Stub {

        @Override
        public void logEvent(String event) throws RemoteException {
            // Passes the helper's live map itself, where the value methods below copy it into a
            // new HashMap first.
            Map<String, String> params = BPCommonParameterHelper.get().getCommonMap();
            analytics.logEvent(event, params);
            xrealAnalytics.logEvent(event, params);
        }

        @Override
        public void logEventWithValue(String event, String params) throws RemoteException {
            // A copy keeps the added "value" key out of the shared common map.
            Map<String, String> map = new HashMap<>();
            map.putAll(BPCommonParameterHelper.get().getCommonMap());
            map.put("value", params);
            analytics.logEvent(event, map);
            xrealAnalytics.logEvent(event, map);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void logEventWithMap(String event, Map params) throws RemoteException {
            // Common keys are merged into the received map, so a common key overrides a caller
            // entry with the same name; a caller's glass_type, for example, is replaced by the
            // stored one.
            params.putAll(BPCommonParameterHelper.get().getCommonMap());
            analytics.logEvent(event, params);
            xrealAnalytics.logEvent(event, params);
        }

        @Override
        public void logEventWithBundle(String event, Bundle params) throws RemoteException {
            if(null == params) {
                // A null bundle becomes an empty one, so the common parameters are still sent.
                params = new Bundle();
            }
            Map<String, String> commonMap = BPCommonParameterHelper.get().getCommonMap();
            for(String key : commonMap.keySet()) {
                // putString overwrites caller keys of the same name, as in logEventWithMap.
                params.putString(key, commonMap.get(key));
            }
            analytics.logEvent(event, params);
            xrealAnalytics.logEvent(event, params);
        }

        @Override
        public void logEventWithBoolean(String event, String params, boolean value) throws RemoteException {
            Map<String, String> map = new HashMap<>();
            map.putAll(BPCommonParameterHelper.get().getCommonMap());
            // params is the key and the value is sent as text, e.g. ("launch", "ok", true) sends
            // the common keys plus ok: "true". It is put after the common keys, so it wins a name
            // clash.
            map.put(params, String.valueOf(value));
            analytics.logEvent(event, map);
            xrealAnalytics.logEvent(event, map);
        }

        @Override
        public void logEventWithInt(String event, String params, int value) throws RemoteException {
            Map<String, String> map = new HashMap<>();
            map.putAll(BPCommonParameterHelper.get().getCommonMap());
            // String.valueOf turns 42 into "42", so back ends receive the number as text.
            map.put(params, String.valueOf(value));
            analytics.logEvent(event, map);
            xrealAnalytics.logEvent(event, map);
        }

        @Override
        public void logEventWithDouble(String event, String params, double value) throws RemoteException {
            Map<String, String> map = new HashMap<>();
            map.putAll(BPCommonParameterHelper.get().getCommonMap());
            // String.valueOf(2.5) gives "2.5", and NaN is sent as the text "NaN".
            map.put(params, String.valueOf(value));
            analytics.logEvent(event, map);
            xrealAnalytics.logEvent(event, map);
        }

        @Override
        public void logEventWithString(String event, String params, String value) throws RemoteException {
            Map<String, String> map = new HashMap<>();
            map.putAll(BPCommonParameterHelper.get().getCommonMap());
            map.put(params, value);
            analytics.logEvent(event, map);
            xrealAnalytics.logEvent(event, map);
        }

        @Override
        public void resetAnalyticsData() throws RemoteException {
            analytics.resetAnalyticsData();
            xrealAnalytics.resetAnalyticsData();
        }

        @Override
        public void setAnalyticsCollectionEnabled(boolean b) throws RemoteException {
            analytics.setAnalyticsCollectionEnabled(b);
            xrealAnalytics.setAnalyticsCollectionEnabled(b);
        }

        @Override
        public void setUserId(String id) throws RemoteException {
            analytics.setUserId(id);
            xrealAnalytics.setUserId(id);
        }

        @Override
        public void setUserProperty(String name, String value) throws RemoteException {
            analytics.setUserProperty(name, value);
            xrealAnalytics.setUserProperty(name, value);
        }

    }

}
