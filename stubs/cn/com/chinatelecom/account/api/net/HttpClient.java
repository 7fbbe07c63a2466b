// Stand-in for a carrier's one-tap login library: sends a form to a URL (method 1: POST, else GET), on the given network when there is one, and answers the response body.
package cn.com.chinatelecom.account.api.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {
    private final Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    public String request(String url, String param, int method, HttpOptions options) throws IOException {
        boolean post = method == 1;
        URL target = new URL(post || TextUtils.isEmpty(param) ? url : url + "?" + param);
        HttpURLConnection conn = (HttpURLConnection) (options.network != null
                ? options.network.openConnection(target) : target.openConnection());
        try {
            conn.setConnectTimeout(options.connectTimeout);
            conn.setReadTimeout(options.readTimeout);
            if (options.userAgent != null) {
                conn.setRequestProperty("User-Agent", options.userAgent);
            }
            if (!TextUtils.isEmpty(options.traceId)) {
                conn.setRequestProperty("reqId", options.traceId);
            }
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(param.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
