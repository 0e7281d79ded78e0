package com.baidu.duer.dcs.util.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 指令与事件 payload 的基类；无字段，子类以 public 字段承载内容（Jackson 按字段读写）。
 */
public class Payload implements Parcelable {

    public Payload() {
    }

    protected Payload(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel source) {
            return new Payload(source);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
