package kr.ixtevio.lib.zoneplayer.network;

import android.content.Context;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain blocking GETs that give the body as text.
 */
public class NetworkManager {

    private final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    /**
     * The body of a successful GET to url; null when the request fails or the server answers an error.
     */
    public String httpGet(String url) {
        try (Response response = new CustomHTTPClient().get(url, null, null)) {
            ResponseBody body = response == null || !response.isSuccessful() ? null : response.body();
            return body == null ? null : body.string();
        } catch (IOException e) {
            return null;
        }
    }
}
