/*
 * Carries the outcome of a failed HTTP request: the token of the originating directive, a reason
 * code and an error text. Parcel fields follow the base Payload fields in one fixed order, and any
 * new field must keep that order in both the writer and the reader.
 */
package com.baidu.duer.dcs.devicemodule.httprequest.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

public class HttpRequestFailedPayload extends Payload {

    public String token;

    public String reason;

    public String errorMessage;

    public HttpRequestFailedPayload() {

    }

    /**
     * Reads the parent's fields first via super, then token, reason and errorMessage, mirroring
     * writeToParcel.
     */
    protected HttpRequestFailedPayload(Parcel in) {
        super(in);
        token = in.readString();
        reason = in.readString();
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(token);
        dest.writeString(reason);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HttpRequestFailedPayload> CREATOR = new Parcelable.Creator<HttpRequestFailedPayload>() {
        @Override
        public HttpRequestFailedPayload createFromParcel(Parcel in) {
            return new HttpRequestFailedPayload(in);
        }

        @Override
        public HttpRequestFailedPayload[] newArray(int size) {
            return new HttpRequestFailedPayload[size];
        }
    };
}
