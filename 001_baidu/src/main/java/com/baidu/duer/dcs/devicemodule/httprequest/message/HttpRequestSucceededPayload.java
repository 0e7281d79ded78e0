/*
 * Carries the outcome of a completed HTTP request back to the server: the directive's token, the
 * status code as a string, the response headers and a Body holding the content as text or Base64.
 * Parcel output follows the base Payload fields with token, code, headers and body in that fixed
 * order.
 */
package com.baidu.duer.dcs.devicemodule.httprequest.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestSucceededPayload extends Payload {

    public String token;

    public String code;

    public Map<String, String> headers;

    public Body body;

    public HttpRequestSucceededPayload() {

    }

    /**
     * Same shape as the request's Body but a separate class; the device module sets dataType to
     * TEXT or BASE64_ENCODED_BINARY from its Content-Type test.
     */
    public static class Body implements Parcelable, Serializable {

        public String dataType;
        public String data;

        public Body() {

        }

        /**
         * Order of reads matches writeToParcel: dataType, then data.
         */
        protected Body(Parcel in) {
            dataType = in.readString();
            data = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(dataType);
            dest.writeString(data);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Body> CREATOR = new Creator<Body>() {
            @Override
            public Body createFromParcel(Parcel in) {
                return new Body(in);
            }

            @Override
            public Body[] newArray(int size) {
                return new Body[size];
            }
        };
    }

    /**
     * Reads must follow the write order in writeToParcel exactly; swapping token and code would
     * silently exchange their values.
     */
    protected HttpRequestSucceededPayload(Parcel in) {
        super(in);
        token = in.readString();
        code = in.readString();
        // Returns a HashMap even if a different Map type was written.
        headers = in.readHashMap(HashMap.class.getClassLoader());
        body = in.readParcelable(Body.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(token);
        dest.writeString(code);
        dest.writeMap(headers);
        dest.writeParcelable(body, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HttpRequestSucceededPayload> CREATOR = new Parcelable.Creator<HttpRequestSucceededPayload>() {
        @Override
        public HttpRequestSucceededPayload createFromParcel(Parcel in) {
            return new HttpRequestSucceededPayload(in);
        }

        @Override
        public HttpRequestSucceededPayload[] newArray(int size) {
            return new HttpRequestSucceededPayload[size];
        }
    };
}
