/*
 * Pairs a speak request's text with its listener, so TtsImpl's callbacks can notify the caller and
 * include the text when reporting failures.
 */
package com.baidu.duer.dcs.tts;

public class TtsListenerWithText {
    private String text;
    private ITts.TtsListener listener;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ITts.TtsListener getListener() {
        return listener;
    }

    public void setListener(ITts.TtsListener listener) {
        this.listener = listener;
    }

    public TtsListenerWithText(String text, ITts.TtsListener listener) {
        this.text = text;
        this.listener = listener;
    }

    public TtsListenerWithText() {

    }
}
