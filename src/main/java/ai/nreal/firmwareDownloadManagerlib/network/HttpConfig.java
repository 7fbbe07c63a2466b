/*
 * Does the library's HTTP work over OkHttp: it streams a file download to disk, and it runs GET
 * requests whose JSON envelope is decoded into a code and a payload. initConfig must run before
 * downloadFile or get, because both use the client it creates. For get, getBodyParams appends the
 * map as a query string, getRequest adds default and device headers through getRequestBuilder,
 * getResponse decompresses the body and reads it as UTF-8, and ResponseMsg splits that text into
 * code, data and msg. The stored application context supplies the app version, network type and
 * model headers on every call.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import ai.nreal.firmwareDownloadManagerlib.AppUtils;
import ai.nreal.firmwareDownloadManagerlib.FileHelper;
import ai.nreal.firmwareDownloadManagerlib.Logger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpConfig implements IHttpConfig {

    private static final boolean ENABLE_LOG = true;
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ACCEPT = "accept";
    private static final String PRAGMA = "Pragma";
    private static final String CONNECTION = "Connection";
    private static final String CHARSET = "Charset";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    private static final String CONTENT_ENCODING = "content-encoding";
    private static final String MANUFACTURER = "manufacturer";
    private static final String X_DEVICE_ID = "x-device-id";
    private static final String X_NR_APP_VERSION = "X-NR-AppVersion";
    private static final String X_NR_APP_VERSIONCODE = "X-NR-AppVersionCode";
    private static final String X_NR_NETWORK = "X-NR-Network";
    private static final String X_NR_DEVICE_ID = "X-NR-DeviceID";
    private static final String X_NR_DEVICE_MODEL = "X-NR-DeviceModel";
    private static final String X_NR_HARDWARE_TYPE = "X_NR_HardwareType";
    private static final int SUCCESS_CODE = 200;
    private static final int DOWNLOAD_BUFFER_SIZE = 32 * 1024;
    private Context mContext;
    private static final String MODEL = "model";

    private OkHttpClient mClient;

    public HttpConfig(Context context) {
        // Only the application context is kept, so this object does not hold on to the caller's
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    @Override
    public void initConfig() {
        // The client is built here, not in the constructor, so calling downloadFile or get before
        // initConfig finds mClient still null.
        mClient = new OkHttpClient();
    }

    @Override
    public boolean downloadFile(String url, File fileTo) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = mClient.newCall(request).execute();
            // Any non-2xx status or a missing body returns false, and the response is closed
            // first.
            if (!response.isSuccessful() || response.body() == null) {
                Logger.d("download response code=" + response.code());
                response.close();
                return false;
            }
            is = response.body().byteStream();
            File parent = fileTo.getParentFile();
            // Missing parent directories are created on demand, and an existing file at fileTo is
            // overwritten.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            os = new FileOutputStream(fileTo);
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int len = 0;
            // The download copies through a 32 KiB buffer, so a 100 KiB body takes at least four
            // reads (32 + 32 + 32 + 4).
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (Throwable e) {
            Logger.d("download error: " + e);
        } finally {
            FileHelper.close(is);
            FileHelper.close(os);
        }
        return false;
    }

    @Override
    public Pair<Integer, String> get(String url, Map<String, String> map, String token) {
        Logger.d("url="+url);
        String url_pre = getBodyParams(map);
        // The query string starts with "?", so the url passed in should not already carry
        // parameters.
        url = url + url_pre;
        Logger.d("new url="+url);
        String content = null;
        try {
            content = getRequest(url, token);
        } catch (IOException e) {
            Logger.e("error : ", e);
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            Logger.d("response is empty");
            return null;
        }
        Logger.d("response=" + content);
        ResponseMsg responseMsg = new ResponseMsg();
        if (responseMsg.decodeFromJsonString(content) != 0) {
            Logger.d(" responseMsg decodeFromJsonString failed");
            return null;
        }
        int code = responseMsg.getCode();
        String data;
        if (code == SUCCESS_CODE) {
            code = 0;
            data = responseMsg.getData();
            Logger.d("response data= " + data);
        } else {
            data = responseMsg.getMsg();
            Logger.d("code=" + code + ", msg=" + data);
        }
        return new Pair<Integer, String>(code, data);
    }

    private String getRequest(String url, String deviceId) throws IOException {
        Logger.d("url=" + url);
        Request.Builder builder = getRequestBuilder(url);
        builder.addHeader(MANUFACTURER, Build.MANUFACTURER);
        builder.addHeader(X_NR_APP_VERSION, AppUtils.getVersionName(mContext));
        builder.addHeader(X_NR_APP_VERSIONCODE, String.valueOf(AppUtils.getVersionCode(mContext)));
        builder.addHeader(X_NR_NETWORK, NetworkUtils.getNetWorkType(mContext));
        // The token argument of get arrives here and is sent as the X-NR-DeviceID header.
        builder.addHeader(X_NR_DEVICE_ID, deviceId);
        builder.addHeader(X_NR_DEVICE_MODEL, AppUtils.getModel());

        builder.get();
        Response response = mClient.newCall(builder.build()).execute();
        try {
            return getResponse(response);
        } finally {
            response.close();
        }
    }

    private Request.Builder getRequestBuilder(String url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader(ACCEPT, "*/*");
        builder.addHeader(PRAGMA, "no-cache");
        builder.addHeader(CONNECTION, "Keep-Alive");
        builder.addHeader(CHARSET, "utf-8");
        // Because Accept-Encoding is set explicitly, getResponse itself decompresses the body
        // according to its Content-Encoding.
        builder.addHeader(ACCEPT_ENCODING, "gzip,deflate");
        return builder;
    }

    private String getResponse(Response response) throws IOException {
        int code = response.code();
        // Only an exact 200 is accepted here, unlike isSuccessful in downloadFile, so other 2xx
        // replies also come back as null.
        if (code != 200) {
            Logger.d("response code=" + code);
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            Logger.d("body is empty");
            return null;
        }
        String encoding = response.header(CONTENT_ENCODING);
        Logger.d("encoding= " + encoding);
        InputStream inputStream = body.byteStream();
        InputStream is = inputStream;
        // gzip is checked before deflate, and a header naming neither leaves the stream as raw
        // bytes.
        if (encoding != null && encoding.contains("gzip")) {
            is = new GZIPInputStream(inputStream);
        } else if (encoding != null && encoding.contains("deflate")) {
            is = new InflaterInputStream(inputStream);
        }
        byte[] data = StreamUtils.readAllBytes(is);
        // readAllBytes returns null on any read failure, including a corrupt compressed stream.
        if (data == null) {
            Logger.d("body read error");
            return null;
        }
        is.close();
        inputStream.close();
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Builds "?k1=v1&k2=v2" by walking the key and value iterators together, which relies on both
     * following the map's own order. Keys and values are appended as given, so {a=1, b=2} yields
     * "?a=1&b=2" in iteration order. A null or empty map yields "".
     */
    private String getBodyParams(Map<String, String> map) {
        if (map == null || map.size() <= 0) {
            return "";
        }
        Iterator<String> keys = map.keySet().iterator();
        Iterator<String> values = map.values().iterator();
        StringBuffer sb=new StringBuffer();
        sb.append("?");
        for (int i = 0; i < map.size(); i++) {
            sb.append(keys.next());
            sb.append("=");
            sb.append(values.next());
            if (i != map.size() - 1) {
                sb.append("&");
            }
        }
        return sb.toString();
    }
}
