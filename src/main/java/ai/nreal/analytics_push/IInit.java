package ai.nreal.analytics_push;

import android.content.Context;

/**
 * Setup steps for one third-party backend. AnalyticsPushInitializer uses preInit, initAnalytics,
 * initCloudMessage and initCrashReporter. InitImpl leaves the tag and alias methods empty.
 */
public interface IInit {

    /**
     * 预初始化操作
     *
     * @param context     上下文
     * @param userId      用户ID
     * @param appId       应用ID
     * @param channelName 渠道名称
     */
    void preInit(Context context, String userId, String appId, String channelName);

    /**
     * 初始化application
     *
     * @param context     上下文
     * @param userId      用户ID
     * @param appId       应用ID
     * @param channelName 渠道名称
     * @param isDebug     是否是debug模式
     */
    void initAnalytics(Context context, String userId, String appId, String channelName, boolean isDebug);

    /**
     * 初始化云消息
     *
     * @param context 上下文
     */
    void initCloudMessage(Context context);

    /**
     * 添加推送标签
     *
     * @param context 上下文
     * @param tag     标签
     */
    void addPushTag(Context context, String tag);

    /**
     * 移除push 标签
     */
    void removePushTag(Context context, String tag);

    void setAlias(Context context, String userId, String alias);

    void removeAlias(Context context, String userId, String alias);

    /**
     * 初始化崩溃统计
     */
    void initCrashReporter(Context context, String analyticAppId, boolean inDebug);
}
