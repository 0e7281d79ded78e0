package com.baidu.duer.dcs.androidsystemimpl.player;

import java.io.InputStream;

/**
 * Player Interface.
 */
public interface AudioPlayer {

    /**
     * Start.
     */
    void start();

    /**
     * Write bytes from the input stream.
     *
     * @param inputStream input stream is read from.
     */
    void writeData(InputStream inputStream);

    /**
     * Stop.
     */
    void stop();

    /**
     * Set String status listener.
     *
     * @param listener A listener for StringCallback
     */
    void setListener(StringCallback listener);

    /**
     * A StringCallback.
     */
    interface StringCallback {

        /**
         * When string is start play.
         *
         * @param token String which is playing.
         */
        void onStart(String token);

        /**
         * When string is end play.
         *
         * @param token String which is playing.
         */
        void onComplete(String token);
    }

    /**
     * No-op callback whose methods ignore the token, for places that need a StringCallback but
     * want no start or completion events.
     */
    class DefaultListener implements StringCallback {

        @Override
        public void onStart(String token) {

        }

        @Override
        public void onComplete(String token) {

        }

    }
}
