package com.baidu.duer.dcs.api.wakeup;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.WakeUpSensitivityUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

@KeepClassAll
public class WakeUpConfig implements Parcelable, Serializable {
    private final String resPath;
    private final List<String> umdlPath;
    private final String sensitivity;
    private final String highSensitivity;
    private final String onPlayingSensitivity;
    private final String onPlayingHighSensitivity;
    private final float audioGain;
    /**
     * The only field with a public setter, so the word list can be swapped after build;
     * getWakeUpWords returns this list itself, so callers share it.
     */
    private List<WakeUpWord> wakeUpWords;
    /**
     * Set to -1 by the Builder when wakeupAudioSource is never called.
     */
    private final int wakeupAudioSource;
    private int socketType;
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

    private WakeUpConfig(String resPath, List<String> umdlPath, String sensitivity, String highSensitivity,
                         String onPlayingSensitivity, String onPlayingHighSensitivity, float audioGain,
                         List<WakeUpWord> wakeUpWords, int wakeupAudioSource, int socketType) {
        this.resPath = resPath;
        this.umdlPath = umdlPath;
        this.sensitivity = sensitivity;
        this.highSensitivity = highSensitivity;
        this.onPlayingSensitivity = onPlayingSensitivity;
        this.onPlayingHighSensitivity = onPlayingHighSensitivity;
        this.audioGain = audioGain;
        this.wakeUpWords = wakeUpWords;
        this.wakeupAudioSource = wakeupAudioSource;
        this.socketType = socketType;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; swapping two reads here
     * would hand each field the other's bytes and shift every later value.
     */
    protected WakeUpConfig(Parcel in) {
        resPath = in.readString();
        umdlPath = in.createStringArrayList();
        sensitivity = in.readString();
        highSensitivity = in.readString();
        onPlayingSensitivity = in.readString();
        onPlayingHighSensitivity = in.readString();
        audioGain = in.readFloat();
        // Rebuilds the word list through WakeUpWord.CREATOR, matching writeTypedList on the write
        // side.
        wakeUpWords = in.createTypedArrayList(WakeUpWord.CREATOR);
        wakeupAudioSource = in.readInt();
        socketType = in.readInt();
    }

    public String getResPath() {
        // Checked here as well as in the Builder because build() does not require resPath, and a
        // config created from a Parcel bypasses the Builder.
        if (TextUtils.isEmpty(resPath)) {
            throw new RuntimeException("wakeupProvider wakeup resPath is null or empty !");
        }
        return resPath;
    }

    public List<String> getUmdlPath() {
        // Same lazy check as resPath: a config built without umdlPath throws on first read.
        if (umdlPath == null || umdlPath.isEmpty()) {
            throw new RuntimeException("wakeupProvider wakeup umdlPath is null or empty !");
        }
        return umdlPath;
    }

    public String getSensitivity() {
        // Has no null exemption, unlike getHighSensitivity; an unset value is passed to
        // isValidSensitivity as null.
        if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
            throw new RuntimeException("wakeupProvider wakeup sensitivity invalid");
        }
        return sensitivity;
    }

    /**
     * 高灵敏度，未设置时为null
     */
    public String getHighSensitivity() {
        // Any non-null value must still be valid, so a bad string that arrived through a Parcel
        // throws here.
        if (highSensitivity != null && !WakeUpSensitivityUtil.isValidSensitivity(highSensitivity)) {
            throw new RuntimeException("wakeupProvider wakeup highSensitivity invalid");
        }
        return highSensitivity;
    }

    /**
     * 播放情况下的唤醒灵敏度
     */
    public String getOnPlayingSensitivity() {
        // Returned without checks; it was validated only if the Builder setter was called, and it
        // is null otherwise.
        return onPlayingSensitivity;
    }

    /**
     * 播放情况下的高灵敏度
     */
    public String getOnPlayingHighSensitivity() {
        return onPlayingHighSensitivity;
    }

    /**
     * 0 unless audioGain was called on the Builder.
     */
    public float getAudioGain() {
        return audioGain;
    }

    public List<WakeUpWord> getWakeUpWords() {
        return wakeUpWords;
    }

    public void setWakeUpWords(List<WakeUpWord> wakeUpWords) {
        this.wakeUpWords = wakeUpWords;
    }

    public int getWakeupSource() {
        return wakeupAudioSource;
    }


    public int getSocketType() {
        return socketType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format shared with the Parcel constructor, so a new field
        // must be written and read at the same position in both.
        dest.writeString(resPath);
        dest.writeStringList(umdlPath);
        dest.writeString(sensitivity);
        dest.writeString(highSensitivity);
        dest.writeString(onPlayingSensitivity);
        dest.writeString(onPlayingHighSensitivity);
        dest.writeFloat(audioGain);
        dest.writeTypedList(wakeUpWords);
        dest.writeInt(wakeupAudioSource);
        dest.writeInt(socketType);
    }

    @KeepClassAll
    public static class Builder {
        private String resPath;
        private List<String> umdlPath;
        private String sensitivity;
        private String highSensitivity;
        private String onPlayingSensitivity;
        private String onPlayingHighSensitivity;
        private float audioGain;
        private List<WakeUpWord> wakeUpWords;
        /**
         * Defaults for setters that are never called: -1 for the audio source, and 0 for the
         * socket type, which is one of the two values setSocketType accepts.
         */
        private int wakeupAudioSource = -1;
        private int socketType = 0;

        public Builder() {

        }

        public Builder resPath(String resPath) {
            // Null or empty paths are rejected before any file check.
            if (TextUtils.isEmpty(resPath)) {
                throw new RuntimeException("wakeupProvider wakeup resPath is null or empty !");
            }
            if (!resPath.startsWith("assets://")) {
                File res = new File(resPath);
                if (!res.exists()) {
                    throw new RuntimeException("wakeupProvider wakeup resPath file does not exist !");
                }
                if (res.length() <= 0) {
                    throw new RuntimeException("wakeupProvider wakeup resPath file length <= 0 !");
                }
            }
            this.resPath = resPath;
            return this;
        }

        public Builder umdlPath(List<String> umdlPath) {
            if (umdlPath == null || umdlPath.isEmpty()) {
                throw new RuntimeException("wakeupProvider wakeup umdlPath is null or empty !");
            }
            // Each entry gets the resPath checks. One bad entry rejects the whole list and leaves
            // the earlier value in place, and a null entry throws NullPointerException at
            // startsWith.
            for (String umdl : umdlPath) {
                if (!umdl.startsWith("assets://")) {
                    File umdlFile = new File(umdl);
                    if (!umdlFile.exists()) {
                        throw new RuntimeException("wakeupProvider wakeup umdlPath file does not exist !");
                    }
                    if (umdlFile.length() <= 0) {
                        throw new RuntimeException("wakeupProvider wakeup umdlPath file length <= 0 !");
                    }
                }
            }
            this.umdlPath = umdlPath;
            return this;
        }

        /**
         * Like the three setters after it, this rejects any value WakeUpSensitivityUtil deems
         * invalid, and the field keeps its earlier value when it throws.
         */
        public Builder sensitivity(String sensitivity) {
            if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
                throw new RuntimeException("wakeupProvider wakeup sensitivity invalid");
            }
            this.sensitivity = sensitivity;
            return this;
        }

        /**
         * Null goes to the validator here rather than being exempted as in getHighSensitivity;
         * leaving this setter uncalled keeps the field null.
         */
        public Builder highSensitivity(String highSensitivity) {
            if (!WakeUpSensitivityUtil.isValidSensitivity(highSensitivity)) {
                throw new RuntimeException("wakeupProvider wakeup highSensitivity invalid");
            }
            this.highSensitivity = highSensitivity;
            return this;
        }

        public Builder onPlayingSensitivity(String onPlayingSensitivity) {
            if (!WakeUpSensitivityUtil.isValidSensitivity(onPlayingSensitivity)) {
                throw new RuntimeException("wakeupProvider wakeup onPlayingSensitivity invalid");
            }
            this.onPlayingSensitivity = onPlayingSensitivity;
            return this;
        }

        public Builder onPlayingHighSensitivity(String onPlayingHighSensitivity) {
            if (!WakeUpSensitivityUtil.isValidSensitivity(onPlayingHighSensitivity)) {
                throw new RuntimeException("wakeupProvider wakeup onPlayingHighSensitivity invalid");
            }
            this.onPlayingHighSensitivity = onPlayingHighSensitivity;
            return this;
        }

        /**
         * Stored unchecked; any float, including a negative one, is accepted.
         */
        public Builder audioGain(float audioGain) {
            this.audioGain = audioGain;
            return this;
        }

        public Builder wakeUpWords(List<WakeUpWord> wakeUpWords) {
            // The list must be non-empty, but its entries are not inspected; their indexes later
            // become SparseArray keys in BaseWakeup.getWakeUpArray.
            if (wakeUpWords == null || wakeUpWords.isEmpty()) {
                throw new RuntimeException("wakeupProvider wakeUpWords is null or empty !");
            }
            this.wakeUpWords = wakeUpWords;
            return this;
        }

        /**
         * Stored unchecked.
         */
        public Builder wakeupAudioSource(int wakeupAudioSource) {
            this.wakeupAudioSource = wakeupAudioSource;
            return this;
        }

        public Builder setSocketType(int socketType) {
            // only socket types 0 and 2 are accepted
            if (socketType != 0 && socketType != 2) {
                // Any other value, such as 1, throws here and keeps the earlier setting.
                throw new RuntimeException("socketType is error");
            }
            this.socketType = socketType;
            return this;
        }

        public WakeUpConfig build() {
            // Does no completeness check and passes list arguments by reference, so later changes
            // to a list given to the Builder show through the config.
            return new WakeUpConfig(resPath, umdlPath, sensitivity, highSensitivity, onPlayingSensitivity,
                    onPlayingHighSensitivity, audioGain, wakeUpWords, wakeupAudioSource, socketType);
        }
    }
}
