/*
 * Runs email/password and Google login, signup, password reset, token refresh and logout against
 * Auth0, using one environment flag. mDomainEnv selects the client id, domain, database connection
 * and audience; the API client is rebuilt whenever the flag changes. Successful logins and
 * refreshes save the refresh token in AccountManager, and logout clears it. Every outcome goes
 * through onResult as a code: 200 for success, negative codes for the failure kinds matched from
 * the error.
 */
package ai.nreal.commonaccount.auth0;

import ai.nreal.commonaccount.AccountManager;
import ai.nreal.commonaccount.R;
import ai.nreal.commonaccount.bean.NrealAccountBean;
import ai.nreal.commonaccount.callback.AccountResultListener;
import ai.nreal.log.Log;

import android.app.Activity;
import android.text.TextUtils;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.AuthenticationCallback;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.request.DefaultClient;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public class Auth0AccountHelper {
  private static final String TAG = Auth0AccountHelper.class.getSimpleName();
  /**
   * Account blocked status code
   */
  private static final int account_blocked = 429;

  /**
   * scope access permission
   */
  private static final String scope = "openid profile email offline_access";
  /**
   * Production and development values picked by getConnection and getAudience.
   */
  private static final String prod_CONNECTION = "Username-Password-Authentication";
  private static final String dev_CONNECTION = "Target-Migration-DEV";
  private static final String prod_Audience = "https://app.api.vendor.example/api/v1/";
  private static final String dev_Audience = "https://demo-api.vendor.example";
  private AuthenticationAPIClient mAuthenticationAPIClient;
  private Activity mActivity;
  /**
   * Uniformly switch environment configuration
   */
  private boolean mDomainEnv;

  /**
   * Builds the API client at once from the given environment; true selects production.
   */
  public Auth0AccountHelper(Activity activity, boolean domain_env) {
    mActivity = activity;
    mDomainEnv = domain_env;
    mAuthenticationAPIClient = new AuthenticationAPIClient(getAuth0());
  }

  /**
   * Rebuilds the client, since it holds the Auth0 settings it was created with.
   */
  public void setDomainEnv(boolean domain_env) {
    mDomainEnv = domain_env;
    mAuthenticationAPIClient = new AuthenticationAPIClient(getAuth0());
  }

  /**
   * Different configurations for the production and development environment
   *
   * @return Auth0
   */
  private Auth0 getAuth0() {
    Auth0 auth0;
    if (mDomainEnv) {
      auth0 = new Auth0(
          mActivity.getString(R.string.com_auth0_client_id),
          mActivity.getString(R.string.com_auth0_domain_global)
      );
    } else {
      auth0 = new Auth0(
          mActivity.getString(R.string.com_auth0_client_id_dev),
          mActivity.getString(R.string.com_auth0_domain_dev)
      );
    }
    // Development only: 10-second connect and read timeouts, no extra headers and HTTP logging on.
    if (!mDomainEnv) {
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
   * get connection
   */
  private String getConnection() {
    if (mDomainEnv) {
      return prod_CONNECTION;
    }
    return dev_CONNECTION;
  }

  /**
   * Get auth0 audience
   */
  private String getAudience() {
    if (mDomainEnv) {
      return prod_Audience;
    }
    return dev_Audience;
  }


  /**
   * Logs every result and drops it when no listener was given, so callers may pass null.
   */
  private void onResult(
      int code,
      String message,
      NrealAccountBean accountBean,
      AccountResultListener listener
  ) {
    Log.d(TAG, "onResult: code= " + code + ", message= " + message);
    if (listener == null) {
      Log.d(TAG, "onResult: listener == null");
      return;
    }
    listener.onResult(code, message, accountBean);
  }

  /**
   * Email password login
   */
  public void login(String email, String password, AccountResultListener listener) {
    Log.d(TAG, "login: " + email);
    checkNullApiClient();
    mAuthenticationAPIClient
        .login(email, password, getConnection())
        .setAudience(getAudience())
        .setScope("openid profile email offline_access")
        .addParameter("skip_login_pipeline", "true")
        .start(new AuthenticationCallback<Credentials>() {
          @Override
          public void onFailure(AuthenticationException e) {
            printError("login", email, e);
            String description = e.getDescription();
            if (description.contains("verification email")) {
              onResult(-10002, description, null, listener);
            } else if (e.getStatusCode() == account_blocked) {
              onResult(-10035, description, null, listener);
            } else if (description.contains("Wrong email or password")) {
              onResult(-10003, description, null, listener);
            } else {
              onResult(-10001, description, null, listener);
            }
          }

          @Override
          public void onSuccess(Credentials credentials) {
            Log.d(TAG, "onSuccess: login email=" + email);
            printCredentials("login", email, credentials);
            // Saves the refresh token and returns it in the bean together with the access token.
            AccountManager.getInstance().saveRefreshToken(credentials.getRefreshToken());
            NrealAccountBean accountBean = new NrealAccountBean();
            accountBean.accessToken = credentials.getAccessToken();
            accountBean.refreshToken = credentials.getRefreshToken();
            onResult(200, "", accountBean, listener);
          }
        });
  }

  /**
   * Google account login
   */
  public void socialGoogleLogin(AccountResultListener listener) {
    Log.d(TAG, "socialLogin: ");
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("ui_locales", "en");
    WebAuthProvider.Builder builder = WebAuthProvider.login(getAuth0())
        .withScheme("app")
        .withParameters(parameters)
        .withScope("openid profile email offline_access");
    builder.withAudience(getAudience());
    builder.withConnection("google-oauth2");
    Map<String, Object> extraParams = new HashMap<>();
    extraParams.put("skip_login_pipeline", "true");
    extraParams.put("prompt", "select_account");
    builder.withParameters(extraParams);
    builder.start(mActivity, new Callback<Credentials, AuthenticationException>() {
      @Override
      public void onFailure(AuthenticationException e) {
        printError("socialGoogleLogin", "", e);
        String description = e.getDescription();
        // Closing the browser gives -10021, status 429 gives -10035, and anything else gives
        // -10020.
        if (description.contains("user closed the browser")) {
          onResult(-10021, description, null, listener);
        } else if (e.getStatusCode() == account_blocked) {
          onResult(-10035, description, null, listener);
        } else {
          onResult(-10020, description, null, listener);
        }
      }

      @Override
      public void onSuccess(Credentials credentials) {
        Log.d(TAG, "onSuccess: socialGoogleLogin email=");
        printCredentials("socialGoogleLogin", "", credentials);
        AccountManager.getInstance().saveRefreshToken(credentials.getRefreshToken());
        NrealAccountBean accountBean = new NrealAccountBean();
        accountBean.accessToken = credentials.getAccessToken();
        accountBean.refreshToken = credentials.getRefreshToken();
        // The bean's phone field holds the profile email, and userId holds the profile id.
        accountBean.phone = credentials.getUser().getEmail();
        accountBean.userId = credentials.getUser().getId();
        onResult(200, "", accountBean, listener);
      }
    });
  }

  /**
   * Success returns 200 with no bean and stores no token, so a login must follow.
   */
  public void signup(String email, String password, AccountResultListener listener) {
    Log.d(TAG, "signup: " + email);
    checkNullApiClient();
    mAuthenticationAPIClient.signUp(email, password, getConnection())
        .start(new AuthenticationCallback<Credentials>() {
          @Override
          public void onSuccess(Credentials result) {
            printCredentials("signup", email, result);
            onResult(200, "", null, listener);
          }

          @Override
          public void onFailure(AuthenticationException error) {
            printError("signup", email, error);

            String e = error.getDescription();
            // Matched in order: "verification email" -10026, "user already exists" -10027, status
            // 429 -10035, else -10025.
            if (e.contains("verification email")) {
              onResult(-10026, e, null, listener);
            } else if (e.contains("user already exists")) {
              onResult(-10027, e, null, listener);
            } else if (error.getStatusCode() == account_blocked) {
              onResult(-10035, e, null, listener);
            } else {
              onResult(-10025, e, null, listener);
            }
          }
        });
  }

  /**
   * realize reset password function
   */
  public void resetPassword(String email, AccountResultListener listener) {
    Log.d(TAG, "resetPassword: " + email);
    checkNullApiClient();
    mAuthenticationAPIClient.resetPassword(email, getConnection())
        .start(new AuthenticationCallback<Void>() {
          @Override
          public void onSuccess(Void result) {
            Log.d(TAG, "onSuccess:resetPassword ");
            onResult(200, "", null, listener);
          }

          @Override
          public void onFailure(AuthenticationException error) {
            printError("resetPassword", email, error);
            String e = error.getDescription();


            // Only status 429 is told apart (-10035); every other failure is -10015.
            if (error.getStatusCode() == account_blocked) {
              onResult(-10035, e, null, listener);
            } else {
              onResult(-10015, e, null, listener);
            }
          }
        });
  }

  /**
   * Refresh account token
   */
  public void refreshToken(AccountResultListener listener) {
    Log.d(TAG, "refreshToken: ");
    checkNullApiClient();
    String refreshToken = AccountManager.getInstance().getRefreshToken();
    // With no stored token the call fails with -10030 and makes no request.
    if (TextUtils.isEmpty(refreshToken)) {
      Log.d(TAG, "refreshToken: is empty.");
      onResult(-10030, "from sp refreshToken is null", null, listener);
      return;
    }

    mAuthenticationAPIClient.renewAuth(refreshToken)
        .start(new AuthenticationCallback<Credentials>() {
          @Override
          public void onSuccess(Credentials result) {
            Log.d(TAG, "onSuccess: refreshToken ");
            printCredentials("refreshToken", "", result);
            NrealAccountBean accountBean = new NrealAccountBean();
            // When the server returns no new refresh token, the stored one is kept and the bean's
            // field stays unset.
            if (!TextUtils.isEmpty(result.getRefreshToken())) {
              // After using the refresh token successfully,
              // if the new refresh token value is not empty, it will also be returned
              accountBean.refreshToken = result.getRefreshToken();
              AccountManager.getInstance().saveRefreshToken(result.getRefreshToken());
            }
            accountBean.accessToken = result.getAccessToken();
            onResult(200, "", accountBean, listener);
          }

          @Override
          public void onFailure(AuthenticationException e) {
            printError("refreshToken", "", e);

            if (listener != null) {
              // Codes: status 429 -10035, "invalid refresh token" -10031, other failures -10030,
              // all with an empty message.
              if (e.getStatusCode() == account_blocked) {
                onResult(-10035, "", null, listener);
              } else if (e.getDescription().contains("invalid refresh token")) {
                onResult(-10031, "", null, listener);
              } else {
                onResult(-10030, "", null, listener);
              }
            }
          }
        });
  }

  /**
   * Local only: clears the stored token and reports 200 without contacting Auth0.
   */
  public void logout(AccountResultListener listener) {
    Log.d(TAG, "logout: ");
    AccountManager.getInstance().saveRefreshToken("");
    onResult(200, "success", null, listener);
  }

  /**
   * The TAG parameter shadows the class constant, hence the qualified name; in production only the
   * method and email are logged, and tokens are shown only as "empty" or "***". Exceptions raised
   * while reading the user profile are caught and logged.
   */
  private void printCredentials(String TAG, String email, Credentials credentials) {
    Log.d(Auth0AccountHelper.TAG, "printCredentials: method= " + TAG + "  ,email=" + email);
    if (mDomainEnv) {
      return;
    }

    if (credentials == null) {
      return;
    }

    try {
      Log.d(Auth0AccountHelper.TAG, TAG + ": getAccessToken "
          + (TextUtils.isEmpty(credentials.getAccessToken()) ? "empty" : "***"));
      Log.d(Auth0AccountHelper.TAG, TAG + ": getRefreshToken "
          + (TextUtils.isEmpty(credentials.getRefreshToken()) ? "empty" : "***"));
      Log.d(Auth0AccountHelper.TAG, TAG + ": User().getId " + credentials.getUser().getId());
      Log.d(Auth0AccountHelper.TAG, TAG + ": User().getEmail " + credentials.getUser().getEmail());
    } catch (Exception exception) {
      Log.d(Auth0AccountHelper.TAG, "printCredentials: " + exception.getMessage());
    }
  }

  private void printError(String TAG, String email, AuthenticationException error) {
    // Logged before the null check, so a null error still leaves one line.
    Log.d(Auth0AccountHelper.TAG, "printCredentials: method= " + TAG + "  ,email=" + email + " ,e=" + error);
    if (error == null) {
      return;
    }
    Log.d(Auth0AccountHelper.TAG, "onFailure:" + TAG + " getCode " + error.getCode());
    Log.d(Auth0AccountHelper.TAG, "onFailure:" + TAG + " getStatusCode " + error.getStatusCode());
    Log.d(Auth0AccountHelper.TAG, "onFailure:" + TAG + " getDescription " + error.getDescription());
    Log.d(Auth0AccountHelper.TAG, "onFailure:" + TAG + " isCanceled " + error.isCanceled());
  }

  /**
   * Covers a null client; the constructor and setDomainEnv normally create it already.
   */
  private void checkNullApiClient() {
    if (mAuthenticationAPIClient == null) {
      mAuthenticationAPIClient = new AuthenticationAPIClient(getAuth0());
    }
  }
}
