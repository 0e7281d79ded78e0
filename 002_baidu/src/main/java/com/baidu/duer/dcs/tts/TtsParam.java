/*
 * Serializable bag of text-to-speech settings that TtsImpl.init reads into the engine and that
 * TtsImpl's setters later update in place. Integer values are sent to the engine as decimal
 * strings with no range checks. The text and speech model paths default to null, so init falls
 * back to files in the native library directory.
 */
package com.baidu.duer.dcs.tts;

import android.media.AudioManager;

import java.io.Serializable;

public class TtsParam implements Serializable{
    /**
     * pid, key, appId and licenseFile start non-empty, so a fresh instance passes init's
     * credential check and makes init choose mixed mode.
     */
    private String pid = "YOUR_PRODUCT_ID";
    private String key = "YOUR_KEY";

    /**
     * Empty by default, so this pair only counts once both values are set.
     */
    private String apikey = "";
    private String secretkey = "";
    private String appId = "YOUR_APP_ID";
    private String licenseFile = "liblicense_tts.so";

    /**
     * volume, speed and pitch start at 5, and speaker, xml and mixmode at 0. init pushes all of
     * them before starting the engine.
     */
    private int volume = 5;

    private int speed = 5;

    private int pitch = 5;

    private int speaker = 0;

    private int aue = 3;

    private int rate = 2;

    private int xml = 0;

    /**
     * 0 equals MIX_MODE_DEFAULT, so a fresh instance uses the engine's default mix mode.
     */
    private int mixmode = 0;
    private int audioStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Null by default, which init treats as empty and replaces with files in the native library
     * directory.
     */
    private String speechModelFile;
    private String textModelFile;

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

    /**
     * These static getters return the MIX_MODE_* constants below, the same values that init
     * compares against getMixmode().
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

    /**
     * Values 0 to 3 match the cases of TtsImpl.setMixMode; other values are treated like
     * MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI.
     */
    public static final int MIX_MODE_DEFAULT = 0;
    public static final int MIX_MODE_HIGH_SPEED_NETWORK = 1;
    public static final int MIX_MODE_HIGH_SPEED_SYNTHESIZE = 2;
    public static final int MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = 3;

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

    public void setLicenseFile(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    public int getVolume() {
        return volume;
    }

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

    public void setMixmode(int mixmode) {
        this.mixmode = mixmode;
    }

    public int getAudioStreamType() {
        return audioStreamType;
    }

    /**
     * Takes an Android audio stream constant; the default is STREAM_MUSIC.
     */
    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }
}
