package com.baidu.duer.dcs.androidsystemimpl.player;

import com.baidu.duer.dcs.api.player.IMediaPlayer;

/**
 * Media player that does nothing and always reports the idle state.
 */
public class IdleMediaPlayer implements IMediaPlayer {

    public void reset() {

    }

    public void play(MediaResource mediaRes) {

    }

    public void pause() {

    }

    public void stop() {

    }

    public void resume() {

    }

    public void seekTo(int seekTime) {

    }

    public void release() {

    }

    public void setVolume(float volume) {

    }

    public float getVolume() {
        return 0;
    }

    public void setMute(boolean isMute) {

    }

    public boolean getMute() {
        return false;
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        // Returns -1 rather than 0, so the duration stays distinct from the zero position that
        // getCurrentPosition reports.
        return -1;
    }

    public float getBufferPercentage() {
        // Reports the buffer as full (100 percent), so a caller never waits on loading that will
        // not happen.
        return 100;
    }

    public PlayState getPlayState() {
        return PlayState.IDLE;
    }

    /**
     * Listeners are not stored, so registered callers never receive any player event.
     */
    public void addMediaPlayerListener(IMediaPlayerListener iMediaPlayerListener) {

    }

    public void removeMediaPlayerListener(IMediaPlayerListener iMediaPlayerListener) {

    }
}
