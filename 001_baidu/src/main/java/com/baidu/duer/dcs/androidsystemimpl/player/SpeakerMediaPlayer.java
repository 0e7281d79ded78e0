package com.baidu.duer.dcs.androidsystemimpl.player;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.api.player.IMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 播放器基类：输出的音频流类型与用途（AudioAttributes usage）、音量、状态与监听；
 * 监听回调总是投递到主线程。
 */
public abstract class SpeakerMediaPlayer implements IMediaPlayer {
    protected int streamType = AudioManager.STREAM_MUSIC;
    /**
     * AudioAttributes usage; -1 plays on streamType instead
     */
    protected int usage = -1;
    protected volatile PlayState playState = PlayState.IDLE;
    protected float volume = 1f;
    protected boolean isMute;
    private final List<IMediaPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 下次 play 起生效
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * 下次 play 起生效
     */
    public void setUsage(int usage) {
        this.usage = usage;
    }

    @Override
    public PlayState getPlayState() {
        return playState;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume(isMute ? 0f : volume);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setMute(boolean isMute) {
        this.isMute = isMute;
        applyVolume(isMute ? 0f : volume);
    }

    @Override
    public boolean getMute() {
        return isMute;
    }

    protected abstract void applyVolume(float outputVolume);

    @Override
    public void addMediaPlayerListener(IMediaPlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeMediaPlayerListener(IMediaPlayerListener listener) {
        listeners.remove(listener);
    }

    protected void fireOnPlaying() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMediaPlayerListener listener : listeners) {
                    listener.onPlaying();
                }
            }
        });
    }

    protected void fireOnPaused() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMediaPlayerListener listener : listeners) {
                    listener.onPaused();
                }
            }
        });
    }

    protected void fireOnStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMediaPlayerListener listener : listeners) {
                    listener.onStopped();
                }
            }
        });
    }

    protected void fireOnCompletion() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMediaPlayerListener listener : listeners) {
                    listener.onCompletion();
                }
            }
        });
    }

    protected void fireOnError(final String error, final ErrorType errorType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMediaPlayerListener listener : listeners) {
                    listener.onError(error, errorType);
                }
            }
        });
    }
}
