/*
 * Forwards analytics calls from the app process to a bound IAnalyticsService, and holds some of
 * them back while no service is set. setProxy stores the remote interface in a static field that
 * every method reads, and release clears it. Without a service, the Bundle, Map, String and
 * no-argument logEvent overloads, setUserId and setUserProperty are queued in eventCache. The next
 * such call made with a service present first replays the queue through sendCachedEvents, so
 * earlier entries reach the service before the new one. Without a service, the typed-value
 * overloads, resetAnalyticsData and setAnalyticsCollectionEnabled do nothing.
 */
package ai.nreal.analytics;

import ai.nreal.analytics.service.IAnalyticsService;
import ai.nreal.log.Log;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AnalyticsProxy {

    private static final String TAG = "AnalyticsProxy";
    /**
     * Remote interface set by setProxy; null means not connected, and every public method tests it
     * before calling out.
     */
    private static IAnalyticsService analyticsService = null;
    /**
     * Pending calls made while disconnected, each a map with "event" holding the name and "params"
     * holding a Bundle, Map, String or null; sendCachedEvents empties it in FIFO order.
     */
    private static ConcurrentLinkedQueue<Map<String, Object>> eventCache = new ConcurrentLinkedQueue<>();

    public static void init(Context context) {
        // 可以在这里初始化
    }

    public static void setProxy(IAnalyticsService iAnalyticsService) {
        Log.i(TAG, "setProxy: proxy = " + iAnalyticsService);
        analyticsService = iAnalyticsService;
    }

    public static void release() {
        // Only drops the reference: queued entries stay in eventCache, and later calls queue again
        // until setProxy is called.
        analyticsService = null;
    }

    public static void logEvent(String event, Bundle params) {
        Log.i(TAG, "logEvent: analyticsProxy = " + analyticsService + ", event = " + event);
        // 如果服务还没有连接
        if (analyticsService == null) {
            addEventToCache(event, params);
        } else {
            try {
                // The drain runs first so queued events arrive ahead of this one; it handles its
                // own RemoteExceptions, so the catch here covers only the direct call.
                sendCachedEvents();
                analyticsService.logEventWithBundle(event,params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the Bundle form, this overload and the int, double and String value overloads are not
     * queued, so with no service the call is lost.
     */
    public static void logEvent(String event, String params, boolean value) {
        if(null != analyticsService) {
            try {
                analyticsService.logEventWithBoolean(event, params, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEvent(String event, String params, int value) {
        if(null != analyticsService) {
            try {
                analyticsService.logEventWithInt(event, params, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEvent(String event, String params, double value) {
        if(null != analyticsService) {
            try {
                analyticsService.logEventWithDouble(event, params, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEvent(String event, String params, String value) {
        if(null != analyticsService) {
            try {
                analyticsService.logEventWithString(event, params, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "logEvent: analyticsProxy = " + analyticsService + ", event = " + event + "， params = " + params);
        // 如果服务还没有连接
        if (analyticsService == null) {
            // The caller's map is queued by reference, so later changes the caller makes to it
            // show up when it is replayed.
            addEventToCache(event, params);
        } else {
            try {
                sendCachedEvents();
                analyticsService.logEventWithMap(event,params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public static void logEvent(String event, String params) {
        // 如果服务还没有连接
        if (analyticsService == null) {
            addEventToCache(event, params);
        } else {
            try {
                sendCachedEvents();
                analyticsService.logEventWithValue(event,params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEvent(String event) {
        // 如果服务还没有连接
        if (analyticsService == null) {
            addEventToCache(event, null);
        } else {
            try {
                sendCachedEvents();
                analyticsService.logEvent(event);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void resetAnalyticsData() {
        if(null != analyticsService) {
            try {
                analyticsService.resetAnalyticsData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setAnalyticsCollectionEnabled(boolean b) {
        if(null != analyticsService) {
            try {
                analyticsService.setAnalyticsCollectionEnabled(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setUserId(String userId) {
        if(analyticsService != null){
            try {
                sendCachedEvents();
                analyticsService.setUserId(userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            // Queued as a marker event named setUserId with the map {"id": userId}, which
            // sendCachedEvents recognises and replays as a real setUserId call.
            Map<String, String> params = new HashMap<>();
            params.put("id", userId);
            addEventToCache("setUserId", params);
        }
    }

    public static void setUserProperty(String key, String value) {
        Log.i(TAG, "analyticsService = " + analyticsService);
        if(analyticsService != null){
            try {
                sendCachedEvents();
                analyticsService.setUserProperty(key,value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            // Stored as {"name": key, "value": value}, the keys the replay branch reads back.
            Map<String, String> property = new HashMap<>();
            property.put("name", key);
            property.put("value", value);
            addEventToCache("setUserProperty", property);
        }
    }

    private static void addEventToCache(String event, Object params) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("event", event);
        eventParams.put("params", params);
        eventCache.add(eventParams);
    }

    /**
     * Polls entries until the queue is empty and dispatches on the stored event name;
     * synchronized, so two threads draining at once run one after the other. A RemoteException is
     * caught for each entry, so that entry is lost and the rest are still sent.
     */
    private static synchronized void sendCachedEvents() {
        while(!eventCache.isEmpty()) {
            Map<String, Object> entry = eventCache.poll();
            String event = (String) entry.get("event");
            Object data = entry.get("params");
            // Example: the queue [setUserId {id: u1}, "open" with Bundle b] replays as
            // setUserId("u1") and then logEventWithBundle("open", b). Any cached entry named
            // setUserId or setUserProperty takes those branches, even one logged through logEvent.
            switch (event) {
                case "setUserId":
                    try {
                        String userId = data instanceof Map ? (String) ((Map) data).get("id") : null;
                        analyticsService.setUserId(userId);
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                    break;
                case "setUserProperty":
                    try {
                        Map<String, String> propertyMap = (Map<String, String>) entry.get("params");
                        analyticsService.setUserProperty(propertyMap.get("name"), propertyMap.get("value"));
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                    break;
                default:
                    try {
                        // The payload's runtime type picks the call. A cached null Bundle or null
                        // String matches no branch, so it replays as a plain logEvent without
                        // params.
                        if(data instanceof Map){
                            analyticsService.logEventWithMap(event, (Map) data);
                        }else if(data instanceof Bundle){
                            analyticsService.logEventWithBundle(event, (Bundle) data);
                        }else if(data instanceof String){
                            analyticsService.logEventWithValue(event, (String) data);
                        }else{
                            analyticsService.logEvent(event);
                        }
                    }  catch (RemoteException re) {
                        re.printStackTrace();
                    }
                    break;
            }
        }

    }
}
