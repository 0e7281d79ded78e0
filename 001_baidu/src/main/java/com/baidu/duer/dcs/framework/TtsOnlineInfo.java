/*
 * Serializable holder for online speech-synthesis settings, with every field kept as a string
 * code. The constants give the codes for audio formats and for each format's bitrates. Fields are
 * set either through the seven-argument constructor or through setters, and no value is checked.
 */
package com.baidu.duer.dcs.framework;

import java.io.Serializable;

/**
 * 在线合成相关信息
 */
public class TtsOnlineInfo implements Serializable {
    // 音频格式
    public static final String AUDIO_FORMAT_BV = "0"; // BV格式音频
    public static final String AUDIO_FORMAT_AMR = "1"; // amr格式音频
    public static final String AUDIO_FORMAT_OPUS = "2"; // opus格式音频
    public static final String AUDIO_FORMAT_MP3 = "3"; // mp3格式音频
    // 音频码率
    public static final String AUDIO_BITRATE_BV_16K = "0"; // 16K
    /**
     * AMR has nine codes, from "0" to "8", in rising order of bitrate.
     */
    public static final String AUDIO_BITRATE_AMR_6K6 = "0"; // 6.6K
    public static final String AUDIO_BITRATE_AMR_8K85 = "1"; // 8.85k
    public static final String AUDIO_BITRATE_AMR_12K65 = "2"; // 12.65k
    public static final String AUDIO_BITRATE_AMR_14K25 = "3"; // 14.25k
    public static final String AUDIO_BITRATE_AMR_15K85 = "4"; // 15.85k
    public static final String AUDIO_BITRATE_AMR_18K25 = "5"; // 18.25k
    public static final String AUDIO_BITRATE_AMR_19K85 = "6"; // 19.85k
    public static final String AUDIO_BITRATE_AMR_23K05 = "7"; // 23.05k
    public static final String AUDIO_BITRATE_AMR_23K85 = "8"; // 23.85k
    /**
     * OPUS has six codes, from "0" to "5", in rising order of bitrate.
     */
    public static final String AUDIO_BITRATE_OPUS_8K = "0"; // 8K
    public static final String AUDIO_BITRATE_OPUS_16K = "1"; // 16K
    public static final String AUDIO_BITRATE_OPUS_18K = "2"; // 18K
    public static final String AUDIO_BITRATE_OPUS_20K = "3"; // 20K
    public static final String AUDIO_BITRATE_OPUS_24K = "4"; // 24K
    public static final String AUDIO_BITRATE_OPUS_32K = "5"; // 32K
    /**
     * The MP3 codes run from "0" to "4" in the order of the rates in their names.
     */
    public static final String AUDIO_BITRATE_MP3_8K = "0";
    public static final String AUDIO_BITRATE_MP3_11K = "1";
    public static final String AUDIO_BITRATE_MP3_16K = "2";
    public static final String AUDIO_BITRATE_MP3_24K = "3";
    public static final String AUDIO_BITRATE_MP3_32K = "4";
    // 音频音量
    private String volume;
    // 音频语速
    private String speed;
    // 音频音调
    private String pitch;
    // 发音人
    private String speaker;
    // 音频format和bitrate的组合
    private String aue;
    // 音频采样率
    private String rate;
    // 待合成的文本
    private String xml;

    /**
     * Leaves every field null until the setters fill them.
     */
    public TtsOnlineInfo() {
    }

    /**
     * All seven parameters are Strings, so swapping two of them still compiles; the order is
     * volume, speed, pitch, speaker, aue, rate, xml.
     */
    public TtsOnlineInfo(String volume, String speed, String pitch, String speaker, String aue, String rate, String xml) {
        this.volume = volume;
        this.speed = speed;
        this.pitch = pitch;
        this.speaker = speaker;
        this.aue = aue;
        this.rate = rate;
        this.xml = xml;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * None of the setters validates or converts its value; any string, including null, is stored
     * as given.
     */
    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getPitch() {
        return pitch;
    }

    public void setPitch(String pitch) {
        this.pitch = pitch;
    }

    public String getSpeaker() {
        return speaker;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public String getAue() {
        return aue;
    }

    public void setAue(String aue) {
        this.aue = aue;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
