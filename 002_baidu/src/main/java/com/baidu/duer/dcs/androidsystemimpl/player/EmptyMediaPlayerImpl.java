/*
 * Stands in for a media player without playing anything: every control and listener method does
 * nothing, and each getter returns a fixed value.
 */
package com.baidu.duer.dcs.androidsystemimpl.player;

import com.baidu.duer.dcs.api.player.IMediaPlayer;

/**
 * 空的IMediaPlayer实现
 */

public class EmptyMediaPlayerImpl implements IMediaPlayer {

    @Override
    public PlayState getPlayState() {
        // Always IDLE, because play, pause and stop never change any state.
        return PlayState.IDLE;
    }

    @Override
    public void reset() {

    }

    @Override
    public void play(MediaResource mediaResource) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void seekTo(int milliseconds) {

    }

    @Override
    public void release() {

    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public float getVolume() {
        // Returns 0 even after setVolume, since no volume is stored.
        return 0;
    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public boolean getMute() {
        return false;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        // A duration of -1 is returned whatever was played, so callers computing with it must
        // handle a negative value.
        return -1;
    }

    @Override
    public float getBufferPercentage() {
        // Reports buffering as complete, so code waiting for buffering never waits.
        return 100;
    }

    /**
     * Listeners are dropped, so no callbacks ever fire.
     */
    @Override
    public void addMediaPlayerListener(IMediaPlayerListener mediaPlayerListener) {

    }

    @Override
    public void removeMediaPlayerListener(IMediaPlayerListener mediaPlayerListener) {

    }
}
