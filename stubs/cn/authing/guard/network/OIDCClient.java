// Stand-in for the Authing Guard sign-in library: sign-in by SMS code or by a carrier's one-tap token, and token renewal, answered by the in-process UserPool.
package cn.authing.guard.network;

import cn.authing.guard.AuthCallback;
import cn.authing.guard.data.UserInfo;

import com.netease.nis.quicklogin.QuickLogin;

public class OIDCClient {

    public void loginByPhoneCode(String phone, String code, AuthCallback<UserInfo> callback) {
        UserInfo user = UserPool.loginByPhoneCode(phone, code);
        if (user == null) {
            callback.call(400, "wrong verification code", null);
            return;
        }
        callback.call(200, "", user);
    }

    /** The carrier tells which number its one-tap token stands for. */
    public void loginByOneAuth(String token, String accessToken, AuthCallback<UserInfo> callback) {
        String phone = QuickLogin.verifyToken(token, accessToken);
        if (phone == null) {
            callback.call(400, "invalid one-tap token", null);
            return;
        }
        callback.call(200, "", UserPool.login(phone));
    }

    public void getNewAccessTokenByRefreshToken(String refreshToken, AuthCallback<UserInfo> callback) {
        UserInfo user = UserPool.refresh(refreshToken);
        if (user == null) {
            callback.call(400, "invalid_grant", null);
            return;
        }
        callback.call(200, "", user);
    }
}
