/*
 * Runs the Snowboy detector over 16-bit little-endian audio chunks taken from a shared queue. On
 * the first chunk whose result maps to a known WakeUpWord, it posts that word to the callback
 * through the given Handler and ends. startWakeUp starts the thread once, and stopWakeUp clears
 * started and interrupts it, which ends a blocked take. Because a Thread can be started only once,
 * a new instance is needed after it stops. When OneshotSwitch.isOneshot is set, the thread also
 * keeps a rolling cache of recent audio and attaches its last part to the word.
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
 * 唤醒线程
 */

public class WakeUpDecodeThread extends Thread {
    /**
     * Set by the detection path and cleared before the thread exits; only a true value leads to a
     * callback.
     */
    private volatile boolean detected;
    /**
     * Detector result for the matched word, read later on the handler's thread to look the word up
     * again.
     */
    private int detectedIndex;
    private volatile boolean started = false;
    private LinkedBlockingDeque<byte[]> audioQueue;
    private WakeUpCallback callback;
    private SnowboyDetect detector;
    private SparseArray<WakeUpWord> wakeUpWords;
    private Handler handler;
    /**
     * Copies of recent chunks, oldest first, kept only in one-shot mode.
     */
    private LinkedBlockingDeque<byte[]> cacheQueue = new LinkedBlockingDeque<>();
    /**
     * Bytes left in the cache: 160000, which at the roughly 32k per second noted below is about
     * five seconds.
     */
    private volatile int bufferBudget = 5*16*2000;



    public WakeUpDecodeThread(LinkedBlockingDeque<byte[]> audioQueue, SnowboyDetect detector, SparseArray<WakeUpWord> wakeUpWordArray, Handler handler) {
        this.audioQueue = audioQueue;
        this.detector = detector;
        this.wakeUpWords = wakeUpWordArray;
        this.handler = handler;
    }

    public void startWakeUp() {
        LogUtil.ic("KittWakeUpDecodeThread", "startWakeUp-isStart:" + started);
        if (started) {
            return;
        }
        started = true;
        this.start();
    }

    public boolean isStarted() {
        return started;
    }

    public void stopWakeUp() {
        LogUtil.ic("KittWakeUpDecodeThread", "stopWakeUp-isStart:" + started);
        started = false;
        this.interrupt();
    }

    @Override
    public void run() {
        super.run();
        byte[] tailAudio =null;
        if (null != detector) {
            // Clears detector state left from earlier audio before the first chunk.
            detector.Reset();
        }
        // Each undetected chunk continues the loop. Detection, an exception or a cleared started
        // flag all reach the break, so each instance listens for a single session.
        while (true) {
            if (started) {
                try {
                    byte[] rawAudioData = audioQueue.take();
                    /**如果是one-shot 识别，做cache*/
                    if (rawAudioData.length>0&&OneshotSwitch.isOneshot&&!detected) {
                        // Caching happens only while nothing is detected. When the chunk does not
                        // fit, the oldest entries are evicted until it does. For example, with
                        // 1000 left and a 3200-byte chunk, removing one 3200-byte entry gives
                        // 4200, then 1000 after adding. If the cache runs empty, the budget resets
                        // to full.
                        int size = rawAudioData.length;
                        int left = bufferBudget-size;
                        if (left <= 0) {
                            while(true) {
                                byte[] last = cacheQueue.pollFirst();
                                if(null == last){
                                    /**CACHE HAS BEEN EMPTY*/
                                    bufferBudget = 5*16*2000;
                                }else {
                                    bufferBudget += last.length;
                                }

                                if(bufferBudget-size > 0 ){
                                    break;
                                }
                            }

                        }

                        byte[] cache = new byte[size];
                        System.arraycopy(rawAudioData,0,cache,0,size);
                        cacheQueue.add(cache);
                        bufferBudget = bufferBudget - size;
                    }
                    if (rawAudioData.length > 0) {
                        // Two bytes per sample, little endian; an odd trailing byte is dropped.
                        short[] int16Data = new short[rawAudioData.length / 2];
                        ByteBuffer.wrap(rawAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(int16Data);
                        //检查语音
                        int result = detector.RunDetection(int16Data, int16Data.length);
                        // Positive results index wakeUpWords. A result of 0 or below, or an index
                        // with no word, means keep listening.
                        if (result > 0) {
                            //判断是否是合法关键字
                            WakeUpWord wakeUpWord = wakeUpWords.get(result);
                            if (wakeUpWord != null) {
                                detected = true;
                                if (OneshotSwitch.isOneshot) {
                                    /**获取录音时长，一秒约有32k数据*/
                                    tailAudio = takeTailAudio();
                                }
                                detectedIndex = result;
                                // Clears started and interrupts this thread, so the loop falls
                                // through to the callback and exits.
                                stopWakeUp();
                                LogUtil.ic("KittWakeUpDecodeThread", "wakeup wakeUpDecode succeed !!");
                            } else {
                                LogUtil.ec("KittWakeUpDecodeThread", "wakeup wakeUpWordArray.get(result) is null !");
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        LogUtil.wc("KittWakeUpDecodeThread", "wakeup data < 0:" + rawAudioData.length);
                        continue;
                    }
                } catch (Exception e) {
                    // An interrupt during take, such as from an external stopWakeUp, lands here
                    // with detected false, so the thread ends without a callback.
                    e.printStackTrace();
                    started = false;
                    LogUtil.dcf("KittWakeUpDecodeThread", "InterruptedException,", e);
                }
            }

            if (detected) {
                if (null != callback) {
                    final byte[] audioTail = tailAudio;
                    // The runnable runs later on the handler's thread and changes the shared
                    // WakeUpWord instance before passing it on. With no callback set, the
                    // detection is dropped.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.ic("KittWakeUpDecodeThread", "handler-post-ok-isStart:" + started);
                            WakeUpWord word = wakeUpWords.get(detectedIndex);
                            word.setOneshot(OneshotSwitch.isOneshot);
                            if(OneshotSwitch.isOneshot){
                                // 1500 matches the tail length: 48000 bytes at about 32k per
                                // second.
                                word.time = 1500;
                                word.wakeUpWordAudioData = audioTail;
                            }
                            callback.onWakeUpWord(word);
                        }
                    });
                }
            }
            detected = false;
            break;
        }
    }

    private byte[] takeTailAudio() {
        // 48000 bytes, about 1.5 seconds at the rate noted in run.
        int tailBudget = 3*16*1000;
        byte[] result = new byte[tailBudget];
        while(true) {
            // Walks from the newest chunk backwards and fills result from its end, so the newest
            // audio sits last. For example, fifteen 3200-byte chunks fill it exactly. A chunk
            // larger than what remains contributes only its final bytes, and with less cached
            // audio the front stays zero.
            byte[] cache = cacheQueue.pollLast();
            if(null == cache ||tailBudget <= 0){
                break;
            }
            if(tailBudget>cache.length){
                System.arraycopy(cache,0,result,tailBudget-cache.length,cache.length);
                tailBudget -= cache.length;
            }else{
                System.arraycopy(cache,cache.length-tailBudget,result,0,tailBudget);
                tailBudget=0;
            }
        }
        // The rest of the cache is discarded and the budget restored for the next session.
        cacheQueue.clear();
        bufferBudget = 5*16*2000;
        return result;
    }

    public void setCallback(WakeUpCallback callback) {
        this.callback = callback;
    }

    public interface WakeUpCallback {
        void onWakeUpWord(WakeUpWord wakeUpWord);
    }
}
