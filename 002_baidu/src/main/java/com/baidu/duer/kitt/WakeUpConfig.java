/*
 * Holds the settings a wake-word engine needs, built once through Builder and sent across
 * processes as a Parcelable. The Parcel constructor and writeToParcel must handle the nine fields
 * in exactly the same order, since Parcel has no field names; a new field must be added at the
 * same position in both. Lists are stored as passed in, not copied, and the builder applies no
 * checks, so unset fields arrive as null, 0 or -1.
 */
package com.baidu.duer.kitt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WakeUpConfig implements Parcelable {

    /**
     * Kitt sdk唤醒词所需要的资源路径
     */
    private final String resPath;
    /**
     * Kitt 自定义唤醒词所需的umdl模型文件路径
     */
    private final List<String> umdlPath;

    /**
     * 唤醒词灵敏度 低灵敏度
     */
    private final String sensitivity;
    /**
     * 唤醒词灵敏度 高灵敏度
     */
    private final String highSensitivity;
    /**
     * TTS说话时的唤醒灵敏度
     */
    private final String onPlayingSensitivity;
    /**
     * TTS说话时的唤醒高灵敏度
     */
    private final String onPlayingHighSensitivity;

    /**
     * 唤醒词放大音密
     */
    private final float audioGain;

    /**
     * 唤醒词列表
     */
    private List<WakeUpWord> wakeUpWords;

    /**
     * 唤醒音频数据来源
     */
    private final int wakeupAudioSource;

    /**
     * Private, so instances come only from Builder.build or from unmarshalling a Parcel.
     */
    private WakeUpConfig(String resPath, List<String> umdlPath, String sensitivity, String highSensitivity,
                         String onPlayingSensitivity, String onPlayingHighSensitivity,
                         float audioGain, List<WakeUpWord> wakeUpWords, int wakeupAudioSource) {
        this.resPath = resPath;
        this.umdlPath = umdlPath;
        this.sensitivity = sensitivity;
        this.highSensitivity = highSensitivity;
        this.onPlayingSensitivity = onPlayingSensitivity;
        this.onPlayingHighSensitivity = onPlayingHighSensitivity;
        this.audioGain = audioGain;
        this.wakeUpWords = wakeUpWords;
        this.wakeupAudioSource = wakeupAudioSource;
    }

    /**
     * Reads in the same order writeToParcel writes; a list written as null comes back as null
     * rather than an empty list.
     */
    protected WakeUpConfig(Parcel in) {
        resPath = in.readString();
        umdlPath = in.createStringArrayList();
        sensitivity = in.readString();
        highSensitivity = in.readString();
        onPlayingSensitivity = in.readString();
        onPlayingHighSensitivity = in.readString();
        audioGain = in.readFloat();
        // Each element is rebuilt through WakeUpWord.CREATOR, matching writeTypedList on the
        // writing side.
        wakeUpWords = in.createTypedArrayList(WakeUpWord.CREATOR);
        wakeupAudioSource = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR for the system to rebuild instances on the receiving
     * side.
     */
    public static final Creator<WakeUpConfig> CREATOR = new Creator<WakeUpConfig>() {
        @Override
        public WakeUpConfig createFromParcel(Parcel in) {
            return new WakeUpConfig(in);
        }

        @Override
        public WakeUpConfig[] newArray(int size) {
            return new WakeUpConfig[size];
        }
    };

    public String getResPath() {
        return resPath;
    }

    public List<String> getUmdlPath() {
        return umdlPath;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public String getHighSensitivity() {
        return highSensitivity;
    }

    public String getOnPlayingSensitivity() {
        return onPlayingSensitivity;
    }

    public String getOnPlayingHighSensitivity() {
        return onPlayingHighSensitivity;
    }

    public float getAudioGain() {
        return audioGain;
    }

    /**
     * Returns the stored list itself, so changes by the caller are seen by this config.
     */
    public List<WakeUpWord> getWakeUpWords() {
        return wakeUpWords;
    }

    /**
     * Returns the wakeupAudioSource field, which is -1 when the builder never set it.
     */
    public int getWakeupSource() {
        return wakeupAudioSource;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resPath);
        // A null list is written as a marker and read back as null.
        dest.writeStringList(umdlPath);
        dest.writeString(sensitivity);
        dest.writeString(highSensitivity);
        dest.writeString(onPlayingSensitivity);
        dest.writeString(onPlayingHighSensitivity);
        dest.writeFloat(audioGain);
        // Each word is flattened by its own writeToParcel, so WakeUpWord's field order also
        // affects this stream.
        dest.writeTypedList(wakeUpWords);
        dest.writeInt(wakeupAudioSource);
    }

    public static class Builder {

        private String resPath;
        private List<String> umdlPath;
        private String sensitivity;
        private String highSensitivity;
        private String onPlayingSensitivity;
        private String onPlayingHighSensitivity;
        /**
         * Defaults to 0.0f when audioGain is never called.
         */
        private float audioGain;
        private List<WakeUpWord> wakeUpWords;
        /**
         * -1 marks an audio source that was never chosen, unlike the other fields, which default
         * to null or 0.
         */
        private int wakeupAudioSource = -1;

        public Builder() {

        }

        public Builder resPath(String resPath) {
            this.resPath = resPath;
            return this;
        }

        public Builder umdlPath(List<String> umdlPath) {
            this.umdlPath = umdlPath;
            return this;
        }

        public Builder sensitivity(String sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        public Builder highSensitivity(String highSensitivity) {
            this.highSensitivity = highSensitivity;
            return this;
        }

        public Builder onPlayingSensitivity(String onPlayingSensitivity) {
            this.onPlayingSensitivity = onPlayingSensitivity;
            return this;
        }

        public Builder onPlayingHighSensitivity(String onPlayingHighSensitivity) {
            this.onPlayingHighSensitivity = onPlayingHighSensitivity;
            return this;
        }

        public Builder audioGain(float audioGain) {
            this.audioGain = audioGain;
            return this;
        }

        public Builder wakeUpWords(List<WakeUpWord> wakeUpWords) {
            this.wakeUpWords = wakeUpWords;
            return this;
        }

        public Builder wakeupAudioSource(int wakeupAudioSource) {
            this.wakeupAudioSource = wakeupAudioSource;
            return this;
        }

        /**
         * No validation: for example a builder given only resPath yields null sensitivities, gain
         * 0.0f and source -1.
         */
        public WakeUpConfig build() {
            return new WakeUpConfig(resPath, umdlPath, sensitivity, highSensitivity,
                    onPlayingSensitivity, onPlayingHighSensitivity, audioGain, wakeUpWords, wakeupAudioSource);
        }
    }

}
