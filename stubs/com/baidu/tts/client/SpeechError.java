package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesizer's error: a code and its description, given to
 * {@link SpeechSynthesizerListener#onError}.
 */
public class SpeechError {
    public int code;
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "(" + code + ")" + description;
    }
}
