/*
 * Receives a token lookup result: either the token, or a message with a code.
 */
package ai.nreal.nebula.unity;

public interface AccountResultListener {
        void onSuccess(String userId);
        //code 3 或者2  ，看成功哪里传出
        void onFailure(String mag,int code);
}
