package com.baidu.duer.dcs.androidsystemimpl.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.concurrent.TimeUnit;

/**
 * 播报用的播放器：用 AudioTrack 边收边播 MediaResource.stream 中的 16 位 PCM
 * （服务端 mp3 解码后的数据或本地合成的数据），流结束且播完时 onCompletion。
 */
public class AudioTrackPlayerImpl extends SpeakerMediaPlayer {
    private static final String TAG = "AudioTrackPlayerImpl";
    private static final long POLL_MILLIS = 20;

    private PlayThread playThread;

    @Override
    public synchronized void play(MediaResource mediaResource) {
        cancelPlayThread();
        if (mediaResource == null || mediaResource.stream == null) {
            playState = PlayState.ERROR;
            fireOnError("AudioTrackPlayerImpl plays only a pcm stream", ErrorType.MEDIA_ERROR_INVALID_REQUEST);
            return;
        }
        playState = PlayState.PLAYING;
        playThread = new PlayThread(mediaResource.stream);
        playThread.start();
        fireOnPlaying();
    }

    @Override
    public synchronized void pause() {
        if (playState == PlayState.PLAYING) {
            playState = PlayState.PAUSED;
            fireOnPaused();
        }
    }

    @Override
    public synchronized void resume() {
        if (playState == PlayState.PAUSED) {
            playState = PlayState.PLAYING;
            fireOnPlaying();
        }
    }

    @Override
    public synchronized void stop() {
        if (playState == PlayState.PLAYING || playState == PlayState.PAUSED) {
            cancelPlayThread();
            playState = PlayState.STOPPED;
            fireOnStopped();
        }
    }

    @Override
    public synchronized void reset() {
        cancelPlayThread();
        playState = PlayState.IDLE;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public void seekTo(int milliseconds) {
    }

    @Override
    public synchronized long getCurrentPosition() {
        return playThread == null ? 0 : playThread.getPositionMillis();
    }

    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public float getBufferPercentage() {
        return 100;
    }

    @Override
    protected synchronized void applyVolume(float outputVolume) {
        if (playThread != null) {
            playThread.setTrackVolume(outputVolume);
        }
    }

    private void cancelPlayThread() {
        if (playThread != null) {
            playThread.isCancelled = true;
            playThread = null;
        }
    }

    private synchronized void onPlayThreadEnd(PlayThread thread) {
        if (thread == playThread) {
            playState = PlayState.COMPLETED;
            fireOnCompletion();
        }
    }

    private AudioTrack createAudioTrack(int sampleRate, int channels) {
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (usage < 0) {
            return new AudioTrack(streamType, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
        }
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(usage).build();
        AudioFormat format = new AudioFormat.Builder().setSampleRate(sampleRate)
                .setChannelMask(channelConfig).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        return new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    private class PlayThread extends Thread {
        private final DcsStream stream;
        volatile boolean isCancelled;
        private volatile AudioTrack audioTrack;
        private volatile long writtenBytes;

        PlayThread(DcsStream stream) {
            super(TAG);
            this.stream = stream;
        }

        long getPositionMillis() {
            int bytesPerSecond = stream.sampleRate * Math.max(stream.channels, 1) * 2;
            return bytesPerSecond == 0 ? 0 : writtenBytes * 1000 / bytesPerSecond;
        }

        void setTrackVolume(float outputVolume) {
            AudioTrack track = audioTrack;
            if (track != null) {
                track.setVolume(outputVolume);
            }
        }

        @Override
        public void run() {
            try {
                while (!isCancelled) {
                    if (playState == PlayState.PAUSED) {
                        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.pause();
                        }
                        Thread.sleep(POLL_MILLIS);
                        continue;
                    }
                    byte[] data = stream.dataQueue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                    if (data == null) {
                        if (stream.isFin && stream.dataQueue.isEmpty()) {
                            break;
                        }
                        continue;
                    }
                    if (audioTrack == null) {
                        audioTrack = createAudioTrack(stream.sampleRate, stream.channels);
                        audioTrack.setVolume(isMute ? 0f : volume);
                    }
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.play();
                    }
                    audioTrack.write(data, 0, data.length);
                    writtenBytes += data.length;
                }
                drain();
            } catch (InterruptedException e) {
                LogUtil.wc(TAG, "play thread interrupted");
            } finally {
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }
            if (!isCancelled) {
                onPlayThreadEnd(this);
            }
        }

        /**
         * Lets the samples still in the track's buffer play out, for at most their length.
         */
        private void drain() throws InterruptedException {
            if (audioTrack == null || isCancelled) {
                return;
            }
            audioTrack.stop();
            long frames = writtenBytes / (Math.max(stream.channels, 1) * 2);
            long deadline = System.currentTimeMillis() + audioTrack.getBufferSizeInFrames() * 1000L / stream.sampleRate;
            while (!isCancelled && audioTrack.getPlaybackHeadPosition() < frames
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(POLL_MILLIS / 2);
            }
        }
    }
}
