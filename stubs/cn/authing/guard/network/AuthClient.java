// Stand-in for the Authing Guard sign-in library: the calls for the signed-in user (SMS code, custom data, user info, delete, sign-out), answered by the in-process UserPool.
package cn.authing.guard.network;

import cn.authing.guard.AuthCallback;
import cn.authing.guard.data.UserInfo;

import org.json.JSONObject;

import java.util.Iterator;

public class AuthClient {
    private static final int NOT_SIGNED_IN = 401;

    /**
     * Unlike the library, which has the Authing server text the code to phone, this stub sends no
     * message: UserPool only keeps the code.
     */
    public static void sendSms(String phone, AuthCallback<Object> callback) {
        if (phone == null || phone.isEmpty()) {
            callback.call(400, "phone number required", null);
            return;
        }
        UserPool.sendSms(phone);
        callback.call(200, "", null);
    }

    public static void setCustomUserData(JSONObject data, AuthCallback<Object> callback) {
        UserPool.User user = UserPool.current();
        if (user == null) {
            callback.call(NOT_SIGNED_IN, "not signed in", null);
            return;
        }
        synchronized (UserPool.class) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.customData.put(key, data.optString(key));
            }
        }
        callback.call(200, "", data);
    }

    public static void getCurrentUserInfo(UserInfo userInfo, AuthCallback<UserInfo> callback) {
        UserPool.User user = UserPool.current();
        if (userInfo == null || user == null) {
            callback.call(NOT_SIGNED_IN, "not signed in", null);
            return;
        }
        callback.call(200, "", UserPool.info(user));
    }

    public static void deleteAccount(AuthCallback<Object> callback) {
        UserPool.User user = UserPool.current();
        if (user == null) {
            callback.call(NOT_SIGNED_IN, "not signed in", null);
            return;
        }
        UserPool.signOut(user, true);
        callback.call(200, "", null);
    }

    public static void logout(AuthCallback<Object> callback) {
        UserPool.User user = UserPool.current();
        if (user == null) {
            callback.call(NOT_SIGNED_IN, "not signed in", null);
            return;
        }
        UserPool.signOut(user, false);
        callback.call(200, "", null);
    }
}
