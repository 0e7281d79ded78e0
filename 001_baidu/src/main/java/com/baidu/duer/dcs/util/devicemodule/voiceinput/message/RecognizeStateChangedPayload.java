/*
 * Reports a speech-recognition state change whose status is one of the Status constants. The
 * status crosses a Parcel as the enum's ordinal.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceinput.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

public class RecognizeStateChangedPayload extends Payload {
    public enum Status {
        ASR_LOW_QUALITY,
        ASR_NO_INPUT
    }

    public Status status;

    public RecognizeStateChangedPayload() {
    }

    protected RecognizeStateChangedPayload(Parcel in) {
        super(in);
        // The stored int indexes values(), so ASR_LOW_QUALITY travels as 0 and ASR_NO_INPUT as 1.
        // Reordering or inserting constants changes what a stored number means.
        status = Status.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // status must be set before writing, because ordinal() is called on it directly.
        dest.writeInt(status.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RecognizeStateChangedPayload> CREATOR = new Parcelable.Creator<RecognizeStateChangedPayload>() {
        @Override
        public RecognizeStateChangedPayload createFromParcel(Parcel in) {
            return new RecognizeStateChangedPayload(in);
        }

        @Override
        public RecognizeStateChangedPayload[] newArray(int size) {
            return new RecognizeStateChangedPayload[size];
        }
    };
}
