package ai.nreal.analytics_push;

import android.content.Context;

/**
 * Contract for a crash-report backend. recordException takes two tags besides the message, and
 * setDeviceMode takes the glasses model.
 */
public interface ICrashReporter {
    /**
     * 初始化统计错误报告
     *
     * @param context 上下文
     * @param appId   appId
     */
    void init(Context context, String appId, boolean inDebug);

    /**
     * 收集异常数据
     *
     * @param message      异常信息
     */
    void recordException(String tag,String exceptionTag, String message);

    /**
     * 设置应用版本
     *
     * @param context 上下文
     * @param version 应用版本
     */
    void setAppVersion(Context context, String version);

    /**
     * 设置应用渠道
     *
     * @param context 上下文
     * @param channel 应用渠道
     */
    void setAppChannel(Context context, String channel);

    /**
     * 设置用户id
     */
    void setUserId(Context context, String userId);

    /**
     * 设置眼镜型号
     */
    void setDeviceMode(Context context, String deviceMode);

}
