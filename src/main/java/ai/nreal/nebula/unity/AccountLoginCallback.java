package ai.nreal.nebula.unity;

/**
 * Description: 登录回调
 *
 */
public interface AccountLoginCallback {
    //用户从登录界面返回时调用
    void onLoginCallback();
}
