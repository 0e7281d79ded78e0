package com.baidu.duer.dcs.androidsystemimpl.player;

import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A simple Pcm player.
 * Attention: only for pure Pcm data.
 * play() is for asset path string which begin with "assets://".
 */
public class PcmPlayer extends BasePlayer {
    /**
     * Passed to configure() in the constructor, so all asset data must be PCM at 48000 Hz with one
     * channel (mono) to play at the right speed.
     */
    private static int sampleRate = 48000;
    private static int channelCount = 1;

    private HashMap<String, LinkedBlockingDeque<byte[]>> buffers = new HashMap<>();

    private AssetReadThread assetThread;
    private PlayBufferThread bufferThread;

    public PcmPlayer() {
        super();
        configure(sampleRate, channelCount);
    }

    @Override
    public void play(IMediaPlayer.MediaResource mediaResource) {
        // Older threads are cancelled before resetState(). A completion they post afterwards sees
        // cancelled and returns, so it cannot mark the new play as COMPLETED.
        stopCurrent();
        // A read or replay still running is cancelled, and a read cut short leaves no cache.
        if (assetThread != null && assetThread.isAlive()) {
            assetThread.cancel();
            buffers.values().remove(assetThread.buffer);
        }
        if (bufferThread != null) {
            bufferThread.cancel();
        }
        resetState();
        playAsset(mediaResource.url);
    }

    private void playAsset(final String assetPath) {
        LogUtil.dc("PcmPlayerImpl", "mCurrentState:" + state);
        if (state != IMediaPlayer.PlayState.PLAYING) {
            state = IMediaPlayer.PlayState.PLAYING;
            prepareOutput();
            LogUtil.dc("PcmPlayerImpl", "Decoder-START WriteAssetFileThread");
            if (assetPath.startsWith("assets://") &&
                    assetPath.length() > "assets://".length()) {
                final LinkedBlockingDeque<byte[]> buffer = buffers.get(assetPath);
                if (buffer == null) {
                    LinkedBlockingDeque<byte[]> newBuffer = new LinkedBlockingDeque<>();
                    // The deque is registered before reading starts. A play that comes during
                    // the read cancels it and drops the deque, so the asset is read again.
                    buffers.put(assetPath, newBuffer);
                    startAssetThread(assetPath.substring("assets://".length()), newBuffer);
                } else {
                    // Cache hit: the name without the prefix is stored only as a field, and
                    // playback comes from the deque.
                    bufferThread = new PlayBufferThread(
                            assetPath.substring("assets://".length()), buffer);
                    bufferThread.start();
                }
            }
        }
    }

    private void startAssetThread(String assetPath, LinkedBlockingDeque<byte[]> buffer) {
        assetThread = new AssetReadThread(assetPath, buffer);
        assetThread.start();
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
        // Both threads are cancelled even if they have already finished. Setting the flag on an
        // ended thread has no effect.
        if (assetThread != null) {
            assetThread.cancel();
        }

        if (bufferThread != null) {
            bufferThread.cancel();
        }
        super.release();

        // Cleared after the threads are cancelled, so the next play of any path reads its asset
        // again.
        buffers.clear();
    }

    /**
     * Pcm write Thread for assets.
     */
    private final class AssetReadThread extends Thread {

        String assetName;
        private InputStream inputStream;

        private volatile boolean cancelled;

        private LinkedBlockingDeque<byte[]> buffer;

        public AssetReadThread(String assetName, LinkedBlockingDeque<byte[]> buffer) {
            setName("Thread-PcmPlayAsset");
            this.assetName = assetName;
            this.buffer = buffer;
        }

        /**
         * Sets the flag that the read loop checks before each chunk and that the posted completion
         * step checks before changing state.
         */
        public void cancel() {
            cancelled = true;
            interrupt();
        }

        /**
         * Writes only while state is not STOPPED and a track exists; otherwise returns 0. The
         * result of AudioTrack.write (bytes written, or a negative error code) is not used by
         * run().
         */
        private int writeChunk(byte[] chunk, int offset, int length) {
            if (state != IMediaPlayer.PlayState.STOPPED && audioTrack != null) {
                return audioTrack.write(chunk, offset, length);
            }
            LogUtil.dc("PcmPlayerImpl", "Decoder-write throw,mCurrentState is STOPPED!");
            return 0;
        }

        @Override
        public void run() {
            super.run();

            try {
                // If open fails, the thread returns without posting a completion. The deque that
                // playAsset() registered stays in the cache with no chunks, so a later play of the
                // path replays nothing.
                inputStream = context.getAssets().open(assetName);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Each read gets at most bufferSize * 2 bytes; for example, if bufferSize were 4096,
            // chunks would be up to 8192 bytes, and only the last may be shorter.
            byte[] buffer = new byte[bufferSize * 2];

            while (!cancelled) {
                try {
                    int readLength = inputStream.read(buffer, 0, buffer.length);
                    if (readLength != -1) {
                        // The read array is reused on the next pass, so the cache gets a copy
                        // trimmed to readLength. Storing the array itself would let later reads
                        // overwrite cached audio.
                        byte[] temp = new byte[readLength];
                        System.arraycopy(buffer, 0, temp, 0, readLength);
                        writeChunk(buffer, 0, readLength);
                        this.buffer.add(temp);

                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on the handler, so completion is not on this thread. A cancelled read changes
            // nothing. Listeners are told only if state is still PLAYING, but state becomes
            // COMPLETED either way.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    if (state == IMediaPlayer.PlayState.PLAYING) {
                        state = IMediaPlayer.PlayState.COMPLETED;
                        notifyCompleted();
                    } else {
                        state = IMediaPlayer.PlayState.COMPLETED;
                    }
                }
            });
        }
    }

    /**
     * Pcm write Thread for cached asset data.
     */
    private final class PlayBufferThread extends Thread {

        private LinkedBlockingDeque<byte[]> buffer;
        String assetName;
        private volatile boolean cancelled;

        public PlayBufferThread(String assetName, LinkedBlockingDeque<byte[]> buffer) {
            setName("Thread-PcmPlay");
            this.assetName = assetName;
            this.buffer = buffer;
        }

        public void cancel() {
            cancelled = true;
            interrupt();
        }

        private int writeChunk(byte[] chunk, int offset, int length) {
            if (state != IMediaPlayer.PlayState.STOPPED && audioTrack != null) {
                return audioTrack.write(chunk, offset, length);
            }
            LogUtil.dc("PcmPlayerImpl", "Decoder-write throw,mCurrentState is STOPPED!");
            return 0;
        }

        @Override
        public void run() {
            super.run();

            // Chunks are iterated, not removed, so the cache stays whole for later plays. The loop
            // ends after every chunk has gone through writeChunk(), or at cancel().
            for (byte[] data : buffer) {
                if (cancelled) {
                    break;
                }
                writeChunk(data, 0, data.length);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    if (state == IMediaPlayer.PlayState.PLAYING) {
                        state = IMediaPlayer.PlayState.COMPLETED;
                        notifyCompleted();
                    } else {
                        state = IMediaPlayer.PlayState.COMPLETED;
                    }
                }
            });
        }
    }

}
