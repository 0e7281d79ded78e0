/*
 * Serializable settings for offline speech recognition: credentials, a grammar path, extra
 * parameters and slot data, with a sample rate that defaults to 16000 Hz.
 */
package com.baidu.duer.dcs.api.asroffline;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class ASROffLineConfig implements Serializable {
    public Map<String, Object> params;

    public String asrAppId;

    public String asrAppKey;

    public String asrSecretKey;

    public String asrCertificate;
    public String grammerPath;

    public static final int DEFAULT_SAMPLE_RATE = 16000;

    public int sampleRate = DEFAULT_SAMPLE_RATE;

    public JSONObject offlineAsrSlots;
}
