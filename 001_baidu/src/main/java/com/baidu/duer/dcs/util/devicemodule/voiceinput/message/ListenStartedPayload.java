/*
 * Describes the payload of a listen-started event: audio format and profile strings, plus an
 * optional initiator that records what started listening. The initiator nests three Parcelable
 * levels: Initiator holds an InitiatorPayload, which holds WakeWordIndices. Each level writes its
 * fields in a fixed order that its Parcel constructor reads back in the same order. Jackson leaves
 * null fields out when serializing, so an unset initiator does not appear in the JSON.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceinput.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ListenStartedPayload extends Payload {
    /**
     * 音频采样率
     */
    private String format;
    /**
     * 控制发送音频流是否需要语音端点检测
     */
    private String profile;
    /**
     * Neither constructor sets this field, so it stays null until a caller assigns it.
     * writeParcelable writes a null marker for it, and readParcelable returns null on the other
     * side.
     */
    public Initiator initiator;
    /**
     * A named value that can be passed as profile.
     */
    public static final String PROFILE_CLOSE_TALK = "CLOSE_TALK";


    public ListenStartedPayload(String format, String profile) {
        this.format = format;
        this.profile = profile;
    }

    /**
     * The order here must match writeToParcel exactly: superclass data, format, profile, then
     * initiator. The class loader lets the Parcel find the nested Initiator class when it rebuilds
     * the object.
     */
    protected ListenStartedPayload(Parcel in) {
        super(in);
        format = in.readString();
        profile = in.readString();
        initiator = in.readParcelable(Initiator.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(format);
        dest.writeString(profile);
        dest.writeParcelable(initiator, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListenStartedPayload> CREATOR = new Creator<ListenStartedPayload>() {
        @Override
        public ListenStartedPayload createFromParcel(Parcel in) {
            return new ListenStartedPayload(in);
        }

        @Override
        public ListenStartedPayload[] newArray(int size) {
            return new ListenStartedPayload[size];
        }
    };

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {

        return format;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Holds start and end sample indices for the wake word. Both are 0 when the object is built
     * with the no-argument constructor.
     */
    public static class WakeWordIndices implements Parcelable, Serializable {
        /**
         * 开始的采样
         */
        public long startIndexInSamples;
        /**
         * 结束的采样
         */
        public long endIndexInSamples;

        public WakeWordIndices() {
        }

        protected WakeWordIndices(Parcel in) {
            startIndexInSamples = in.readLong();
            endIndexInSamples = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(startIndexInSamples);
            dest.writeLong(endIndexInSamples);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Each nested class keeps its own CREATOR, so readParcelable can rebuild it once it has
         * found the class through the supplied class loader.
         */
        public static final Creator<WakeWordIndices> CREATOR = new Creator<WakeWordIndices>() {
            @Override
            public WakeWordIndices createFromParcel(Parcel in) {
                return new WakeWordIndices(in);
            }

            @Override
            public WakeWordIndices[] newArray(int size) {
                return new WakeWordIndices[size];
            }
        };
    }

    /**
     * A middle layer that only wraps the wake-word indices. A null wakeWordIndices comes back as
     * null after a Parcel round trip.
     */
    public static class InitiatorPayload implements Parcelable, Serializable {

        public WakeWordIndices wakeWordIndices;

        public InitiatorPayload() {
        }

        protected InitiatorPayload(Parcel in) {
            wakeWordIndices = in.readParcelable(WakeWordIndices.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(wakeWordIndices, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<InitiatorPayload> CREATOR = new Creator<InitiatorPayload>() {
            @Override
            public InitiatorPayload createFromParcel(Parcel in) {
                return new InitiatorPayload(in);
            }

            @Override
            public InitiatorPayload[] newArray(int size) {
                return new InitiatorPayload[size];
            }
        };
    }

    /**
     * type names what started listening, for example TYPE_WAKE_WORD, and payload carries the
     * details for that type.
     */
    public static class Initiator implements Parcelable, Serializable {
        public static final String TYPE_WAKE_WORD = "WAKEWORD";
        public InitiatorPayload payload;
        public String type;

        public Initiator() {
        }

        /**
         * Reads payload before type because writeToParcel writes them in that order.
         */
        protected Initiator(Parcel in) {
            payload = in.readParcelable(InitiatorPayload.class.getClassLoader());
            type = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(payload, flags);
            dest.writeString(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Initiator> CREATOR = new Creator<Initiator>() {
            @Override
            public Initiator createFromParcel(Parcel in) {
                return new Initiator(in);
            }

            @Override
            public Initiator[] newArray(int size) {
                return new Initiator[size];
            }
        };
    }
}
