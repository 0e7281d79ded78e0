/*
 * Describes one wake-up word by a numeric index and its text, plus a one-shot flag. Callers set
 * public fields directly for the captured audio bytes, a time value and a used marker. In a parcel
 * the fields go in this order: index, word, one-shot byte, audio bytes, time, then used byte. The
 * Parcel constructor reads them back in that same order.
 */
package com.baidu.duer.dcs.api.wakeup;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WakeUpWord implements Parcelable, Serializable {
    private int index;
    private String word;
    private boolean isOneshot;
    public boolean hasUsed = false;
    public byte[] wakeUpWordAudioData;
    public long time;
    public static final Creator<WakeUpWord> CREATOR = new Creator<WakeUpWord>() {
        @Override
        public WakeUpWord createFromParcel(Parcel in) {
            return new WakeUpWord(in);
        }

        @Override
        public WakeUpWord[] newArray(int size) {
            return new WakeUpWord[size];
        }
    };

    /**
     * Leaves isOneshot and hasUsed false, the audio data null and time 0.
     */
    public WakeUpWord(int index, String word) {
        this.index = index;
        this.word = word;
    }

    protected WakeUpWord(Parcel in) {
        index = in.readInt();
        word = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads as true.
        isOneshot = in.readByte() != 0;
        // A null audio array is written by writeByteArray and read back as null.
        wakeUpWordAudioData = in.createByteArray();
        time = in.readLong();
        hasUsed = in.readByte() != 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public boolean getOneshot() {
        return isOneshot;
    }

    public void setOneshot(boolean oneshot) {
        isOneshot = oneshot;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(word);
        dest.writeByte((byte) (isOneshot ? 1 : 0));
        dest.writeByteArray(wakeUpWordAudioData);
        dest.writeLong(time);
        dest.writeByte((byte) (hasUsed ? 1 : 0));
    }

}
