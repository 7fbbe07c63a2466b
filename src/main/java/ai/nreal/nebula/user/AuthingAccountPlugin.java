/*
 * Bridges Flutter calls on a method channel to an Authing account object and streams each outcome
 * back as a map over an event channel. The account is created lazily on the first method call from
 * the stored activity and the debug environment read at that moment, and it is reused afterwards.
 * Every operation shares one listener that posts a code, message and optional user JSON map to the
 * sink set by onBaseListen. A separate other-login hook sends a fixed code with an empty message,
 * so Flutter must start listening before calling any method.
 */
package ai.nreal.nebula.user;

import ai.nreal.commonaccount.AccountManager;
import ai.nreal.commonaccount.authing.AuthingAccount;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.commonaccount.error.ErrorCode;
import ai.nreal.log.Log;
import ai.nreal.nebula.flutterPlugin.BasePlugin;
import ai.nreal.nebula.util.DebugSetting;

import android.app.Activity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责暴露 authing 登录相关能力，给 Flutter 使用
 */
public class AuthingAccountPlugin extends BasePlugin {
    public static final String TAG = AuthingAccountPlugin.class.getSimpleName();

    private AuthingAccount mAccount;

    private HashMap<Object, Object> mUserResultMap;

    /**
     * The activity is kept so that the account can be built on first use rather than in the
     * constructor.
     */
    private final Activity mActivity;
    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String USER_DATA = "user_data";

    public AuthingAccountPlugin(Activity activity) {
        super("ai.nreal.nebula/authing_account", "ai.nreal.nebula/authing_account_event");
        mActivity = activity;
    }

    @Override
    protected void onAttached() {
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
        // 首次调用时初始化 Authing
        if (mAccount == null) {
            // The environment is read only here, so a debug setting changed after the first call
            // does not reach this account.
            DebugSetting debugSetting = new DebugSetting(mActivity);
            mAccount = AccountManager.getInstance().getAuthing(mActivity, debugSetting.getSpDevEnvironment());
            // The hook ignores its view argument and sends CODE_OTHER_LOGIN directly, without
            // posting through mainHandler.
            mAccount.setOtherLogin(view -> {
                mUserResultMap = new HashMap<>();
                mUserResultMap.put(CODE, ErrorCode.CODE_OTHER_LOGIN);
                mUserResultMap.put(MESSAGE, "");
                mEvents.success(mUserResultMap);
            });
        }
        String method = call.method;
        Log.d(TAG, "onBaseMethodCall:method = " + method);
        // The listener replaces this map before any event is sent, so this instance is never what
        // Flutter receives.
        mUserResultMap = new HashMap<>();
        // A name with no matching case does nothing and sends no event.
        switch (method) {
            case QUICK_LOGIN:
                mAccount.quickLogin(mResultListener);
                break;
            case SET_USER_DATA:
                // The arguments must be a plain string; any other type throws ClassCastException.
                String userData = (String) call.arguments;
                mAccount.setUserData(userData, mResultListener);
                break;
            case GET_USER_DATA:
                mAccount.getUserData(mResultListener);
                break;
            case DELETE_ACCOUNT:
                mAccount.deleteAccount(mResultListener);
                break;
            case LOGOUT:
                mAccount.logout(mResultListener);
                break;
            case REFRESH_ACCESSTOKEN:
                mAccount.refreshAccessToken(mResultListener);
                break;
            case PHONE_SMS_LOGIN:
                // The arguments must be a map with phone and sms keys. Null arguments throw
                // NullPointerException, and a missing key passes null to the account.
                Map params = (Map) call.arguments;
                String phone = (String) params.get("phone");
                String sms = (String) params.get("sms");
                mAccount.phoneSmsRegisterAndLogin(phone, sms, mResultListener);
                break;
            case SEND_SMS:
                String phoneNum = (String) call.arguments;
                mAccount.sendSms(phoneNum, mResultListener);
                break;
        }

    }

    /**
     * Each result rebuilds mUserResultMap and delivers it on mainHandler's thread, so the field
     * holds the most recently sent map.
     */
    AccountResultListener mResultListener = (code, message, bean) -> mainHandler.post(new Runnable() {
        @Override
        public void run() {
            mUserResultMap = new HashMap<>();
            mUserResultMap.put(CODE, code);
            mUserResultMap.put(MESSAGE, message);
            if (bean != null) {
                mUserResultMap.put(USER_DATA, bean.toJson());
            }
            mEvents.success(mUserResultMap);
        }
    });

    /**
     * Flutter must send exactly these strings, including setUserDate and getUserDate as spelled
     * here.
     */
    private static final String QUICK_LOGIN = "quickLogin";
    private static final String DELETE_ACCOUNT = "deleteAccount";
    private static final String LOGOUT = "logout";
    private static final String SET_USER_DATA = "setUserDate";
    private static final String GET_USER_DATA = "getUserDate";
    private static final String PHONE_SMS_LOGIN = "phoneSmsLogin";
    private static final String SEND_SMS = "sendSms";
    private static final String REFRESH_ACCESSTOKEN = "refreshAccessToken";
}
