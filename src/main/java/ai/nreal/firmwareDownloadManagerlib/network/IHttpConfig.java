/*
 * The contract HttpHelper delegates to: one-time setup, a download reporting success, and a GET
 * returning a code and text, or null.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import android.util.Pair;

import java.io.File;
import java.util.Map;

public interface IHttpConfig {
    void initConfig();

    boolean downloadFile(String url, File fileTo);

    Pair<Integer, String> get(String url, Map<String, String> map, String token);
}
