/*
 * Stands in wherever an IMediaPlayer is needed but nothing should play: every command returns
 * without effect and each query returns a fixed value, so callers need no null checks. Listeners
 * are not kept, so no callback is ever delivered.
 */
package com.baidu.duer.dcs.androidsystemimpl.player;

import com.baidu.duer.dcs.api.player.IMediaPlayer;

/**
 * 该类是一个null对象
 */
public class NullMediaPlayer implements IMediaPlayer {
    @Override
    public PlayState getPlayState() {
        // Always idle, since play never starts anything.
        return PlayState.IDLE;
    }

    @Override
    public void reset() {

    }

    @Override
    public void play(MediaResource resource) {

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
    public void seekTo(int position) {

    }

    @Override
    public void release() {

    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public float getVolume() {
        return 0;
    }

    @Override
    public void setMute(boolean isMute) {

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
        // Reports a negative duration, while position stays 0 and buffering reports a full 100.
        return -1;
    }

    @Override
    public float getBufferPercentage() {
        return 100;
    }

    @Override
    public void addMediaPlayerListener(IMediaPlayerListener listener) {

    }

    @Override
    public void removeMediaPlayerListener(IMediaPlayerListener listener) {

    }
}
