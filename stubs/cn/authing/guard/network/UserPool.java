// Stand-in for the Authing sign-in server (not rebuilt): its users (by phone number), the SMS codes it sent and the tokens it issued, kept in this process.
package cn.authing.guard.network;

import android.util.Log;

import cn.authing.guard.Authing;
import cn.authing.guard.data.UserInfo;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class UserPool {
    /** There is no SMS gateway here: a sent code is written to the log under this tag. */
    static final String SMS_TAG = "AuthingSms";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String phone;
        final Map<String, String> customData = new LinkedHashMap<>();
        String accessToken;
        String refreshToken;

        User(String phone) {
            this.phone = phone;
        }
    }

    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, String> SMS_CODES = new HashMap<>();

    static synchronized void sendSms(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        SMS_CODES.put(phone, code);
        Log.i(SMS_TAG, phone + ": " + code);
    }

    /** Checks the SMS code sent to phone (each is used once); null when it does not match. */
    static synchronized UserInfo loginByPhoneCode(String phone, String code) {
        String sent = SMS_CODES.get(phone);
        if (sent == null || !sent.equals(code)) {
            return null;
        }
        SMS_CODES.remove(phone);
        return login(phone);
    }

    /** Signs in the owner of phone, registering the number the first time. */
    static synchronized UserInfo login(String phone) {
        User user = USERS.computeIfAbsent(phone, User::new);
        user.accessToken = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        UserInfo info = info(user);
        Authing.saveUser(info);
        return info;
    }

    /** The user whose access token is that of the current user; null when nobody is signed in. */
    static synchronized User current() {
        UserInfo current = Authing.getCurrentUser();
        if (current == null || current.getAccessToken() == null) {
            return null;
        }
        for (User user : USERS.values()) {
            if (current.getAccessToken().equals(user.accessToken)) {
                return user;
            }
        }
        return null;
    }

    static synchronized UserInfo refresh(String refreshToken) {
        for (User user : USERS.values()) {
            if (refreshToken != null && refreshToken.equals(user.refreshToken)) {
                user.accessToken = UUID.randomUUID().toString();
                UserInfo info = info(user);
                Authing.saveUser(info);
                return info;
            }
        }
        return null;
    }

    static synchronized void signOut(User user, boolean delete) {
        user.accessToken = null;
        user.refreshToken = null;
        if (delete) {
            USERS.remove(user.phone);
        }
        Authing.saveUser(null);
    }

    static synchronized UserInfo info(User user) {
        UserInfo info = new UserInfo();
        info.setId(user.id);
        info.setPhone_number(user.phone);
        info.setAccessToken(user.accessToken);
        info.setRefreshToken(user.refreshToken);
        for (Map.Entry<String, String> e : user.customData.entrySet()) {
            info.getCustomData().add(new UserInfo.CustomData(e.getKey(), e.getValue()));
        }
        return info;
    }
}
