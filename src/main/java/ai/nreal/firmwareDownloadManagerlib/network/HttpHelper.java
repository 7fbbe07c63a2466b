/*
 * Static entry point that forwards every call to one IHttpConfig. Callers must pass an
 * implementation to init, then call initConfig, before downloadFiles or get. The constants name
 * the codes the server may return.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import android.util.Pair;

import java.io.File;
import java.util.Map;

public class HttpHelper {

    public static final int RSP_CODE_SUCCESS = 200;

    /**
     参数错误
     **/
    public static final int RSP_CODE_PARAM_INVALID = 2001;

    /**
     参数缺失
     **/
    public static final int RSP_CODE_PARAM_REQUIRED = 2002;

    /**
     * token 失效
     */
    public static final int RSP_CODE_TOKEN_INVALID = 3001;

    /**
     * 账户验证失败
     **/
    public static final int RSP_CODE_ACCOUNT_INVALID = 3002;

    /**
     * 被远端登录
     **/
    public static final int RSP_CODE_LOGIN_REMOTE = 3003;
    /**
     pushId 无效
     */
    public static final int RSP_CODE_PUSH_ID_INVALID = 3004;
    /**
     用户无相关设备
     */
    public static final int RSP_CODE_DEVICE_NONE = 3005;

    /**
     * Equals the -1 that ResponseMsg.getCode returns when no code value is present.
     */
    public static final int RSP_CODE_UNKNOWN = -1;


    private static IHttpConfig sConfig;

    private static void ensureConfigSetup() {
        // Fails fast with a RuntimeException when init was never called or was given null.
        if (sConfig == null) {
            throw new RuntimeException("lib not configured");
        }
    }

    public static void init(IHttpConfig config) {
        // A later call replaces the earlier implementation for all subsequent calls.
        sConfig = config;
    }

    public static void initConfig() {
        ensureConfigSetup();
        sConfig.initConfig();
    }

    public static boolean downloadFiles(String url, File file) {
        ensureConfigSetup();
        return sConfig.downloadFile(url, file);
    }

    public static Pair<Integer, String> get(String url, Map<String, String> map, String token) {
        ensureConfigSetup();
        return sConfig.get(url, map, token);
    }
}
