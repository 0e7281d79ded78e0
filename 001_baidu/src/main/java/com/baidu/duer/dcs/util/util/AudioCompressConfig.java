/*
 * Holds the process-wide audio format choice: setCompress picks the plain or BV-compressed format
 * string, and isBVCompressed reports compression only when isDcs is also true.
 */
package com.baidu.duer.dcs.util.util;

public class AudioCompressConfig {
    public static final String FORMAT = "AUDIO_L16_RATE_16000_CHANNELS_1";
    public static final String FORMAT_BV = "AUDIO_L16_RATE_16000_CHANNELS_1_COMPRESSION_BV";

    public static String CURRENT_AUDIO_COMPRESS_TYPE = FORMAT;

    public static boolean isDcs;

    public static boolean isBVCompressed() {
        return isDcs && CURRENT_AUDIO_COMPRESS_TYPE.equals(FORMAT_BV);
    }

    public static void setCompress(boolean enableBvAudioCompress) {
        CURRENT_AUDIO_COMPRESS_TYPE = enableBvAudioCompress ? FORMAT_BV : FORMAT;
    }
}
