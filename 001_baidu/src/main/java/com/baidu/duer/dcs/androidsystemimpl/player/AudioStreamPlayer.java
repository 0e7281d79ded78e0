package com.baidu.duer.dcs.androidsystemimpl.player;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.io.IOException;

/**
 * 用 android.media.MediaPlayer 在指定音频流上播放网络地址、文件或 assets://路径
 */
public class AudioStreamPlayer extends SpeakerMediaPlayer {
    private static final String TAG = "AudioStreamPlayer";
    private static final String ASSETS_PREFIX = "assets://";

    private MediaPlayer mediaPlayer;
    private boolean isPrepared;
    private float bufferPercentage;
    /**
     * 停止时的位置，停止后 getCurrentPosition 仍报告它（PlaybackStopped 事件在停止后才构造）
     */
    private long stoppedPosition;

    public AudioStreamPlayer(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public synchronized void play(MediaResource mediaResource) {
        releaseMediaPlayer();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        if (usage < 0) {
            player.setAudioStreamType(streamType);
        } else {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).build());
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared(player);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayerCompletion(player);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError(player, "MediaPlayer error what=" + what + ", extra=" + extra,
                        ErrorType.MEDIA_ERROR_UNKNOWN);
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        try {
            String url = mediaResource.url;
            if (url.startsWith(ASSETS_PREFIX)) {
                AssetFileDescriptor descriptor = SystemServiceManager.getAppContext().getAssets()
                        .openFd(url.substring(ASSETS_PREFIX.length()));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(url);
            }
            applyVolume(isMute ? 0f : volume);
            playState = PlayState.PLAYING;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogUtil.ec(TAG, "play", e);
            onPlayerError(player, e.toString(), ErrorType.MEDIA_ERROR_INVALID_REQUEST);
        }
    }

    private synchronized void onPlayerPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        isPrepared = true;
        if (playState == PlayState.PLAYING) {
            player.start();
            fireOnPlaying();
        }
    }

    private synchronized void onPlayerCompletion(MediaPlayer player) {
        if (player == mediaPlayer) {
            playState = PlayState.COMPLETED;
            fireOnCompletion();
        }
    }

    private synchronized void onPlayerError(MediaPlayer player, String error, ErrorType errorType) {
        if (player == mediaPlayer) {
            playState = PlayState.ERROR;
            fireOnError(error, errorType);
        }
    }

    @Override
    public synchronized void pause() {
        if (playState == PlayState.PLAYING) {
            playState = PlayState.PAUSED;
            if (isPrepared) {
                mediaPlayer.pause();
            }
            fireOnPaused();
        }
    }

    @Override
    public synchronized void resume() {
        if (playState == PlayState.PAUSED) {
            playState = PlayState.PLAYING;
            if (isPrepared) {
                mediaPlayer.start();
                fireOnPlaying();
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (playState == PlayState.PLAYING || playState == PlayState.PAUSED) {
            stoppedPosition = getCurrentPosition();
            releaseMediaPlayer();
            playState = PlayState.STOPPED;
            fireOnStopped();
        }
    }

    @Override
    public synchronized void reset() {
        releaseMediaPlayer();
        playState = PlayState.IDLE;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public synchronized void seekTo(int milliseconds) {
        if (isPrepared) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (playState == PlayState.STOPPED) {
            return stoppedPosition;
        }
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public synchronized long getDuration() {
        return isPrepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public float getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    protected synchronized void applyVolume(float outputVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(outputVolume, outputVolume);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPrepared = false;
        bufferPercentage = 0;
    }
}
