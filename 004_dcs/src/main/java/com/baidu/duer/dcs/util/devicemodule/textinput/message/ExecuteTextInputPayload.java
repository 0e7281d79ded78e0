/*
 * Serializable payload for a text query with its token, ASR state, recognition index and nested
 * voice input state. toString lists every field and quotes the strings.
 */
package com.baidu.duer.dcs.util.devicemodule.textinput.message;

import com.baidu.duer.dcs.devicemodule.textinput.message.VoiceInputStatePayload;
import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;

public class ExecuteTextInputPayload extends Payload implements Serializable {

    public String query;
    public String token;
    public String asrState;
    /**
     * A primitive int, so it reads 0 when the source never sets it.
     */
    public int recognitionIndex;
    public VoiceInputStatePayload voiceInputState;

    @Override
    public String toString() {
        return "ExecuteTextInputPayload{" +
                "query='" + query + '\'' +
                ", token='" + token + '\'' +
                ", asrState='" + asrState + '\'' +
                ", recognitionIndex=" + recognitionIndex +
                ", voiceInputState=" + voiceInputState +
                '}';
    }
}
