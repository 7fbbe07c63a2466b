/*
 * Callback that delivers an account operation's result code, reason text and account bean.
 */
package ai.nreal.commonaccount.callback;

import ai.nreal.commonaccount.bean.NrealAccountBean;

public interface AccountResultListener {
    void onResult(int result, String reason, NrealAccountBean accountBean);
}
