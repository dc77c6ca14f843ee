/*
 * Holds a finished request's status code and raw body bytes as built by HttpUtil.get2; the body is
 * null when the response had none.
 */
package kr.ixtevio.lib.zoneplayer.util;

/**
 * The status and body of a finished request.
 */
public class OkHttpResponse {

    private final int httpStatusCode;
    private final byte[] httpResponseBody;

    public OkHttpResponse(int httpStatusCode, byte[] httpResponseBody) {
        this.httpStatusCode = httpStatusCode;
        this.httpResponseBody = httpResponseBody;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public byte[] getHttpResponseBody() {
        return httpResponseBody;
    }
}
