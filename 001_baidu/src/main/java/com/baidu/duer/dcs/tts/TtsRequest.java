/*
 * Holds one text to synthesize with the listener for its result; the no-argument constructor
 * leaves both null, and there are no setters.
 */
package com.baidu.duer.dcs.tts;

public class TtsRequest {
    private String text;
    private ITts.TtsListener listener;

    public String getText() {
        return text;
    }

    public ITts.TtsListener getListener() {
        return listener;
    }

    public TtsRequest() {
    }

    public TtsRequest(String text, ITts.TtsListener ttsListener) {
        this.text = text;
        this.listener = ttsListener;
    }

}
