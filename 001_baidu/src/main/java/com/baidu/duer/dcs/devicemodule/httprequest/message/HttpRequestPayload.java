/*
 * Holds the parameters of an HTTP request directive: a token echoed in the result event, URL,
 * method, header map, and a Body whose dataType says whether data is text or Base64. It and its
 * Body both travel through Parcels, with writes and reads in one fixed order.
 */
package com.baidu.duer.dcs.devicemodule.httprequest.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestPayload extends Payload {

    public String token;
    public String url;
    public Map<String, String> headers;
    public Body body;
    public String method;

    public HttpRequestPayload() {

    }

    protected HttpRequestPayload(Parcel in) {
        super(in);
        token = in.readString();
        url = in.readString();
        // headers comes back as a HashMap whatever Map type was written, since readHashMap builds
        // one.
        headers = in.readHashMap(HashMap.class.getClassLoader());
        body = in.readParcelable(Body.class.getClassLoader());
        method = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(token);
        dest.writeString(url);
        dest.writeMap(headers);
        // Body is written as a Parcelable together with its class name, which lets readParcelable
        // find Body's CREATOR.
        dest.writeParcelable(body, flags);
        dest.writeString(method);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The device module reads dataType as TEXT or BASE64_ENCODED_BINARY; data is the request
     * content in that form.
     */
    static public final class Body implements Parcelable, Serializable {

        public String dataType;

        public String data;

        public Body() {

        }

        /**
         * Reads dataType then data, the same order writeToParcel writes them.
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

    public static final Parcelable.Creator<HttpRequestPayload> CREATOR = new Parcelable.Creator<HttpRequestPayload>() {
        @Override
        public HttpRequestPayload createFromParcel(Parcel in) {
            return new HttpRequestPayload(in);
        }

        @Override
        public HttpRequestPayload[] newArray(int size) {
            return new HttpRequestPayload[size];
        }
    };
}
