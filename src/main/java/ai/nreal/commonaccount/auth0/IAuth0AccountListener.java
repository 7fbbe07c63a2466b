/*
 * Result callbacks: an account bean on success, or an error code and description.
 */
package ai.nreal.commonaccount.auth0;

import ai.nreal.commonaccount.bean.NrealAccountBean;

public interface IAuth0AccountListener {

  public void onSuccess(NrealAccountBean accountBean);

  public void onFailure(int errorCode, String errorDescription);
}
