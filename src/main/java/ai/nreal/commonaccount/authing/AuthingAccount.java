/*
 * Drives account sign-in and profile calls against the Authing SDK, adding a one-tap carrier login
 * flow through the NetEase QuickLogin SDK. Each public operation starts an asynchronous SDK call,
 * and its callback goes through onResult. onResult normalizes expired-grant errors, stores any new
 * refresh token in AccountManager and hands the listener an account bean built from the returned
 * user info. The refresh token is the main shared state: login and refresh write it through
 * onResult, refreshAccessToken reads it, and logout and deleteAccount clear it. print adds
 * diagnostic logging, with user details only in debug builds.
 */
package ai.nreal.commonaccount.authing;

import ai.nreal.commonaccount.AccountManager;
import ai.nreal.commonaccount.R;
import ai.nreal.commonaccount.bean.NrealAccountBean;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.commonaccount.error.ErrorCode;
import ai.nreal.log.Log;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.authing.guard.AuthCallback;
import cn.authing.guard.Authing;
import cn.authing.guard.data.UserInfo;
import cn.authing.guard.network.AuthClient;
import cn.authing.guard.network.OIDCClient;

import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

/**
 * One instance holds one OIDCClient and one optional "other login" click handler, which each
 * quickLogin call reuses. Constructing it also initializes the Authing SDK globally.
 */
public class AuthingAccount {

        public static final String TAG = AuthingAccount.class.getSimpleName();

        private final Context mContext;

        /**
         * True when built with isRelease false. It gates logging of phone masks, access codes,
         * user IDs and custom data, both in the QuickLogin callbacks and in print.
         */
        private final boolean mDebug ;

        private final OIDCClient mOIDCClient;

        /**
         * Called when the user taps the alternative-login text on the QuickLogin page. It stays
         * null until setOtherLogin is called.
         */
        private View.OnClickListener mClickListener ;

        /**
         * Authing is initialized here, before any other method runs, because every later call goes
         * through the SDK's static client and current-user state.
         */
        public AuthingAccount(Context context , boolean isRelease ) {
                mContext = context;
                mDebug = !isRelease ;
                Authing.setAutoCheckNetWork(true);
                // Release and debug builds are bound to separate Authing app IDs, so accounts and
                // tokens from one are not valid in the other.
                Authing.init(context, isRelease ? "YOUR_AUTHING_RELEASE_APP_ID" : "YOUR_AUTHING_DEBUG_APP_ID");

                mOIDCClient = new OIDCClient();

        }

        /**
         * This must be set before quickLogin shows its page, because the other-login click handler
         * calls this listener directly.
         */
        public void setOtherLogin(View.OnClickListener listener){
                mClickListener = listener;
        }

        /**
         * Runs in stages, and the listener may be called several times for one call. It first gets
         * PREFETCH_SUCCESS when the masked number is fetched, then SUCCESS_TO_AUTHING when the
         * carrier token arrives, then the final Authing login result. Any QuickLogin failure gives
         * CODE_QUICK_LOGIN_ERROR instead.
         */
        public void quickLogin(AccountResultListener listener) {
                Log.d(TAG,"quickLogin: " + listener);
                // Uses the system display metrics, not the context's, so layout depends on the
                // physical screen. The three values are only logged.
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;

                int screenHeight = displayMetrics.heightPixels;
                android.util.Log.e(TAG, "onClick: " + screenHeight);
                float density = displayMetrics.density;
                android.util.Log.e(TAG, "onClick: " + density);
                int densityDpi = displayMetrics.densityDpi;
                android.util.Log.e(TAG, "onClick: " + densityDpi);
                // Layout values for the QuickLogin page are worked out in dp. For example, 1080 px
                // wide at density 3.0 gives px2dip 360, so the button is 360 - 44 - 44 = 272 dp,
                // with a 44 dp margin on each side.
                int loginBtnWidth = (px2dip((float) screenWidth)  - 44 - 44);
                int loginBtnHeight = 62;
                // Centres the 62 dp button vertically. A 2340 px screen at density 3.0 gives 1170
                // / 3 + 0.5, which truncates to 390, so the top offset is 390 - 31 = 359 dp.
                int loginBtnTopYOffset = px2dip((float) screenHeight/2) - loginBtnHeight/2;
                // The subtracted terms add up to 202 dp, so the 100 dp logo sits above the slogan
                // and masked number. With the 359 dp example the logo top is at 157 dp.
                int logoTopYOffset =  loginBtnTopYOffset - 42 - 100 - 15 - 10 - 15 - 20;
                int logoWidth = 100;
                int logoHeight = 100 ;

                // The slogan sits 25 dp above the button top (334 dp in the example). The masked
                // number sits another 35 dp higher, at 299 dp.
                int sloganTopYOffset =  loginBtnTopYOffset - 15 - 10;

                int maskNumberTopYOffset = sloganTopYOffset - 15 - 20;

                //返回按钮
                ImageView imageView = new ImageView(mContext);
                int imageWidth = 20;
                int padding = 10;
                int imageTop = 40;
                imageView.setImageResource(R.drawable.back);
                // The back button's touch area is the 20 dp icon plus 10 dp padding on each side.
                // At density 3.0 that is 60 + 30 * 2 = 120 px square.
                RelativeLayout.LayoutParams imglayoutParams = new RelativeLayout.LayoutParams(dip2px(imageWidth)+dip2px(padding)*2,dip2px(imageWidth)+dip2px(padding)*2);
                imglayoutParams.topMargin = dip2px(imageTop) ;
                imglayoutParams.leftMargin = dip2px(30) ;
                imglayoutParams.rightMargin = 0;
                // The padding grows the clickable area without enlarging the drawn icon.
                // setPadding takes pixels, so dp values are converted first.
                imageView.setPadding(dip2px(padding),dip2px(padding),dip2px(padding),dip2px(padding));
                imageView.setLayoutParams(imglayoutParams);





                TextView textView = new TextView(mContext);
                textView.setText("验证码登录");
                textView.setTextColor(Color.parseColor("#ffffff"));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // RelativeLayout margins are in pixels, so each dp term is converted on its own.
                // This places the text 30 dp below the bottom edge of the one-tap button computed
                // above.
                layoutParams.topMargin = dip2px(loginBtnTopYOffset)  + dip2px(loginBtnHeight)  + dip2px(30);
                layoutParams.leftMargin =  0  ;
                layoutParams.rightMargin = 0;
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(layoutParams);

                TextView simpleTextView = new TextView(mContext);
                simpleTextView.setText("*未注册手机号验证通过后将自动注册");
                simpleTextView.setTextColor(Color.parseColor("#B3FFFFFF"));
                RelativeLayout.LayoutParams simpleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                simpleLayoutParams.leftMargin =  0;
                simpleLayoutParams.rightMargin = 0;
                // Anchored to the bottom of the page, 100 dp up, so it stays above the privacy
                // row, which sits 50 dp from the bottom.
                simpleLayoutParams.bottomMargin = dip2px(50) + dip2px(50) ;
                simpleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                simpleTextView.setGravity(Gravity.CENTER);
                simpleTextView.setLayoutParams(simpleLayoutParams);



                // The same QuickLogin instance is captured by the callbacks below, which use it to
                // close the authorization page.
                QuickLogin quickLogin = QuickLogin.getInstance(mContext, "YOUR_QUICKLOGIN_BUSINESS_ID");
                // The page is configured and shown only after the masked number is prefetched,
                // because onePass needs the prefetch to have succeeded first.
                quickLogin.prefetchMobileNumber(new QuickLoginPreMobileListener() {
                        @Override
                        public void onGetMobileNumberSuccess(String maskNumber, String data) {
                                if (mDebug) {
                                        Log.d(TAG, "onGetMobileNumberSuccess: " + maskNumber);
                                        Log.d(TAG, "onGetMobileNumberSuccess: " + data);
                                }
                                // Tells the caller the carrier check passed before the user has
                                // acted on the login page.
                                onResult(ErrorCode.CODE_QUICK_LOGIN_PREFETCH_SUCCESS, "", null, listener);

                                // The dp offsets computed above are captured here. Each custom
                                // view is registered with a key and an action, and a tap on that
                                // view runs the action.
                                UnifyUiConfig uiConfig = new UnifyUiConfig.Builder()
                                        .setStatusBarColor(android.R.color.transparent)
                                        .setStatusBarDarkColor(true)
                                        .setHideNavigation(true)
                                        .setLogoIconName("ic_launcher_universal")
                                        .setLogoWidth(logoWidth).setLogoHeight(logoHeight) .setLogoTopYOffset(logoTopYOffset)
                                        .setMaskNumberTopYOffset(maskNumberTopYOffset)
                                        .setMaskNumberSize(16)
                                        .setMaskNumberColor(Color.parseColor("#ffffff"))
                                        .setSloganTopYOffset(sloganTopYOffset)
                                        .setSloganColor(Color.parseColor("#ffffff"))
                                        .setLoginBtnText("一键登录")
                                        .setLoginBtnBackgroundRes("dialog_button_shape")
                                        .setLoginBtnWidth(loginBtnWidth).setLoginBtnHeight(loginBtnHeight).setLoginBtnTextSize(16)
                                        .setLoginBtnTopYOffset(loginBtnTopYOffset)
                                        .setPrivacyCheckBoxWidth(20) .setPrivacyCheckBoxHeight(20)
                                        .setUnCheckedImageName("unchecked") .setCheckedImageName("checked")
                                        .setPrivacyTextStart("登录注册表示同意").setPrivacyTextEnd("")
                                        .setPrivacyProtocolColor(Color.parseColor("#9571D0"))
                                        .setPrivacyTextColor(Color.parseColor("#666666"))
                                        .setPrivacyMarginLeft(40).setPrivacyMarginRight(40).setPrivacyTextMarginLeft(20)
                                        .setPrivacyBottomYOffset(50)
                                        .setBackgroundImage("bg_quick_login")
                                        .addCustomView(textView,"other_login",0, (context, view) -> {

                                                // The page is closed before the caller's handler
                                                // runs, so the alternative login screen is not shown
                                                // under the QuickLogin activity.
                                                Log.d(TAG, "onClick: other  logic  ");
                                                quickLogin.quitActivity();
                                                mClickListener.onClick(view);
                                        }).addCustomView(simpleTextView,"other_tips",0, (context, view) -> {
                                }).addCustomView(imageView,"other_back",0, (context, view) -> {

                                        // The back button only closes the page and sends nothing
                                        // to the listener.
                                        Log.d(TAG, "onClick:other_back  ");
                                        quickLogin.quitActivity();

                                })
                                        .build(mContext);

                                // The UI config must be set before onePass, which opens the
                                // authorization page with it.
                                quickLogin.setUnifyUiConfig(uiConfig);
                                // onePass delivers a one-time access code when the user confirms.
                                // That code, with the extra data string, is then exchanged with
                                // Authing for a user session.
                                quickLogin.onePass(new QuickLoginTokenListener() {
                                        @Override
                                        public void onGetTokenSuccess(String accessCode, String data) {

                                                // The page is closed first on both success and
                                                // error, so the user is never left on it while the
                                                // Authing exchange runs.
                                                quickLogin.quitActivity();
                                                if (mDebug) {
                                                        Log.d(TAG, "onGetTokenSuccess: " + accessCode);
                                                        Log.d(TAG, "onGetTokenSuccess: " + data);
                                                }
                                                onResult(ErrorCode.CODE_QUICK_LOGIN_SUCCESS_TO_AUTHING, "", null, listener);
                                                // A successful exchange returns user info with
                                                // tokens, and onResult stores the refresh token from
                                                // it.
                                                mOIDCClient.loginByOneAuth(accessCode, data, (code, message, userInfo) -> {
                                                        onResult(code, message, userInfo, listener);
                                                        print(code, message, userInfo,"OIDCClient.loginByOneAuth");
                                                });
                                        }

                                        @Override
                                        public void onGetTokenError(String accessCode, String data) {
                                                //退出授权页
                                                quickLogin.quitActivity();
                                                // Sends no message, so the listener cannot tell a
                                                // token failure from the prefetch failure below.
                                                // Both use the same code.
                                                onResult(ErrorCode.CODE_QUICK_LOGIN_ERROR, "", null, listener);
                                                Log.d(TAG, "onGetTokenError: " + accessCode);
                                                Log.d(TAG, "onGetTokenError: " + data);
                                        }
                                });
                        }

                        @Override
                        public void onGetMobileNumberError(String accessCode, String data) {
                                // A failed prefetch ends the flow: no page is shown and onePass is
                                // never called.
                                onResult(ErrorCode.CODE_QUICK_LOGIN_ERROR, "", null, listener);
                                Log.d(TAG, "onGetMobileNumberError: " + accessCode);
                                Log.d(TAG, "onGetMobileNumberError: " + data);
                        }
                });
        }

        /**
         * 发送验证码
         * @param phone
         */
        public void sendSms(String phone , AccountResultListener listener ) {
                // Logs only the part after the first seven characters, so an 11-digit number shows
                // its last four digits. The length check keeps the logged tail non-empty.
                if(phone != null && phone.length() > 7){
                        Log.d(TAG,"sendSms: " + phone.substring(7));
                }
                // Only the code and message are passed on, so the listener gets an empty account
                // bean whatever the outcome.
                AuthClient.sendSms(phone, (code, message, data) -> {
                        onResult(code,message,null,listener);
                });
        }


        /***
         * 用户注册登录
         */
        public void phoneSmsRegisterAndLogin(String phone , String code, AccountResultListener listener) {
                if(phone != null && phone.length() > 7){
                        Log.d(TAG,"phoneSmsRegisterAndLogin: " + phone.substring(7));
                }

                     // On success the user info includes tokens. onResult saves the refresh token,
                     // so later refreshAccessToken calls can use it.
                     mOIDCClient.loginByPhoneCode(phone, code, (resultCode, message, userInfo) -> {
                        onResult(resultCode, message, userInfo, listener);
                             print(resultCode, message, userInfo,"phoneSmsLogin");
                     });

        }

        /**
         * 用户登出
         */
        public void logout(AccountResultListener listener ) {

                 Log.d(TAG, "logout: "+ listener );
                // The saved refresh token is cleared whatever code the logout returns, so the
                // device stops trying to refresh even if the server call failed.
                AuthClient.logout((code, message, data) -> {
                        AccountManager.getInstance().saveRefreshToken("");
                        onResult(code, message, null, listener);
                        print(code, message, null,"logout");
                });
        }

        /**
         * 保存用户数据
         * @param data
         */
        public void setUserData(String data,AccountResultListener listener) {
                Log.d(TAG,"setUserData: " );

                // The string is converted to a JSON object by the bean's helper before upload. The
                // listener only learns success or failure, with an empty bean.
                AuthClient.setCustomUserData(NrealAccountBean.toJSONObject(data), (code, message, data1) -> {
                        onResult(code, message, null, listener);
                        print(code, message, null,"setUserData");
                });
        }

        /**
         * 获取用户数据
         */
        public void getUserData(AccountResultListener listener ) {

                Log.d(TAG, "getUserData: "+ listener );
                // Fetches fresh data for the user the SDK currently holds. The returned custom
                // data fills the bean's profile fields in onResult.
                AuthClient.getCurrentUserInfo(Authing.getCurrentUser(),(code, message, userInfo) -> {
                        onResult(code, message, userInfo, listener);
                        print(code, message, userInfo,"getUserData");
                });
        }

        /**
         * 刷新access_token 的方法 :
         * 拿 refresh token调用即可
         */
        public void refreshAccessToken(AccountResultListener listener ) {


                Log.d(TAG, "refreshAccessToken: "+ listener );

                // Relies on an earlier login having saved a refresh token through onResult.
                String refreshToken = AccountManager.getInstance().getRefreshToken();
                mOIDCClient.getNewAccessTokenByRefreshToken(refreshToken, new AuthCallback<UserInfo>() {
                        @Override
                        public void call(int code, String message, UserInfo userInfo) {

                                // A broader check than onResult's: any failure message containing
                                // "invalid" becomes CODE_AUTHING_EXPIRED, so callers can send the
                                // user back to login.
                                if (code != 200 && !TextUtils.isEmpty(message)){
                                        if (message.contains("invalid")) {
                                                code = ErrorCode.CODE_AUTHING_EXPIRED;
                                        }
                                }
                                // On success the new user info passes through onResult, which
                                // replaces the stored refresh token if a non-empty one came back.
                                onResult(code, message, userInfo, listener);
                                print(code, message, userInfo,"refreshAccessToken");
                        }
                });
        }

        /**
         * 删除用户
         */
        public void deleteAccount(AccountResultListener listener) {

                Log.d(TAG, "deleteAccount: "+ listener );

                AuthClient.deleteAccount((code, message, data) -> {
                        // Unlike logout, the token is cleared only when deletion succeeds, so a
                        // failed delete keeps the session usable.
                        if (code == 200) {
                                AccountManager.getInstance().saveRefreshToken("");
                        }
                        onResult(code, message, null, listener);
                        print(code, message, null,"deleteAccount");
                });
        }

        /**
         * Every SDK callback in this class ends here, and the listener is called exactly once per
         * invocation, with a non-null bean. When userInfo is null the bean keeps its default
         * fields.
         */
        private void onResult(int code, String message, UserInfo userInfo, AccountResultListener listener) {
                Log.d(TAG,"onResult: code= " + code +", message= "+ message  );
                // A non-200 code whose message mentions invalid_grant is rewritten to
                // CODE_AUTHING_EXPIRED. An empty message leaves the code unchanged.
                if (code != 200 && !TextUtils.isEmpty(message)){
                        if (message.contains("invalid_grant")) {
                                code = ErrorCode.CODE_AUTHING_EXPIRED;
                        }
                }
                NrealAccountBean accountBean = new NrealAccountBean();
                if (userInfo != null) {
                        accountBean.refreshToken = userInfo.getRefreshToken();
                        // An empty token is not saved, so a response without one does not
                        // overwrite a token that is still good.
                        if(!TextUtils.isEmpty(accountBean.refreshToken)) {
                                AccountManager.getInstance().saveRefreshToken(userInfo.getRefreshToken());
                        }

                        accountBean.accessToken = userInfo.getAccessToken();
                        accountBean.phone = userInfo.getPhone_number();
                        accountBean.userId = userInfo.getId();
                        String nrealKey;
                        String nrealValue;
                        // Only the listed keys are copied and unknown keys are ignored. Numeric
                        // fields go through parseInt or parseLong; a value that does not parse is
                        // skipped and that field keeps its default.
                        // A null key throws in the switch.
                        for (UserInfo.CustomData customData : userInfo.getCustomData()) {
                                nrealKey = customData.getKey();
                                nrealValue = customData.getValue();
                                try {
                                switch (nrealKey) {
                                        case "nrealGender":
                                                accountBean.nrealGender = Integer.parseInt(nrealValue);
                                                break;
                                        case "nrealBirth":
                                                // Only this numeric field is trimmed. A birth value
                                                // of " 946684800000" parses, while " 1" for gender
                                                // fails and is skipped.
                                                accountBean.nrealBirth = Long.parseLong(nrealValue.trim());
                                                break;
                                        case "nrealImageId":
                                                accountBean.nrealImageId = Integer.parseInt(nrealValue);
                                                break;
                                        case "nreal2DPortraitUrl":
                                                accountBean.nreal2DPortraitUrl = nrealValue;

                                                break;
                                        case "nreal3DPortraitUrl":
                                                accountBean.nreal3DPortraitUrl = nrealValue;
                                                break;
                                        case "nrealNickname":
                                                accountBean.nrealNickname = nrealValue;
                                                break;
                                        case "nrealVersion":
                                                accountBean.nrealVersion = nrealValue;
                                                break;
                                        case "nrealIsoCountry":
                                                accountBean.nrealIsoCountry = nrealValue;
                                                break;
                                        case "nrealDistance":
                                                accountBean.nrealDistance = Integer.parseInt(nrealValue);
                                                break;
                                        default:
                                                break;
                                }
                                } catch (NumberFormatException e) {
                                        Log.d(TAG, "onResult: skip " + nrealKey + ": " + e.getMessage());
                                }
                        }
                }
                // The code passed on may differ from the SDK's code because of the expired-grant
                // mapping above.
                listener.onResult(code, message, accountBean);
        }



        /**
         * Code and message are always logged. Phone, ID and custom data are logged only when
         * mDebug is set and user info is present.
         */
        void print(int code, String message, UserInfo userInfo,String type) {
                Log.d(TAG,type + " initData:code " + code);
                Log.d(TAG,type + " initData:message " + message);
                // Release builds return here, so user details never reach the log.
                if(!mDebug){
                        return;
                }

                if (userInfo == null) {
                        return;
                }

                try {
                        Log.d(TAG,type + " initData:getPhone_number " + userInfo.getPhone_number());
                        Log.d(TAG,type + " initData:getId " + userInfo.getId());
                        for (UserInfo.CustomData customData : userInfo.getCustomData()) {
                                Log.d(TAG,type + " initData:getCustomData key " + customData.getKey());
                                Log.d(TAG,type + " initData:getCustomData value" + customData.getValue());
                        }
                        // only log whether the tokens are present, not their values
                        Log.d(TAG,type + " initData:getAccessToken " + !TextUtils.isEmpty(userInfo.getAccessToken()));
                        Log.d(TAG,type + " initData:getRefreshToken " + !TextUtils.isEmpty(userInfo.getRefreshToken()));
                }catch (Exception e ){
                        Log.d(TAG,"print: " + e.getMessage());
                }
        }


        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10 dp at
         * density 2.75 gives 27.5 + 0.5 = 28 px.
         */
        public int dip2px(float dipValue) {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

                return (int) (dipValue * metrics.density + 0.5f);
        }

        /**
         * The inverse of dip2px with the same rounding. For example, 1080 px at density 2.75 gives
         * 392.7 + 0.5, which truncates to 393 dp.
         */
        public int px2dip(float pxValue) {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                return (int) (pxValue / metrics.density + 0.5f);
        }



}
