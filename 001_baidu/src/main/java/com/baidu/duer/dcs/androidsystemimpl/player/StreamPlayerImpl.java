/*
 * Adapts StreamReader to the StreamPlayer contract: start replaces any running reader with a new
 * one on the given stream, and the shared readerCallback forwards its text, and its JSON turned
 * back into a string, to whatever listener is current.
 */
package com.baidu.duer.dcs.androidsystemimpl.player;

import java.io.InputStream;

import org.json.JSONObject;

public class StreamPlayerImpl implements StreamPlayer {
    private StreamReader reader;
    private StreamListener listener;
    /**
     * One callback is reused across readers, and the listener is read at each event, so
     * setListener takes effect without a restart.
     */
    private StreamReader.Callback readerCallback = new StreamReader.Callback() {
        @Override
        public void onText(String text) {
            super.onText(text);
            if (listener != null) {
                listener.onText(text);
            }
        }

        @Override
        public void onJson(JSONObject json) {
            super.onJson(json);
            if (listener != null) {
                listener.onJson(json.toString());
            }
        }
    };

    @Override
    public void start(InputStream inputStream) {
        // The old reader is told to stop before its replacement starts; reader is null only before
        // the first start.
        stop();
        reader = new StreamReader(inputStream);
        reader.setCallback(readerCallback);
        reader.start();
    }

    @Override
    public void stop() {
        if (reader != null) {
            reader.stop();
        }
    }

    @Override
    public void pause() {
        if (reader != null) {
            reader.pause();
        }
    }

    @Override
    public void setListener(StreamListener listener) {
        this.listener = listener;
    }
}
