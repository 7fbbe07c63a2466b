/*
 * Process-wide holder for the account helpers and the stored refresh token. getAuth0 or getAuthing
 * must run before token storage works, because they set the context and open the preferences file.
 * getUserToken then picks a helper by package name and delegates the token refresh to it. The
 * Auth0 classes read and write the refresh token through this singleton.
 */
package ai.nreal.commonaccount;

import ai.nreal.commonaccount.auth0.Auth0AccountHelper;
import ai.nreal.commonaccount.authing.AuthingAccount;
import ai.nreal.commonaccount.bean.NrealAccountBean;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.commonaccount.error.ErrorCode;
import ai.nreal.log.Log;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AccountManager {

  public static final String TAG = AccountManager.class.getSimpleName();
  private static final String REFRESH_TOKEN = "AUTH0_REFRESH_TOKEN";
  private static AccountManager sInstance;
  private Auth0AccountHelper mAuth0Account;
  private AuthingAccount mAuthingAccount;
  private Context mContext;
  private SharedPreferences mSp;

  private AccountManager() {
  }

  /**
   * Creates the single shared instance lazily.
   */
  public static AccountManager getInstance() {
    if (sInstance == null) {
      synchronized (AccountManager.class) {
        if (sInstance == null) {
          sInstance = new AccountManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * @param context       app Context
   * @param configuration live or develop
   */
  public Auth0AccountHelper getAuth0(Activity context, boolean configuration) {
    // Each call replaces the previous helper and context; the activity is kept as mContext.
    mContext = context;
    mAuth0Account = new Auth0AccountHelper(context, configuration);
    init();

    return mAuth0Account;
  }

  public AuthingAccount getAuthing(Activity context, boolean configuration) {
    mContext = context;
    mAuthingAccount = new AuthingAccount(context, configuration);
    init();

    return mAuthingAccount;
  }

  public AuthingAccount getAuthing() {
    return mAuthingAccount;
  }

  /**
   * Both getters open the same private "user-auth0" file; mSp stays null until one of them runs.
   */
  private void init() {
    mSp = mContext.getSharedPreferences("user-auth0", Context.MODE_PRIVATE);
  }

  public void getUserToken(AccountResultListener resultListener) {
    Log.d(TAG, "getUserToken: ");
    // No context means neither getter has run, so the result is "not logged in" with an empty
    // bean.
    if (mContext == null) {
      resultListener.onResult(ErrorCode.CODE_ACCOUNT_NOR_LOGIN, "code_account_nor_login", new NrealAccountBean());
      return;
    }
    // A package name containing "universal" (any case) uses Auth0; any other uses Authing, whose
    // helper must already exist.
    if (mContext.getPackageName().toLowerCase().contains("universal")) {
      mAuth0Account.refreshToken(resultListener);
    } else {
      mAuthingAccount.refreshAccessToken(resultListener);
    }
  }

  public void saveRefreshToken(String refreshToken) {
    mSp.edit().putString(REFRESH_TOKEN, refreshToken).apply();
  }

  public String getRefreshToken() {
    // Returns "" when no token was saved; logout and login reset it to "" too.
    return mSp.getString(REFRESH_TOKEN, "");
  }

}
