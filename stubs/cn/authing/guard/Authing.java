// Stand-in for the Authing Guard sign-in library: its set-up (app id) and the user signed in now.
package cn.authing.guard;

import android.content.Context;

import cn.authing.guard.data.UserInfo;

public class Authing {
    private static String appId;
    private static boolean autoCheckNetWork;
    private static UserInfo currentUser;

    public static void setAutoCheckNetWork(boolean check) {
        autoCheckNetWork = check;
    }

    public static void init(Context context, String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void saveUser(UserInfo user) {
        currentUser = user;
    }
}
