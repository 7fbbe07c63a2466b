/*
 * Rate-limits two independent kinds of click, each with its own static timestamp. A click counts
 * as fast when it comes within 4000 ms of the last accepted click of the same kind. Both
 * timestamps start at 0, so the first click of each kind is accepted.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

/**
 * 防快速点击的工具类
 */
public class FastClickUtil {


    private static final int FAST_CLICK_DELAY_TIME = 4000;
    /**
     * 上次点击时间
     */
    private static long lastServiceClickTime;
    private static long lastActivityClickTime;

    /**
     * 是否是快速点击
     */
    public static boolean isServiceFastClick() {
        boolean flag;
        //判断快速点击
        long curClickTime = System.currentTimeMillis();
        Log.e("TAG", "isFastClick: " + (curClickTime - lastServiceClickTime));
        // Only an accepted click moves the timestamp, so repeated fast clicks do not extend the
        // window. For example, after a click accepted at 0 ms, a click at 3000 ms is fast and one
        // at 4001 ms is accepted; a gap of exactly 4000 ms still counts as fast.
        if ((curClickTime - lastServiceClickTime) > FAST_CLICK_DELAY_TIME) {
            flag = false;
            lastServiceClickTime = curClickTime;
        } else {
            flag = true;
        }
        return flag;
    }

    public static boolean isActivityFastClick() {
        boolean flag;
        //判断快速点击
        long curClickTime = System.currentTimeMillis();
        Log.e("TAG", "isFastClick: " + (curClickTime - lastActivityClickTime));
        if ((curClickTime - lastActivityClickTime) > FAST_CLICK_DELAY_TIME) {
            flag = false;
            lastActivityClickTime = curClickTime;
        } else {
            flag = true;
        }
        return flag;
    }

}
