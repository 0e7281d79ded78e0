package com.baidu.duer.dcs.api.player;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;

/**
 * 播放器接口；监听回调在主线程
 */
public interface IMediaPlayer {

    PlayState getPlayState();

    void reset();

    void play(MediaResource mediaResource);

    void pause();

    void stop();

    void resume();

    void seekTo(int milliseconds);

    void release();

    /**
     * @param volume 0-1
     */
    void setVolume(float volume);

    float getVolume();

    void setMute(boolean isMute);

    boolean getMute();

    long getCurrentPosition();

    long getDuration();

    float getBufferPercentage();

    void addMediaPlayerListener(IMediaPlayerListener listener);

    void removeMediaPlayerListener(IMediaPlayerListener listener);

    enum PlayState {
        IDLE,
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR
    }

    enum ErrorType {
        MEDIA_ERROR_INVALID_REQUEST,
        MEDIA_ERROR_UNKNOWN
    }

    /**
     * 要播放的内容：url（网络地址、文件路径或 assets://）或 PCM 流
     */
    class MediaResource {
        public String url;
        public DcsStream stream;

        public MediaResource(String url) {
            this.url = url;
        }

        public MediaResource(DcsStream stream) {
            this.stream = stream;
        }
    }

    interface IMediaPlayerListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onCompletion();

        void onError(String error, ErrorType errorType);
    }

    class SimpleMediaPlayerListener implements IMediaPlayerListener {
        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onError(String error, ErrorType errorType) {
        }
    }
}
