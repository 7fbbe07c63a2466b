/*
 * Static entry point that passes analytics setup to two IInit objects built once in the static
 * block: an InitImpl and an XrealAnalyticsInit. initAnalytics goes to both; preInit,
 * initCloudMessage and initCrashReporter go only to InitImpl. preInit also registers the
 * push-message handler class with PushMessageHandlerFactory, and setServerAndRegion configures
 * only the second object.
 */
package ai.nreal.analytics_push;

import android.content.Context;

public class AnalyticsPushInitializer {
    private static final String TAG = "AnalyticsPushInitializer";

    private static IInit init;
    private static IInit xrealInit;

    static {
        init = new InitImpl();
        xrealInit = new XrealAnalyticsInit();
    }

    private AnalyticsPushInitializer() {
    }

    public static <E extends IPushMessageHandler> void preInit(Context context, String userId, String appId, String channelName, Class<E> clazz) {
        init.preInit(context, userId, appId, channelName);
        PushMessageHandlerFactory.setMessageHandlerClass(clazz);
    }

    /**
     * The casts hold because the static block assigns an XrealAnalyticsInit to xrealInit.
     */
    public static void setServerAndRegion(String serverUrl, String region) {
        ((XrealAnalyticsInit) xrealInit).setServerUrl(serverUrl);
        ((XrealAnalyticsInit) xrealInit).setCountry(region);
    }

    public static void initAnalytics(Context context, String userId, String appId, String channelName, boolean isDebug) {
        init.initAnalytics(context, userId, appId, channelName, isDebug);
        xrealInit.initAnalytics(context, userId, appId, channelName, isDebug);
    }

    public static void initCloudMessage(Context context) {
        init.initCloudMessage(context);
    }

    public static void addPushTag(String tag) {
    }

    public static void initCrashReporter(Context context, String appId, boolean inDebug) {
        init.initCrashReporter(context,appId,inDebug);
    }
}
