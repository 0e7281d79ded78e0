package com.baidu.duer.dcs.util.devicemodule.voiceoutput.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.message.Payload;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Speak 指令：url 指向随指令下发的音频（"cid:" + contentId 或 contentId）
 */
public class SpeakPayload extends Payload {
    public String url;
    public String format;
    public String token;
    public String content;
    public int[] subContentsInCharacters;
    /**
     * 分发时接上的音频流（contentId 与 url 对应的 AudioData），不参与序列化
     */
    @JsonIgnore
    public transient DcsStream dcsStream;

    public SpeakPayload() {
    }

    protected SpeakPayload(Parcel in) {
        super(in);
        this.url = in.readString();
        this.format = in.readString();
        this.token = in.readString();
        this.content = in.readString();
        this.subContentsInCharacters = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
        dest.writeString(this.format);
        dest.writeString(this.token);
        dest.writeString(this.content);
        dest.writeIntArray(this.subContentsInCharacters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "SpeakPayload{url='" + url + "', format='" + format + "', token='" + token
                + "', content='" + content + "'}";
    }

    public static final Parcelable.Creator<SpeakPayload> CREATOR = new Parcelable.Creator<SpeakPayload>() {
        @Override
        public SpeakPayload createFromParcel(Parcel source) {
            return new SpeakPayload(source);
        }

        @Override
        public SpeakPayload[] newArray(int size) {
            return new SpeakPayload[size];
        }
    };
}
