/*
 * Plays an audio stream by handing each new InputStream to a fresh StreamDecoder and driving that
 * decoder's playback through start and stop. The decoder's start and complete events pass through
 * one shared listener to whichever StringCallback was set last.
 */
package com.baidu.duer.dcs.androidsystemimpl.player;

import java.io.InputStream;

import org.json.JSONObject;

public class StreamPlayer implements AudioPlayer {

    private StreamDecoder decoder;
    private StringCallback callback;

    @Override
    public void writeData(InputStream inputStream) {
        // Stops the previous decoder's playback before the field is overwritten, since nothing
        // else could reach that decoder afterwards.
        if (decoder != null) {
            decoder.stopPlayback();
        }
        decoder = new StreamDecoder(inputStream);
        decoder.setListener(decoderListener);
        decoder.start();
    }

    @Override
    public void start() {
        // Before the first writeData there is no decoder, so start and stop do nothing.
        if (decoder != null) {
            decoder.startPlayback();
        }
    }

    @Override
    public void stop() {
        if (decoder != null) {
            decoder.stopPlayback();
        }
    }

    @Override
    public void setListener(StringCallback callback) {
        this.callback = callback;
    }

    // Forwards decoder events to the registered callback
    private StreamDecoder.DecoderListener decoderListener = new StreamDecoder.DecoderListener() {
        @Override
        public void onStart(String uri) {
            super.onStart(uri);
            if (callback != null) {
                callback.onStart(uri);
            }
        }

        @Override
        public void onComplete(JSONObject result) {
            super.onComplete(result);
            if (callback != null) {
                // The JSON result is turned into a string because the callback only accepts text.
                callback.onComplete(result.toString());
            }
        }
    };
}
