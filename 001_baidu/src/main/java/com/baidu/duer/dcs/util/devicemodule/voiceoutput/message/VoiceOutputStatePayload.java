package com.baidu.duer.dcs.util.devicemodule.voiceoutput.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SpeechState 端状态
 */
public class VoiceOutputStatePayload extends Payload {
    public String token;
    public long offsetInMilliseconds;
    /**
     * PLAYING 或 FINISHED
     */
    public String playerActivity;

    public VoiceOutputStatePayload(String token, long offsetInMilliseconds, String playerActivity) {
        this.token = token;
        this.offsetInMilliseconds = offsetInMilliseconds;
        this.playerActivity = playerActivity;
    }
}
