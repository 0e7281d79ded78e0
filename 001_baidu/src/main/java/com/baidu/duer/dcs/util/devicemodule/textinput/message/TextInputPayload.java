/*
 * Carries one text query as a Payload that can cross process boundaries through an Android Parcel.
 */
package com.baidu.duer.dcs.util.devicemodule.textinput.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

public class TextInputPayload extends Payload {
    private String query;

    public TextInputPayload(String query) {
        this.query = query;
    }

    /**
     * Reads fields in the order writeToParcel writes them: the Payload fields first via super,
     * then the query string. Changing either order misaligns every later field.
     */
    protected TextInputPayload(Parcel in) {
        super(in);
        query = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel framework finds this static CREATOR field by name when it rebuilds instances, so
     * it must stay public static final.
     */
    public static final Parcelable.Creator<TextInputPayload> CREATOR = new Parcelable.Creator<TextInputPayload>() {
        @Override
        public TextInputPayload createFromParcel(Parcel in) {
            return new TextInputPayload(in);
        }

        @Override
        public TextInputPayload[] newArray(int size) {
            return new TextInputPayload[size];
        }
    };

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
