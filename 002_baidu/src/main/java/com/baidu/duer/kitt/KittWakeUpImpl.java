/*
 * Adapts the Snowboy decode thread to the BaseWakeup interface, taking audio from a
 * BaseAudioRecorder. initWakeup copies the model assets and, once they are copied, builds and
 * configures the detector and reports init success or failure. startWakeup attaches a recorder
 * listener that pushes chunks into a deque bounded to 300 entries. If a detector exists and no
 * decode thread is running, it also starts a new KittWakeUpDecodeThread that reads that deque. A
 * hit arrives on the main-looper handler, stops wake-up and is forwarded through
 * fireOnWakeUpSucceed. release stops and joins the thread before it deletes the native detector.
 */
package com.baidu.duer.kitt;

import ai.kitt.snowboy.SnowboyDetect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.util.util.WakeUpUtil;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

public class KittWakeUpImpl extends BaseWakeup {
    private static final String TAG = KittWakeUpImpl.class.getSimpleName();

    /**
     * Maximum number of chunks queued between the recorder and the decoder.
     */
    private static final int CAPACITY = 300;
    private SnowboyDetect detector;
    private KittWakeUpDecodeThread wakeUpDecodeThread;
    private BaseAudioRecorder audioRecorder;
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque;
    /**
     * Bound to the main looper, so wake-up results from the decode thread are delivered on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private KittWakeUpAssetCopy kittWakeUpAssetCopy;
    /**
     * Set by release and checked in the copy callback, so a copy that finishes after release does
     * not build a new detector.
     */
    private volatile boolean isReleased;
    private Context context;

    /**
     * 录音回调
     */
    private BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.SimpleRecorderListener() {
        @Override
        public void onData(byte[] buffer) {
            try {
                // add throws once the deque holds CAPACITY chunks; the exception is logged and
                // that chunk is dropped.
                linkedBlockingDeque.add(buffer);
            } catch (Exception e) {
                LogUtil.dc(TAG, "kitt wakeup linkedBlockingDeque add exception ", e);
            }

        }
    };

    public KittWakeUpImpl(BaseAudioRecorder audioRecorder) {
        this(SystemServiceManager.getAppContext(), audioRecorder);
    }

    public KittWakeUpImpl(Context context, BaseAudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
        linkedBlockingDeque = new LinkedBlockingDeque<>(CAPACITY);
        this.context = context.getApplicationContext();
    }

    @Override
    public void initWakeup(final WakeUpConfig wakeUpConfig) {
        super.initWakeup(wakeUpConfig);
        isReleased = false;

        kittWakeUpAssetCopy = new KittWakeUpAssetCopy(context, wakeUpConfig);
        try {
            kittWakeUpAssetCopy.copy(new KittWakeUpAssetCopy.IStoreListener() {
                @Override
                public void onSucceed(String commonPath, String umdlPath) {
                    if (isReleased) {
                        LogUtil.ecf(TAG, "copy ok but isReleased is true  return!");
                        return;
                    }

                    LogUtil.dc(TAG, "copy onSucceed commonPath:" + commonPath);
                    LogUtil.dc(TAG, "copy onSucceed umdlPath:" + umdlPath);

                    // The detector is built only here, after the copy succeeds; until then
                    // startWakeup attaches the recorder but starts no decode thread.
                    detector = new SnowboyDetect(commonPath, umdlPath);

                    /**
                     * 设置检测阈值
                     * Set sensitivity to detect hotword.
                     */
                    if (wakeUpConfig.getSensitivity() != null) {
                        detector.SetSensitivity(wakeUpConfig.getSensitivity());
                    }

                    /**
                     * 高检测阈值
                     * Set high sensitivity for detection.
                     */
                    if (wakeUpConfig.getHighSensitivity() != null) {
                        detector.SetHighSensitivity(wakeUpConfig.getHighSensitivity());
                    }

                    /**
                     * 设置音量增益
                     * Set audio gain
                     */
                    if (wakeUpConfig.getAudioGain() > 0) {
                        // Gain is applied only when it is positive; zero or a negative value
                        // leaves the detector's own setting.
                        detector.SetAudioGain(wakeUpConfig.getAudioGain());
                    }
                    /*
                     * Apply the frontend processing algorithm
                     */
                    detector.ApplyFrontend(true);

                    fireOnInitWakeUpSucceed();
                }

                @Override
                public void onFailed(String errMsg) {
                    LogUtil.ecf(TAG, "copy onFailed:" + errMsg);
                    fireOnInitWakeUpFailed(errMsg);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is logged and reported through the init-failed callback.
            LogUtil.ecf(TAG, "initWakeup IOException ", e);
            fireOnInitWakeUpFailed("initWakeup IOException " + e.getMessage());
        }
    }

    @Override
    public void setSensitivity(String sensitivity) {
        super.setSensitivity(sensitivity);
        // An invalid string throws after the value has already been passed to the super class. A
        // valid one is applied at once when a detector exists.
        if (!WakeUpUtil.isValidSensitivity(sensitivity)) {
            throw new RuntimeException("Invalid sensitivity format");
        }

        if (detector != null) {
            detector.SetSensitivity(sensitivity);
        }
    }

    @Override
    public void setHighSensitivity(String highSensitivity) {
        super.setHighSensitivity(highSensitivity);
        if (!WakeUpUtil.isValidSensitivity(highSensitivity)) {
            throw new RuntimeException("Invalid highSensitivity format");
        }

        if (detector != null) {
            detector.SetHighSensitivity(highSensitivity);
        }
    }

    @Override
    public void startWakeup() {
        LogUtil.dcf(TAG, "wakeup startWakeup!");
        // Drops audio queued in an earlier session so decoding starts on fresh input.
        linkedBlockingDeque.clear();
        if (audioRecorder != null) {
            audioRecorder.addRecorderListener(recorderListener);
        }
        // A thread that is already running is left as it is.
        if (wakeUpDecodeThread != null && wakeUpDecodeThread.isStart()) {
            LogUtil.dcf(TAG, "wakeup wakeUpDecodeThread  is Started !");
            return;
        }
        // With no detector, because init is pending, failed or released, nothing decodes the
        // queued audio.
        if (detector != null) {
            wakeup();
        }
    }

    @Override
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        LogUtil.dcf(TAG, "wakeup stopWakeup!");
        if (wakeUpDecodeThread != null) {
            wakeUpDecodeThread.stopWakeUp();
        }
        if (audioRecorder != null) {
            audioRecorder.removeRecorderListener(recorderListener);
        }
        linkedBlockingDeque.clear();
        // Removes any wake-up result still waiting on the handler, so a stop cancels a hit that
        // has not been delivered yet.
        handler.removeCallbacksAndMessages(null);

        if (stopWakeupListener != null) {
            stopWakeupListener.onStopWakeup();
        }
    }

    @Override
    public void release() {
        super.release();
        isReleased = true;
        if (kittWakeUpAssetCopy != null) {
            // Cancelling the copy and setting isReleased first keep a late onSucceed from creating
            // a detector.
            kittWakeUpAssetCopy.cancelCopy();
        }
        if (wakeUpDecodeThread != null) {
            stopWakeup(null);
            try {
                // Waits for the decode loop to end so RunDetection is not running when the
                // detector below is deleted.
                wakeUpDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (detector != null) {
            detector.delete();
            detector = null;
        }
    }

    /**
     * 开始唤醒
     */
    private void wakeup() {
        LogUtil.dc(TAG, "kitt wakeup startWakeup !");
        // The previous thread is joined first so its loop has finished before a new one uses the
        // same detector and deque. The finally block starts the new thread even if the join is
        // interrupted.
        if (wakeUpDecodeThread != null) {
            try {
                wakeUpDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                startDecodeThread();
            }
        } else {
            startDecodeThread();
        }
    }

    /**
     * 开启解码线程
     */
    private void startDecodeThread() {
        // A fresh thread object is made for each session, because a Java thread can be started
        // only once.
        wakeUpDecodeThread = new KittWakeUpDecodeThread(linkedBlockingDeque,
                detector, getWakeUpArray(), handler);
        wakeUpDecodeThread.setWakeUpListener(new KittWakeUpDecodeThread.IWakeUpListener() {
            @Override
            public void onWakeUpSucceed(WakeUpWord wakeUpWord) {
                // Runs on the main thread. Stopping first detaches the recorder and clears queued
                // audio before callers hear about the hit.
                stopWakeup(null);
                fireOnWakeUpSucceed(wakeUpWord);
            }
        });
        wakeUpDecodeThread.startWakeUp();
    }

}
