/*
 * Holds the auth, voice and engine settings that TtsImpl reads in init and updates through its
 * setters, as a Serializable bean with no validation. Auth strings default to empty strings, which
 * TtsImpl's TextUtils.isEmpty checks treat as unset. speechModelFile and textModelFile default to
 * null, which those checks treat the same way.
 */
package com.baidu.duer.dcs.tts;

import java.io.Serializable;

/**
 * TTS参数类，提供三类请求参数<br/>
 * 1. 鉴权参数（至少设置一组）<br/>
 * {@link #pid},{@link #key}：在线合成<br/>
 * {@link #apikey},{@link #secretkey}：在线合成<br/>
 * {@link #appId},{@link #licenseFile},{@link #speechModelFile}：混合合成<br/>
 * 2. 常用参数<br/>
 * {@link #volume},{@link #speed},{@link #pitch}<br/>
 * 3. 高级参数<br/>
 * {@link #speaker},{@link #aue},{@link #rate}<br/>
 */

public class TtsParam implements Serializable {
    /**
     * Mix mode codes read by TtsImpl.init and setMixMode; there, any value other than 0, 1 or 2 is
     * handled like 3.
     */
    public static final int MIX_MODE_DEFAULT = 0;
    public static final int MIX_MODE_HIGH_SPEED_NETWORK = 1;
    public static final int MIX_MODE_HIGH_SPEED_SYNTHESIZE = 2;
    public static final int MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = 3;

    // 在线合成的pid和key
    private String pid = "";
    private String key = "";

    // 在线合成的apikey和secretkey
    private String apikey = "";
    private String secretkey = "";

    // 混合合成需要设置的app_id、离线授权文件以及模型文件路径
    private String appId = "";
    private String licenseFile = "";
    /**
     * Null or empty makes TtsImpl build the default path under the native library directory; the
     * same holds for textModelFile.
     */
    private String speechModelFile;
    private String textModelFile;

    // 音量，5为默认
    private int volume = 5;

    // 语速，5为默认
    private int speed = 5;

    // 音调，5为默认
    private int pitch = 5;

    // 发音人，0为默认
    private int speaker = 0;

    // 合成的音频格式，1为默认
    private int aue = 1;

    // 合成的音频采样率，4为默认
    private int rate = 4;

    // 合成XML文本格式的开关
    // 0--关闭
    // 1--开启
    private int xml = 0;

    // 混合模式，取值见MIX_MODE_*常量
    private int mixmode = 0;

    /**
     * Passed to the synthesizer's setAudioStreamType unchanged by both init and
     * TtsImpl.setAudioStreamType.
     */
    private int audioStreamType = 3;

    /**
     * These static accessors return the same values as the MIX_MODE_* constants.
     */
    public static int getMixModeDefault() {
        return MIX_MODE_DEFAULT;
    }

    public static int getMixModeHighSpeedNetwork() {
        return MIX_MODE_HIGH_SPEED_NETWORK;
    }

    public static int getMixModeHighSpeedSynthesize() {
        return MIX_MODE_HIGH_SPEED_SYNTHESIZE;
    }

    public static int getMixModeHighSpeedSynthesizeWifi() {
        return MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getLicenseFile() {
        return licenseFile;
    }

    /**
     * TtsImpl.setLicenseFile may overwrite this with the path of a local copy of the license.
     */
    public void setLicenseFile(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * No range check; TtsImpl sends the value to the synthesizer as its string form, for example 5
     * becomes "5".
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSpeaker() {
        return speaker;
    }

    public void setSpeaker(int speaker) {
        this.speaker = speaker;
    }

    public int getAue() {
        return aue;
    }

    public void setAue(int aue) {
        this.aue = aue;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getXml() {
        return xml;
    }

    public void setXml(int xml) {
        this.xml = xml;
    }

    public int getMixmode() {
        return mixmode;
    }

    /**
     * Stored without a range check; a value outside 0 to 3 is kept as is and only mapped when
     * TtsImpl applies it.
     */
    public void setMixmode(int mixmode) {
        this.mixmode = mixmode;
    }

    public int getAudioStreamType() {
        return audioStreamType;
    }

    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    public String getSpeechModelFile() {
        return speechModelFile;
    }

    public void setSpeechModelFile(String speechModelFile) {
        this.speechModelFile = speechModelFile;
    }

    public String getTextModelFile() {
        return textModelFile;
    }

    public void setTextModelFile(String textModelFile) {
        this.textModelFile = textModelFile;
    }
}
