/*
 * Consumes 16-bit little-endian PCM chunks from a shared blocking deque on its own thread,
 * converts each chunk to samples and feeds them to a Snowboy detector until a configured word is
 * hit or the loop is stopped. While one-shot mode is on and no word has been hit, it also keeps a
 * rolling cache of up to five seconds of the raw chunks. On a hit it cuts the last 1.5 seconds
 * from that cache. The hit is delivered by posting to the supplied Handler, which calls the
 * listener with the matching WakeUpWord. The listener must be set before startWakeUp, and a hit
 * stops the loop by itself.
 */
package com.baidu.duer.kitt;

import ai.kitt.snowboy.SnowboyDetect;

import android.os.Handler;
import android.util.SparseArray;

import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 唤醒解码线程。
 */
public class KittWakeUpDecodeThread extends Thread {

    private static final String TAG = "KittWakeUpDecodeThread";

    /**
     * Written by callers in startWakeUp and stopWakeUp and read by the decode loop on each pass,
     * hence volatile.
     */
    private volatile boolean isStart = false;
    /**
     * Detector result of the hit, kept so the posted runnable can look up the same WakeUpWord
     * after the loop has ended.
     */
    private int wakeUpIndex;
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque;
    private SnowboyDetect detector;
    private Handler handler;
    private volatile boolean isWakeUp;

    private IWakeUpListener listener;
    private SparseArray<WakeUpWord> wakeUpWordArray;

    /**
     * Rolling one-shot cache of copied chunks, oldest at the front; only the decode thread touches
     * it.
     */
    private LinkedBlockingDeque<byte[]> cacheLinkedBlockingDeque = new LinkedBlockingDeque<>();

    private static final int CACHE_AUDIO_DATA_MAX_SECOND = 5;
    private static final int SAMPLE_RATE_HZ = 16000;
    /**
     * 16000 samples per second × 5 s × 2 bytes per sample = 160000 bytes.
     */
    private static final int CACHE_BYTE_SIZE = (SAMPLE_RATE_HZ * CACHE_AUDIO_DATA_MAX_SECOND * 16 / 8);

    /**
     * Bytes still free in the cache: adding a chunk subtracts its length and evicting one adds it
     * back.
     */
    private volatile int cacheRemainSize = CACHE_BYTE_SIZE;

    public KittWakeUpDecodeThread(LinkedBlockingDeque<byte[]> linkedBlockingDeque,
                                  SnowboyDetect detector,
                                  SparseArray<WakeUpWord> wakeUpWordArray,
                                  Handler handler) {
        this.linkedBlockingDeque = linkedBlockingDeque;
        this.detector = detector;
        this.wakeUpWordArray = wakeUpWordArray;
        this.handler = handler;
    }

    public void startWakeUp() {
        LogUtil.icf(TAG, "startWakeUp-isStart:" + isStart);
        if (isStart) {
            return;
        }
        isStart = true;
        start();
    }

    public boolean isStart() {
        return isStart;
    }

    public void stopWakeUp() {
        LogUtil.icf(TAG, "stopWakeUp-isStart:" + isStart);
        isStart = false;
        // Interrupting wakes a take() that is blocked on an empty deque; the resulting
        // InterruptedException is caught in run and ends the loop.
        interrupt();
    }

    @Override
    public void run() {
        super.run();
        byte[] bytes = null;
        if (detector != null) {
            // Detector state is reset before the first chunk of this session is fed in.
            detector.Reset();
        }
        while (isStart) {
            try {
                byte[] buffer = linkedBlockingDeque.take();
                if (buffer.length > 0 && OneshotSwitch.isOneshot && !isWakeUp) {//添加零秒唤醒逻辑
                    int length = buffer.length;
                    // Evicts the oldest chunks until the new one fits with room to spare. Example:
                    // with 1000 bytes free and a 3200-byte chunk, 1000 - 3200 ≤ 0, so chunks are
                    // polled from the front and their lengths added back until free minus 3200 is
                    // positive. If the cache empties first, the free count is reset to the full
                    // 160000.
                    if (cacheRemainSize - length <= 0) {
                        while (true) {
                            byte[] take = cacheLinkedBlockingDeque.pollFirst();
                            if (take == null) {
                                cacheRemainSize = CACHE_BYTE_SIZE;
                            } else {
                                cacheRemainSize += take.length;
                            }

                            if (cacheRemainSize - length > 0) {
                                break;
                            }
                        }
                    }
                    byte[] cache = new byte[length];
                    System.arraycopy(buffer, 0, cache, 0, length);
                    cacheLinkedBlockingDeque.add(cache);
                    cacheRemainSize -= length;
                }

                if (buffer.length > 0) {
                    // Two bytes make one sample, so a 3200-byte chunk gives 1600 shorts; an odd
                    // trailing byte is not used.
                    short[] audioData = new short[buffer.length / 2];
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData);
                    int result = detector.RunDetection(audioData, audioData.length);
                    // Only a positive result counts as a hit; zero and negative results let
                    // decoding continue.
                    if (result > 0) {

                        WakeUpWord wakeUpWord = wakeUpWordArray.get(result);
                        if (wakeUpWord != null) {

                            // Set before stopWakeUp so the check after the loop posts the result;
                            // it also stops further caching in this pass.
                            isWakeUp = true;
                            if (OneshotSwitch.isOneshot) {
                                //装载零秒唤醒音频
                                bytes = preInsertWakeWordFrame();
                            }
                            wakeUpIndex = result;
                            // Ends the loop from inside: isStart becomes false, so the while
                            // condition fails after this pass and take() is not called again.
                            stopWakeUp();
                            LogUtil.ic(TAG, "wakeup wakeUpDecode succeed !!");
                        } else {
                            LogUtil.ec(TAG, "wakeup wakeUpWordArray.get(result) is null !");
                            // A hit whose index has no configured word is ignored, and decoding
                            // goes on.
                        }
                    }
                } else {
                    LogUtil.wc(TAG, "wakeup data < 0:" + buffer.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isStart = false;
                LogUtil.dcf(TAG, "InterruptedException,", e);
                break;
            }
        }
        // Delivery runs on the handler's thread, not the decode thread. The array entry exists
        // because it was checked before wakeUpIndex was set.
        if (isWakeUp && listener != null) {
            final byte[] finalBytes = bytes;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.ic(TAG, "handler-post-ok-isStart:" + isStart);
                    WakeUpWord wakeUpWord = wakeUpWordArray.get(wakeUpIndex);
                    wakeUpWord.setOneshot(OneshotSwitch.isOneshot);
                    if (OneshotSwitch.isOneshot) {
                        //默认回溯1500ms
                        wakeUpWord.time = 1500L;
                        //设置零秒有效音频
                        wakeUpWord.wakeUpWordAudioData = finalBytes;
                    }
                    listener.onWakeUpSucceed(wakeUpWord);
                }
            });
        }
        isWakeUp = false;
    }

    /**
     * 拼装唤醒音频段
     */
    private byte[] preInsertWakeWordFrame() {
        // 1.5 s × 16000 samples × 2 bytes = 48000 bytes.
        int size = (int) (1.5 * SAMPLE_RATE_HZ * 16 / 8);
        int remains = size;
        byte[] result = new byte[size];

        // Chunks are taken newest first and written back to front, so the newest audio ends at the
        // end of result. With 3200-byte chunks, fourteen chunks leave 3200 bytes to fill, and the
        // fifteenth takes the else branch and fills offsets 0 to 3200. If less than 1.5 s is
        // cached, the leading bytes stay zero.
        while (true) {
            byte[] take = cacheLinkedBlockingDeque.pollLast();
            if (take == null || remains <= 0) {
                break;
            } else if (remains > take.length) {
                System.arraycopy(take, 0, result, remains - take.length, take.length);
                remains -= take.length;
            } else {
                System.arraycopy(take, take.length - remains, result, 0, remains);
                remains = 0;
            }
        }

        // Uncopied chunks are dropped and the free count goes back to the full size for the next
        // session.
        cacheLinkedBlockingDeque.clear();
        cacheRemainSize = CACHE_BYTE_SIZE;
        return result;
    }

    public void setWakeUpListener(IWakeUpListener listener) {
        this.listener = listener;
    }

    /**
     * 唤醒内部监听
     */
    public interface IWakeUpListener {
        void onWakeUpSucceed(WakeUpWord wakeUpInfo);
    }

}
