package ai.nreal.analytics_push;

import ai.nreal.log.Log;

/**
 * Keeps the handler class given to AnalyticsPushInitializer.preInit and creates a handler from it
 * for the messaging service.
 */
public class PushMessageHandlerFactory {
    private static final String TAG = "PushMessageHandlerFactory";

    private static Class<? extends IPushMessageHandler> messageHandlerClass;

    private PushMessageHandlerFactory() {
    }

    public static <E extends IPushMessageHandler> void setMessageHandlerClass(Class<E> clazz) {
        messageHandlerClass = clazz;
    }

    /**
     * A new handler on each call, or null when no class was set or it cannot be created.
     */
    public static IPushMessageHandler getPushMessageHandler() {
        if (messageHandlerClass == null) {
            Log.e(TAG, "getPushMessageHandler: no handler class set");
            return null;
        }
        try {
            return messageHandlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "getPushMessageHandler: " + e);
            return null;
        }
    }
}
