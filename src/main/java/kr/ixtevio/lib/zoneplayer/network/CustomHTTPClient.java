package kr.ixtevio.lib.zoneplayer.network;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * HTTP on OkHttp: blocking and queued GETs, and Retrofit services with a Gson converter.
 */
public class CustomHTTPClient {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient getClient() {
        return client;
    }

    public static Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * A GET request with the params as the query, each value as the caller gives it (callers encode
     * where they mean to; what can't stand in a URL is still escaped); null when the URL is not valid.
     */
    public static Request buildGet(String url, Map<String, String> headers, Map<String, String> params) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addEncodedQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Blocking GET; null on any failure.
     */
    public Response get(String url, Map<String, String> headers, Map<String, String> params) {
        Request request = buildGet(url, headers, params);
        if (request == null) {
            return null;
        }
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getAsync(String url, Map<String, String> headers, Map<String, String> params, Callback callback) {
        Request request = buildGet(url, headers, params);
        if (request == null) {
            callback.onFailure(null, new IOException("invalid url: " + url));
            return;
        }
        client.newCall(request).enqueue(callback);
    }
}
