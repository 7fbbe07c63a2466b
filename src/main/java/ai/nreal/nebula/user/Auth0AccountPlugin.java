/*
 * Bridges Flutter calls on a method channel to an Auth0 account helper, and returns each outcome
 * over an event channel instead of through the call's own result object. onBaseMethodCall
 * refreshes the helper's domain environment, reads the optional email and password arguments, and
 * dispatches by method name with one shared listener. That listener posts to mainHandler and sends
 * a map of code, message and optional user JSON to the sink stored by onBaseListen, so Flutter
 * must be listening before any result can arrive.
 */
package ai.nreal.nebula.user;

import ai.nreal.commonaccount.AccountManager;
import ai.nreal.commonaccount.auth0.Auth0AccountHelper;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.log.Log;
import ai.nreal.nebula.flutterPlugin.BasePlugin;
import ai.nreal.nebula.util.DebugSetting;

import android.app.Activity;
import android.text.TextUtils;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责暴露 Auth0 登录相关能力，给 Flutter 使用
 */
public class Auth0AccountPlugin extends BasePlugin {
    public static final String TAG = Auth0AccountPlugin.class.getSimpleName();

    private final Auth0AccountHelper mAuth0Account;

    private HashMap<Object, Object> mUserResultMap;

    private final DebugSetting debugSetting;

    /**
     * Each result builds a new map, so maps already handed to Flutter are never changed
     * afterwards. Posting through mainHandler makes the sink call on that handler's thread.
     */
    AccountResultListener mResultListener = (code, message, bean) -> mainHandler.post(() -> {
        mUserResultMap = new HashMap<>();
        mUserResultMap.put(_CODE, code);
        mUserResultMap.put(_MESSAGE, message);
        // Without a bean the event carries only code and message.
        if (bean != null) {
            mUserResultMap.put(_USER_DATA, bean.toJson());
        }
        mEvents.success(mUserResultMap);
    });

    public Auth0AccountPlugin(Activity activity) {
        super("ai.nreal.nebula/auth0_account", "ai.nreal.nebula/auth0_account_event");
        debugSetting = new DebugSetting(activity);
        mAuth0Account = AccountManager.getInstance().getAuth0(activity, debugSetting.getSpDevEnvironment());
    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink events) {
        mEvents = events;
    }

    @Override
    protected void onBaseCancel(Object arguments) {

    }

    @Override
    protected void onBaseMethodCall(MethodCall call, MethodChannel.Result result) {
        // This runs on every call, so a debug environment changed after construction reaches the
        // helper without rebuilding the plugin.
        mAuth0Account.setDomainEnv(debugSetting.getSpDevEnvironment());

        String method = call.method;
        String email = "";
        String password = "";
        // The cast is unchecked. With null arguments, email and password stay empty strings, and a
        // map that lacks a key gives null for that field.
        Map<String, String> callParams = (Map<String, String>) call.arguments;
        if (callParams != null) {
            email = callParams.get(_auth0_email);
            password = callParams.get(_auth0_password);
        }
        // Only whether the password is empty is logged, never its value.
        Log.d(TAG, "method=" + method + ", email=" + email + ",password isEmpty =" + TextUtils.isEmpty(password));
        // Reset uses only the email, while logout, token refresh and Google login ignore both
        // fields. Unknown names do nothing and send no event.
        switch (method) {
            case _LOGIN:
                mAuth0Account.login(email, password, mResultListener);
                break;
            case _SIGNUP:
                mAuth0Account.signup(email, password, mResultListener);
                break;
            case _RESET_PASSWORD:
                mAuth0Account.resetPassword(email, mResultListener);
                break;
            case _LOGOUT:
                mAuth0Account.logout(mResultListener);
                break;
            case _REFRESH_ACCESS_TOKEN:
                mAuth0Account.refreshToken(mResultListener);
                break;
            case _GOOGLE_LOGIN:
                mAuth0Account.socialGoogleLogin(mResultListener);
                break;
            default:
                break;
        }
    }

    /**
     * These method names must match, character for character, the strings that the Flutter caller
     * sends.
     */
    private static final String _LOGIN = "login";
    private static final String _SIGNUP = "signup";
    private static final String _USER_DATA = "user_data";

    private static final String _RESET_PASSWORD = "reset_password";

    private static final String _LOGOUT = "logout";
    private static final String _REFRESH_ACCESS_TOKEN = "refreshAccessToken";

    private static final String _auth0_email = "email";
    private static final String _auth0_password = "password";
    /**
     * These are the keys of the event map received by Flutter.
     */
    private static final String _CODE = "code";
    private static final String _MESSAGE = "message";

    private static final String _GOOGLE_LOGIN = "google_login";
}
