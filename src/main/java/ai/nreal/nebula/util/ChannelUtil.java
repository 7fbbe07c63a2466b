/*
 * Returns FlavorBuildUtil's channel; the context argument is not used.
 */
package ai.nreal.nebula.util;

import android.content.Context;

/**
 * 获取渠道号
 */
public class ChannelUtil {
    public static String getChannel(Context context){
        return FlavorBuildUtil.channel();
    }
}
