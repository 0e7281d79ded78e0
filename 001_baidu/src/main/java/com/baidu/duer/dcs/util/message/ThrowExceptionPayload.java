package com.baidu.duer.dcs.util.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * 服务端 ThrowException 指令的 payload；未知的 code 读作 NA
 */
public class ThrowExceptionPayload extends Payload {
    public Code code;
    public String description;

    public enum Code {
        INVALID_REQUEST_EXCEPTION,
        UNAUTHORIZED_REQUEST_EXCEPTION,
        THROTTLING_EXCEPTION,
        INTERNAL_SERVICE_EXCEPTION,
        @JsonEnumDefaultValue
        NA
    }

    public ThrowExceptionPayload() {
    }

    protected ThrowExceptionPayload(Parcel in) {
        super(in);
        String name = in.readString();
        this.code = name == null ? null : Code.valueOf(name);
        this.description = in.readString();
    }

    public Code getCode() {
        return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(code == null ? null : code.name());
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ThrowExceptionPayload{code=" + code + ", description='" + description + "'}";
    }

    public static final Parcelable.Creator<ThrowExceptionPayload> CREATOR = new Parcelable.Creator<ThrowExceptionPayload>() {
        @Override
        public ThrowExceptionPayload createFromParcel(Parcel source) {
            return new ThrowExceptionPayload(source);
        }

        @Override
        public ThrowExceptionPayload[] newArray(int size) {
            return new ThrowExceptionPayload[size];
        }
    };
}
