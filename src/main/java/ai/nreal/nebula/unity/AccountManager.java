/*
 * Connects to an account service in another package to fetch a user token, and opens a login
 * screen and reports when the user comes back. getUserToken needs the bound IAccountManager. If
 * the interface is not there yet, it stores the listener, sets isTryBind and binds through
 * initService. The token request is then sent again, either from onServiceConnected or at once in
 * initService if the interface already exists. The lifecycle callbacks registered in the
 * constructor deliver the login callback after toLogin, and unbind the service when the owning
 * activity is destroyed.
 */
package ai.nreal.nebula.unity;

import ai.nreal.nebula.account.IAccountManager;
import ai.nreal.nebula.account.IAccountResultListener;
import ai.nreal.nebula.util.LauncherProxyUtil;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

public class AccountManager {

    public static final String TAG = AccountManager.class.getSimpleName();
    private Activity mActivity;
    private String mPackageName;
    private IAccountManager iAccountManager;
    private boolean mIsBindService;
    private AccountResultListener mListener;
    private AccountLoginCallback mLoginCallback;

    /**
     * The callbacks are registered on the whole Application, so they see every activity of the
     * app. They stay registered until mActivity itself is destroyed.
     */
    public AccountManager(Activity activity) {
        this.mActivity = activity;
        //处理activity的生命周期
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on the first resume of any activity after toLogin set isLoginStatus. The
                // flag is cleared before the call, so the callback fires once per toLogin. With a
                // null callback the flag stays set and nothing fires.
                if (!isLoginStatus) {
                    return;
                }
                if (mLoginCallback == null) {
                    return;
                }
                isLoginStatus = false;
                mLoginCallback.onLoginCallback();
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the activity passed to the constructor ends the binding and removes these
                // callbacks; destroying any other activity is ignored.
                if (mActivity == activity) {
                    destroyService();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    //账号服务连接
    private final ServiceConnection accountConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            iAccountManager = IAccountManager.Stub.asInterface(service);

            // Completes a token request that found no interface: the listener saved in mListener
            // gets the answer once the binding is up.
            if (isTryBind) {
                isTryBind = false;
                getUserToken(mListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; iAccountManager keeps the interface it already had.
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    //初始化 链接白龙马账号服务
    public void initService() {
        if (mActivity == null) {
            return;
        }
        //白龙马2 1包名
        mPackageName = LauncherProxyUtil.get2in1Pkg(mActivity);
        // Without that package there is nothing to bind, so a pending isTryBind request stays
        // pending and its listener is not called.
        if (TextUtils.isEmpty(mPackageName)) {
            Log.e(TAG, "initService: not found 2in1 pkg.");
            return;
        }
        final Intent intent = new Intent();
        //白龙马2 1包名
        intent.setComponent(new ComponentName(mPackageName, "ai.nreal.nebula.service.DisplayModeService"));
        // mIsBindService records whether bindService accepted the request, and destroyService
        // checks it before unbinding.
        mIsBindService = mActivity.bindService(intent, accountConnection,
                Context.BIND_AUTO_CREATE);
        Log.d(TAG, "initService: mIsBindService=" + mIsBindService + "，isTryBind=" + isTryBind + " , iAccountManager=" + iAccountManager);
        // Covers the case where the interface already exists, so onServiceConnected would not fire
        // again for this request.
        if (isTryBind) {
            if (iAccountManager != null) {
                isTryBind = false;
                getUserToken(mListener);
            }
        }
    }

    //销毁服务
    public void destroyService() {
        if (mActivity == null) {
            return;
        }
        // Unbinds only after a successful bind, and clears the flag so repeat calls do nothing.
        if (mIsBindService) {
            mActivity.unbindService(accountConnection);
            mIsBindService = false;
        }

    }

    private boolean isTryBind = false;

    /**
     * A null listener is logged and ignored. Failures use code 2 when the service reports a
     * failure (its own code is dropped) and code 3 when the remote call throws RemoteException.
     */
    public void getUserToken(final AccountResultListener listener) {
        if (listener == null) {
            Log.d(TAG, "getUserToken:,listener=null");
            return;
        }
        this.mListener = listener;
        if (iAccountManager == null) {
            Log.d(TAG, "getUserToken: iAccountManager=null try bind service too");
            isTryBind = true;
            initService();
            return;
        }
        try {
            iAccountManager.getUserToken(new IAccountResultListener.Stub() {
                @Override
                public void onAccountSuccess(String token) throws RemoteException {
                    listener.onSuccess(token);
                }

                @Override
                public void onAccountFailure(String err, int code) throws RemoteException {
                    //参数code 2 ，iAccountManager！=null
                    listener.onFailure(err, 2);
                }
            });
        } catch (RemoteException e) {
            Log.d(TAG, "getUserToken: exception = " + e.getMessage());
            //参数  code 3，远程调用异常
            listener.onFailure(e.getMessage(), 3);
        }
    }


    //这个标志为为了登录的回调
    private boolean isLoginStatus = false;

    //去登录
    public void toLogin(AccountLoginCallback callback) {
        this.mLoginCallback = callback;
        // Arms the resume check in the constructor's callbacks. The login screen is started
        // through an implicit action, and FLAG_ACTIVITY_NEW_TASK puts it in its own task.
        this.isLoginStatus = true;
        Intent starter = new Intent();
        starter.setAction("ai.nreal.nebula.universal.login");
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(starter);
    }

}
