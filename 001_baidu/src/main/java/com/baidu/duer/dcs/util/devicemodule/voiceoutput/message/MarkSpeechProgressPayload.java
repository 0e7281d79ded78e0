/*
 * Carries speech progress marks for one spoken item, identified by token. The marks are a list of
 * Progress entries, each pairing a character offset in the content with a millisecond offset in
 * the audio. The outer payload writes its token and then the whole list. Each element is written
 * by Progress.writeToParcel and rebuilt through Progress.CREATOR.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceoutput.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;
import java.util.List;

public class MarkSpeechProgressPayload extends Payload {

    public static final Parcelable.Creator<MarkSpeechProgressPayload> CREATOR = new Parcelable.Creator<MarkSpeechProgressPayload>() {
        @Override
        public MarkSpeechProgressPayload createFromParcel(Parcel source) {
            return new MarkSpeechProgressPayload(source);
        }

        @Override
        public MarkSpeechProgressPayload[] newArray(int size) {
            return new MarkSpeechProgressPayload[size];
        }
    };
    public String token;
    public List<Progress> progress;

    public MarkSpeechProgressPayload() {
    }

    protected MarkSpeechProgressPayload(Parcel in) {
        super(in);
        this.token = in.readString();
        // createTypedArrayList rebuilds each element with Progress.CREATOR and returns null when
        // the list was written as null, so progress can be null after a round trip.
        this.progress = in.createTypedArrayList(Progress.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.token);
        // writeTypedList stores the element count followed by each entry, and records a null list
        // with a marker in place of the count.
        dest.writeTypedList(this.progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MarkSpeechProgressPayload{" +
                "token='" + token + '\'' +
                ", progress=" + progress +
                '}';
    }

    /**
     * Implements Serializable as well as Parcelable. Its two long fields are written and read in
     * the same order, content offset first.
     */
    public static final class Progress implements Parcelable, Serializable {

        public static final Parcelable.Creator<Progress> CREATOR = new Parcelable.Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel source) {
                return new Progress(source);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };
        public long contentOffsetInCharacters;
        public long audioOffsetInMilliseconds;

        public Progress() {
        }

        protected Progress(Parcel in) {
            this.contentOffsetInCharacters = in.readLong();
            this.audioOffsetInMilliseconds = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.contentOffsetInCharacters);
            dest.writeLong(this.audioOffsetInMilliseconds);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Example output: Progress{contentOffsetInCharacters=5, audioOffsetInMilliseconds=1200}.
         */
        @Override
        public String toString() {
            return "Progress{" +
                    "contentOffsetInCharacters=" + contentOffsetInCharacters +
                    ", audioOffsetInMilliseconds=" + audioOffsetInMilliseconds +
                    '}';
        }
    }
}
