/*
 * Contract for players that consume an InputStream and report text and JSON strings to one
 * listener; NoOpStreamListener is an empty listener for callers that need none.
 */
package com.baidu.duer.dcs.androidsystemimpl.player;

import java.io.InputStream;

public interface StreamPlayer {
    void start(InputStream inputStream);
    void stop();
    void pause();
    void setListener(StreamListener listener);

    interface StreamListener {
        void onText(String text);
        void onJson(String json);
    }

    class NoOpStreamListener implements StreamListener {

        @Override
        public void onText(String text) {

        }

        @Override
        public void onJson(String json) {

        }
    }
}
