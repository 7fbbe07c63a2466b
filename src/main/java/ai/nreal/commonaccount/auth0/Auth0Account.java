/*
 * Drives Auth0 login, logout and token renewal through the Auth0 Android SDK. getAccount builds
 * the Auth0 settings from the app's package name and the domainEnv flag. login and logout open the
 * hosted web page. getUserToken exchanges the refresh token kept by AccountManager for a new
 * access token. Every flow reports back through AccountResultListener with a numeric code.
 */
package ai.nreal.commonaccount.auth0;

import ai.nreal.commonaccount.AccountManager;
import ai.nreal.commonaccount.R;
import ai.nreal.commonaccount.bean.NrealAccountBean;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.commonaccount.error.ErrorCode;
import ai.nreal.log.Log;

import android.app.Activity;
import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.request.DefaultClient;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public class Auth0Account {
  public static final String TAG = Auth0Account.class.getSimpleName();
  /**
   * Substrings matched against error descriptions to choose a result code.
   */
  public static final String VERIFICATION_EMAIL = "verification email";
  public static final String CANCEL = "cancel";
  private AuthenticationAPIClient authenticationAPIClient;
  protected Activity mActivity;
  /**
   * Application context, its package name selects the configuration.
   */
  protected Context mContext;
  /**
   * Uniformly switch environment configuration
   */
  protected boolean domainEnv;
  /**
   * Print authentication log
   */
  protected boolean DEBUG;


  /**
   * AccountManager must already hold a preferences file, because login and logout save the refresh
   * token through it.
   */
  public Auth0Account(Activity activity, boolean configuration) {
    mActivity = activity;
    init(activity, configuration);
  }

  /**
   * @param configuration live or develop
   */
  private void init(Context context, boolean configuration) {
    this.mContext = context.getApplicationContext();
    // Starts in the development setup until setDomain(true); configuration only switches logging,
    // and true means no debug logs.
    this.domainEnv = false;
    this.DEBUG = !configuration;
  }

  /**
   * Affects later getAccount calls only; an authenticationAPIClient already created keeps the
   * settings it was built with.
   */
  public void setDomain(boolean env) {
    domainEnv = env;
  }

  /**
   * Different configurations per package name and environment
   *
   * @return Auth0
   */
  protected Auth0 getAccount() {

    Auth0 auth0;
    String packageName = mContext.getPackageName();
    // These three packages always use their own client id on the global domain, whatever domainEnv
    // is; any other package picks production or development by domainEnv.
    switch (packageName) {
      case "ai.nreal.nebula.jp.xperia":
        auth0 = new Auth0(mContext.getString(R.string.com_auth0_client_id_kddi_xperia),
            mContext.getString(R.string.com_auth0_domain_global));
        break;
      case "ai.nreal.nebula.ss":
        auth0 = new Auth0(mContext.getString(R.string.com_auth0_client_id_ss),
            mContext.getString(R.string.com_auth0_domain_global));
        break;
      case "ai.nreal.nebula.jp.ss":
        auth0 = new Auth0(mContext.getString(R.string.com_auth0_client_id_kddi_ss),
            mContext.getString(R.string.com_auth0_domain_global));
        break;
      default:
        if (domainEnv) {
          auth0 = new Auth0(mContext.getString(R.string.com_auth0_client_id),
              mContext.getString(R.string.com_auth0_domain_global));
        } else {
          auth0 = new Auth0(mContext.getString(R.string.com_auth0_client_id_dev),
              mContext.getString(R.string.com_auth0_domain_dev));
        }
    }

    // Outside production, requests use a client with 10-second connect and read timeouts, no extra
    // headers and HTTP logging on.
    if (!domainEnv) {
      DefaultClient defaultClient = new DefaultClient(
          10,
          10,
          new HashMap<>(),
          true
      );
      auth0.setNetworkingClient(defaultClient);
    }

    return auth0;
  }

  /**
   * Login with UI
   */
  public void login(Activity activity, AccountResultListener callback) {

    // Clears any stored token first, so a failed or cancelled login leaves none behind.
    AccountManager.getInstance().saveRefreshToken("");

    Map<String, Object> parameters = new HashMap<>();
    // Asks the hosted page for English.
    parameters.put("ui_locales", "en");
    WebAuthProvider.Builder builder = WebAuthProvider.login(getAccount())
        .withScheme("app")
        .withParameters(parameters)
        .withScope("openid profile email offline_access read:current_user update:current_user_metadata");
    // The audience decides which API the access token is issued for.
    if (domainEnv) {
      builder.withAudience("https://app.api.vendor.example/api/v1/");
    } else {
      builder.withAudience("https://demo-api.vendor.example");
    }

    builder.start(activity, new Callback<Credentials, AuthenticationException>() {

      @Override
      public void onFailure(AuthenticationException error) {
        if (DEBUG) {
          Log.d(TAG, "onError: getDescription= " + error.getDescription() + " , getCode= " + error.getCode());
        }

        String description = error.getDescription();
        int code = ErrorCode.CODE_ERROR;
        // Both checks run, so a description containing "verification email" and "cancel" ends as
        // CODE_CANCEL.
        if (description.contains(VERIFICATION_EMAIL)) {
          // User has not verified email
          code = ErrorCode.CODE_VERIFICATION_EMAIL;
        }
        // 600 means the user cancelled
        if (description.contains(CANCEL)) {
          code = ErrorCode.CODE_CANCEL;
        }
        // The message is "success" even here; only the code shows the failure.
        callback.onResult(code, "success", null);
      }

      @Override
      public void onSuccess(Credentials credentials) {
        if (DEBUG) {
          Log.d(TAG, "onAuthentication: " + (credentials.getRefreshToken() == null ? "null" : "***"));
        }
        // Keeps the refresh token for later getUserToken calls; the bean returned carries only the
        // access token.
        AccountManager.getInstance().saveRefreshToken(credentials.getRefreshToken());

        NrealAccountBean accountBean = new NrealAccountBean();
        accountBean.accessToken = credentials.getAccessToken();
        callback.onResult(200, "success", accountBean);
      }
    });
  }

  /**
   * Opens the logout page on the activity given to the constructor.
   */
  public void logout(AccountResultListener callback) {
    WebAuthProvider.logout(getAccount())
        .withScheme("app")
        .start(mActivity, new Callback<Void, AuthenticationException>() {

          @Override
          public void onFailure(AuthenticationException error) {
            if (DEBUG) {
              Log.d(TAG, "onFailure: " + error.getMessage());
            }
            // A failed logout reports 500 and keeps the stored refresh token.
            callback.onResult(500, "success", null);
          }

          @Override
          public void onSuccess(Void payload) {
            if (DEBUG) {
              Log.d(TAG, "onSuccess: ");
            }
            AccountManager.getInstance().saveRefreshToken("");
            callback.onResult(200, "success", null);
          }
        });
  }


  /**
   * The API client is created once and reused, so a later setDomain does not change it.
   */
  public void getUserToken(AccountResultListener callback) {
    if (authenticationAPIClient == null) {
      authenticationAPIClient = new AuthenticationAPIClient(getAccount());
    }
    // An empty stored token is still sent; the server's rejection then arrives in onFailure.
    String refreshToken = AccountManager.getInstance().getRefreshToken();
    authenticationAPIClient
        .renewAuth(refreshToken)
        .start(new Callback<Credentials, AuthenticationException>() {
          @Override
          public void onFailure(AuthenticationException error) {
            String description = error.getDescription();
            Log.e(TAG, "onFailure: getDescription " + description);
            Log.e(TAG, "onFailure: getCode " + error.getCode());
            Log.e(TAG, "onFailure: getStatusCode " + error.getStatusCode());
            Log.e(TAG, "onFailure: getMessage " + error.getMessage());

            int code = ErrorCode.CODE_ERROR;
            // Only this description maps to CODE_EXPIRED; every failure carries the message
            // "account expired".
            if (description.contains("invalid refresh token")) {
              code = ErrorCode.CODE_EXPIRED;
            }
            callback.onResult(code, "account expired", null);
          }

          @Override
          public void onSuccess(Credentials credentials) {
            NrealAccountBean accountBean = new NrealAccountBean();
            accountBean.accessToken = credentials.getAccessToken();
            callback.onResult(200, "", accountBean);
          }
        });
  }

}
