package kr.ixtevio.lib.zoneplayer.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Map;

import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GETs whose params become the query: blocking (get2) or on a worker thread with the result sent
 * to a Handler (getAsync).
 */
public class HttpUtil {

    public static final String ASYNC_RESULT = "http-util.async.result";

    private static final HttpUtil instance = new HttpUtil();

    public static HttpUtil with() {
        return instance;
    }

    /**
     * Blocking GET; null when the request fails.
     */
    public OkHttpResponse get2(String url, Map<String, String> headers, Map<String, String> params) {
        Request request = CustomHTTPClient.buildGet(url, headers, params);
        if (request == null) {
            return null;
        }
        try (Response response = CustomHTTPClient.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            return new OkHttpResponse(response.code(), body == null ? null : body.bytes());
        } catch (IOException e) {
            Lib.log("http: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends handler a Message whose arg1 is the HTTP status (0 when the request failed) and whose
     * data holds the SimpleHttpResponse under ASYNC_RESULT.
     */
    public void getAsync(final Handler handler, final String url, final Map<String, String> headers, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpResponse response = get2(url, headers, params);
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                if (response != null) {
                    msg.arg1 = response.getHttpStatusCode();
                    byte[] body = response.getHttpResponseBody();
                    bundle.putParcelable(ASYNC_RESULT, new SimpleHttpResponse(msg.arg1, body == null ? null : new String(body)));
                }
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
