/*
 * Carries a status code and body text inside a Message's Bundle. HttpUtil.getAsync builds it and
 * the handler reads it back, possibly as a copy rebuilt from the parcel.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A response handed to a Handler in a Message's data.
 */
public class SimpleHttpResponse implements Parcelable {

    private final int httpStatusCode;
    private final String httpResponseBody;

    public SimpleHttpResponse(int httpStatusCode, String httpResponseBody) {
        this.httpStatusCode = httpStatusCode;
        this.httpResponseBody = httpResponseBody;
    }

    public String getHttpResponseBodyAsString() {
        return httpResponseBody;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order: the status first, then the body. A null body is
        // written as a null string.
        dest.writeInt(httpStatusCode);
        dest.writeString(httpResponseBody);
    }

    public static final Creator<SimpleHttpResponse> CREATOR = new Creator<SimpleHttpResponse>() {
        @Override
        public SimpleHttpResponse createFromParcel(Parcel in) {
            // Reads must follow the write order exactly; swapping them would misread the parcel.
            return new SimpleHttpResponse(in.readInt(), in.readString());
        }

        @Override
        public SimpleHttpResponse[] newArray(int size) {
            return new SimpleHttpResponse[size];
        }
    };
}
