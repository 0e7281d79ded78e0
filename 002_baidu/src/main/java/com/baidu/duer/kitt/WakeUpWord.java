/*
 * Describes one wake word by its index in the wake-up resource, its text and a one-shot flag, and
 * carries two public fields, an audio byte array and a long time, with it across processes.
 * writeToParcel and the Parcel constructor handle the five fields in the same order, with the
 * boolean sent as one byte.
 */
package com.baidu.duer.kitt;

import android.os.Parcel;
import android.os.Parcelable;

public class WakeUpWord implements Parcelable {
    //唤醒的唤醒词的序号 唤醒资源文件中与唤醒词有一一映射关系
    private int index;
    //唤醒的唤醒词
    private String word;
    //是否为oneshot独立连续唤醒词
    private boolean isOneshot;

    /**
     * Public and possibly null; writeByteArray and createByteArray carry null through unchanged.
     */
    public byte[] wakeUpWordAudioData;

    /**
     * Leaves isOneshot false, wakeUpWordAudioData null and time 0 until they are set.
     */
    public WakeUpWord(int index, String word) {
        this.index = index;
        this.word = word;
    }

    protected WakeUpWord(Parcel in) {
        index = in.readInt();
        word = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        isOneshot = in.readByte() != 0;
        wakeUpWordAudioData = in.createByteArray();
        time = in.readLong();
    }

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

    public void setOneshot(boolean isOneshot) {
        this.isOneshot = isOneshot;
    }

    /**
     * Public, so it is set directly rather than through a setter; it is the last value in the
     * parcel.
     */
    public long time;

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
    }
}
