package com.baidu.duer.dcs.util.devicemodule.custominteraction.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SpeakRequested事件: 请求云端播报content
 */
public class SpeakRequestedPayload extends Payload {
    private String content;

    public SpeakRequestedPayload() {
    }

    protected SpeakRequestedPayload(Parcel in) {
        super(in);
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SpeakRequestedPayload> CREATOR = new Parcelable.Creator<SpeakRequestedPayload>() {
        @Override
        public SpeakRequestedPayload createFromParcel(Parcel in) {
            return new SpeakRequestedPayload(in);
        }

        @Override
        public SpeakRequestedPayload[] newArray(int size) {
            return new SpeakRequestedPayload[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
