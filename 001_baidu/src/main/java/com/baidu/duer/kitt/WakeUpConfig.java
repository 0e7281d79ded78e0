/*
 * Holds the wake-up engine settings, which are built through Builder and sent across processes as
 * a Parcelable; the class is also marked Serializable. writeToParcel and the Parcel constructor
 * handle the fields in one fixed order, and KittWakeUpAidl relies on that order when it ships a
 * config with initWakeup. Validation is lazy: build accepts anything, and the getters for the
 * resource path, the model paths and the sensitivities throw RuntimeException if a value is
 * missing or invalid when it is read.
 */
package com.baidu.duer.kitt;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.WakeUpSensitivityUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 唤醒配置类
 */
public class WakeUpConfig implements Parcelable, Serializable {

    /**
     * 资源文件路径，不可为空，不可为null
     */
    private final String resPath;
    /**
     * 唤醒模型文件路径，可单个或多个，不可为空，不可为null
     */
    private final List<String> umdlPath;
    /**
     * 默认灵敏度。必传，需为有效值
     */
    private final String sensitivity;
    /**
     * 二次高阈值灵敏度。可不传，可以为null
     */
    private final String highSensitivity;
    /**
     * 播放状态下的灵敏度
     */
    private final String onPlayingSensitivity;
    /**
     * 播放状态下二次高阈值灵敏度
     */
    private final String onPlayingHighSensitivity;
    /**
     * 唤醒输入数据音频增益
     */
    private final float audioGain;
    /**
     * 唤醒词数据
     */
    private List<WakeUpWord> wakeUpWords;

    /**
     * 唤醒音源，-1时为默认，其他值代表传入的唤醒音源
     */
    private final int wakeupSource;
    /**
     * oneshot socket连接类型，默认0
     */
    private int socketType;

    /**
     * Only Builder and the parcel constructor create instances; the list arguments are stored as
     * the given references.
     */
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
        this.wakeupSource = wakeupAudioSource;
        this.socketType = socketType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field on only one side shifts every later read, and a list written as null comes back as
     * null.
     */
    protected WakeUpConfig(Parcel in) {
        resPath = in.readString();
        umdlPath = in.createStringArrayList();
        sensitivity = in.readString();
        highSensitivity = in.readString();
        onPlayingSensitivity = in.readString();
        onPlayingHighSensitivity = in.readString();
        audioGain = in.readFloat();
        wakeUpWords = in.createTypedArrayList(WakeUpWord.CREATOR);
        wakeupSource = in.readInt();
        socketType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resPath);
        dest.writeStringList(umdlPath);
        dest.writeString(sensitivity);
        dest.writeString(highSensitivity);
        dest.writeString(onPlayingSensitivity);
        dest.writeString(onPlayingHighSensitivity);
        dest.writeFloat(audioGain);
        dest.writeTypedList(wakeUpWords);
        dest.writeInt(wakeupSource);
        dest.writeInt(socketType);
    }

    public String getResPath() {
        // The check runs on every read rather than at build time, so an empty or null path only
        // fails when a caller asks for it.
        if (TextUtils.isEmpty(resPath)) {
            throw new RuntimeException("wakeupProvider wakeup resPath is null or empty !");
        }
        return resPath;
    }

    public List<String> getUmdlPath() {
        // At least one model path is required; both null and an empty list throw.
        if (null == umdlPath || umdlPath.isEmpty()) {
            throw new RuntimeException("wakeupProvider wakeup umdlPath is null or empty !");
        }
        return umdlPath;
    }

    public String getSensitivity() {
        // Validity is decided entirely by WakeUpSensitivityUtil.isValidSensitivity.
        if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
            throw new RuntimeException("wakeupProvider wakeup sensitivity invalid");
        }
        return sensitivity;
    }

    public String getHighSensitivity() {
        // Null is allowed and returned as is, and only a non-null value is validated: null passes,
        // while an invalid string throws.
        if (null != highSensitivity && !WakeUpSensitivityUtil.isValidSensitivity(highSensitivity)) {
            throw new RuntimeException("wakeupProvider wakeup highSensitivity invalid");
        }
        return highSensitivity;
    }

    /**
     * Unlike the default sensitivities, the playing-state values are returned without validation
     * and may be null.
     */
    public String getOnPlayingSensitivity() {
        return onPlayingSensitivity;
    }

    public String getOnPlayingHighSensitivity() {
        return onPlayingHighSensitivity;
    }

    public float getAudioGain() {
        return audioGain;
    }

    public List<WakeUpWord> getWakeUpWords() {
        return wakeUpWords;
    }

    /**
     * Replaces the list reference on an already built config; socketType aside, this is the only
     * field that is not final.
     */
    public void setWakeUpWords(List<WakeUpWord> wakeUpWords) {
        this.wakeUpWords = wakeUpWords;
    }

    public int getWakeupSource() {
        return wakeupSource;
    }

    public int getSocketType() {
        return socketType;
    }

    /**
     * KittWakeUpAidl.Stub uses this creator to rebuild a config from the transaction parcel.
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

    /**
     * Unset fields stay null and audioGain stays 0.0. wakeupAudioSource defaults to -1, which the
     * field comment marks as the default source, and socketType defaults to 0.
     */
    public static class Builder {
        private String resPath;
        private List<String> umdlPath;
        private String sensitivity;
        private String highSensitivity;
        private String onPlayingSensitivity;
        private String onPlayingHighSensitivity;
        private float audioGain;
        private List<WakeUpWord> wakeUpWords;
        private int wakeupAudioSource = -1;
        private int socketType = 0;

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

        public Builder wakeupAudioSource(int audioSource) {
            this.wakeupAudioSource = audioSource;
            return this;
        }

        /**
         * 设置one shot的socketType
         */
        public Builder setSocketType(int socketType) {
            this.socketType = socketType;
            return this;
        }

        public WakeUpConfig build() {
            // build does no validation, so a config missing resPath or umdlPath is created without
            // error and only fails later in the getters.
            return new WakeUpConfig(resPath, umdlPath, sensitivity, highSensitivity, onPlayingSensitivity,
                    onPlayingHighSensitivity, audioGain, wakeUpWords, wakeupAudioSource, socketType);
        }
    }
}
