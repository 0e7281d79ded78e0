package com.baidu.duer.dcs.util.devicemodule.voiceoutput.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SpeechStarted、SpeechFinished 事件
 */
public class SpeechLifecyclePayload extends Payload {
    public String token;

    public SpeechLifecyclePayload(String token) {
        this.token = token;
    }
}
