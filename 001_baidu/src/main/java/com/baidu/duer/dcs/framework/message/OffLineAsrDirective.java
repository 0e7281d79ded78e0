package com.baidu.duer.dcs.framework.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Directive;

/**
 * 离线 语音识别结果
 */
public class OffLineAsrDirective extends Directive {
    public String offLineData;
    public int type;

    public OffLineAsrDirective() {

    }

    protected OffLineAsrDirective(Parcel in) {
        super(in);
        this.offLineData = in.readString();
        this.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.offLineData);
        dest.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OffLineAsrDirective> CREATOR = new Parcelable.Creator<OffLineAsrDirective>() {

        protected OffLineAsrDirective createFromParcelInternal(Parcel in) {
            return new OffLineAsrDirective(in);
        }

        protected OffLineAsrDirective[] newArrayInternal(int size) {
            return new OffLineAsrDirective[size];
        }

        public OffLineAsrDirective[] newArray(int size) {
            return this.newArrayInternal(size);
        }

        public OffLineAsrDirective createFromParcel(Parcel source) {
            return this.createFromParcelInternal(source);
        }
    };
}
