/*
 * A wake-up word entry that carries an index and a word, plus an optional one-shot flag, captured
 * audio and a time value; it can be parceled across processes and serialized. The public
 * constructor sets only index and word, leaving oneshot false, the audio null and time 0.
 */
package com.baidu.duer.kitt;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 唤醒词
 */
public class WakeUpWord implements Parcelable, Serializable {

    private int index;
    private String word;
    private boolean oneshot;
    public byte[] wakeUpWordAudioData;
    public long time = 0;

    public WakeUpWord(int index, String word) {
        this.index = index;
        this.word = word;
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
        return oneshot;
    }

    public void setOneshot(boolean oneshot) {
        this.oneshot = oneshot;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The boolean travels as a single
     * byte (1 or 0), and a null audio array comes back as null.
     */
    protected WakeUpWord(Parcel in) {
        index = in.readInt();
        word = in.readString();
        oneshot = in.readByte() != 0;
        wakeUpWordAudioData = in.createByteArray();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(word);
        dest.writeByte((byte) (oneshot ? 1 : 0));
        dest.writeByteArray(wakeUpWordAudioData);
        dest.writeLong(time);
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
}
