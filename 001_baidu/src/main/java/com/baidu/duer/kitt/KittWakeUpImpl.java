/*
 * Runs Snowboy keyword detection on audio taken from a recorder. initWakeup copies the model
 * assets; once the copier reports success it builds and tunes the detector and reports init, and
 * on failure it reports the error. startWakeup subscribes to the recorder, which puts its chunks
 * into a bounded queue that a decode thread drains. When that thread detects a word, listening
 * stops and the word is passed to the wakeup listeners. The queue, the main-thread handler and the
 * detector are shared with that thread, so release stops and joins the thread before deleting the
 * detector.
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
import com.baidu.duer.dcs.util.util.WakeUpSensitivityUtil;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 基于 Snowboy 的唤醒
 */
public class KittWakeUpImpl extends BaseWakeup {

    private static final String TAG = KittWakeUpImpl.class.getSimpleName();
    /**
     * Queue bound, counted in chunks. When 300 chunks are waiting, add throws and the chunk is
     * dropped with a log line rather than blocking the recorder callback.
     */
    private static final int CAPACITY = 300;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    ///录音
    private BaseAudioRecorder audioRecorder;
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque;
    ///线程
    private WakeUpDecodeThread wakeUpDecodeThread;
    /**
     * Set by release and cleared by initWakeup. The copy callback reads it so that no detector is
     * built after release.
     */
    private volatile boolean isReleased;

    /*唤醒引擎*/
    private SnowboyDetect detector;
    /*资源拷贝工具类*/
    private WakeUpAssetCopier kittWakeUpAssetCopy;

    private BaseAudioRecorder.IRecorderListener recorderListener =
            new BaseAudioRecorder.SimpleRecorderListener() {
                @Override
                public void onData(byte[] data) {
                    try {
                        linkedBlockingDeque.add(data);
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
        this.linkedBlockingDeque = new LinkedBlockingDeque<>(CAPACITY);
        // 得到一份全局
        this.context = context.getApplicationContext();
    }

    @Override
    public void initWakeup(final WakeUpConfig wakeUpConfig) {
        super.initWakeup(wakeUpConfig);
        // 重新回复
        this.isReleased = false;
        // 将模型从asset拷贝到应用目录下
        kittWakeUpAssetCopy = new WakeUpAssetCopier(context, wakeUpConfig);
        kittWakeUpAssetCopy.copyAssets(new WakeUpAssetCopier.AssetCopyListener() {
            @Override
            public void onSuccess(String commonPath, String umdlPath) {
                // A copy that finishes after release must not build a detector, since release has
                // already run its delete step.
                if (isReleased) {
                    LogUtil.dc(TAG, "copy ok but isReleased is true  return!");
                    return;
                }
                LogUtil.dc(TAG, "copy onSucceed commonPath:" + commonPath);
                LogUtil.dc(TAG, "copy onSucceed umdlPath:" + umdlPath);
                // jni snowboy
                detector = new SnowboyDetect(commonPath, umdlPath);
                // 灵敏度
                if (wakeUpConfig.getSensitivity() != null) {
                    detector.SetSensitivity(wakeUpConfig.getSensitivity());
                }
                // 高阈值
                if (wakeUpConfig.getHighSensitivity() != null) {
                    detector.SetHighSensitivity(wakeUpConfig.getHighSensitivity());
                }
                // 增益
                if (wakeUpConfig.getAudioGain() > 0f) {
                    detector.SetAudioGain(wakeUpConfig.getAudioGain());
                }
                // 启用前端检测
                detector.ApplyFrontend(true);
                // 初始化成功
                fireOnInitWakeUpSucceed();
            }

            @Override
            public void onFailure(String errorMsg) {
                LogUtil.ic(TAG, "copy onFailed:" + errorMsg);
                fireOnInitWakeUpFailed(errorMsg);
            }
        });
    }

    @Override
    public void setSensitivity(String sensitivity) {
        super.setSensitivity(sensitivity);
        // A bad format throws. Before the detector exists, the new value reaches only super, and
        // the detector takes the config's value at init.
        if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
            throw new RuntimeException("Invalid sensitivity format");
        }
        if (detector != null) {
            detector.SetSensitivity(sensitivity);
        }
    }

    @Override
    public void setHighSensitivity(String sensitivity) {
        super.setHighSensitivity(sensitivity);
        if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
            throw new RuntimeException("Invalid highSensitivity format");
        }
        if (detector != null) {
            detector.SetHighSensitivity(sensitivity);
        }
    }

    @Override
    public void startWakeup() {
        LogUtil.dc(TAG, "wakeup startWakeup!");
        // 清空录音队列
        linkedBlockingDeque.clear();
        // 设置录音监听器
        if (audioRecorder != null) {
            audioRecorder.addRecorderListener(recorderListener);
        }
        // An existing started decode thread is kept. The recorder listener has already been added
        // above.
        if (wakeUpDecodeThread != null && wakeUpDecodeThread.isStarted()) {
            LogUtil.dc(TAG, "wakeup wakeUpDecodeThread  is Started !");
            return;
        }
        // Without a detector (init not done, or released) nothing starts, so startWakeup must be
        // called again after init succeeds.
        if (detector != null) {
            wakeup();
        }
    }

    @Override
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        LogUtil.dc(TAG, "wakeup stopWakeup!");
        if (wakeUpDecodeThread != null) {
            wakeUpDecodeThread.stopWakeUp();
        }
        // 移除监听
        if (audioRecorder != null) {
            audioRecorder.removeRecorderListener(recorderListener);
        }
        // 清空队列
        linkedBlockingDeque.clear();
        // 清空线程消息
        handler.removeCallbacksAndMessages(null);
        if (stopWakeupListener != null) {
            stopWakeupListener.onStopWakeup();
        }
    }

    @Override
    public void release() {
        super.release();
        // 已经释放了
        isReleased = true;
        // 摧毁可能已经在拷贝的操作
        if (kittWakeUpAssetCopy != null) {
            kittWakeUpAssetCopy.cancel();
        }
        // 停止唤醒并等待操作执行完毕
        if (wakeUpDecodeThread != null) {
            // Stop first, then join, so the thread has ended before its detector is deleted below.
            stopWakeup(null);
            try {
                wakeUpDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //关闭detector
        if (detector != null) {
            detector.delete();
            detector = null;
        }
    }

    private void wakeup() {
        LogUtil.dc(TAG, "kitt wakeup startWakeup !");
        if (wakeUpDecodeThread != null) {
            try {
                // The previous thread is joined before a new one shares the queue and detector.
                // The finally block starts the new thread even if the wait is interrupted.
                wakeUpDecodeThread.join(); // 等待当前线程执行完毕
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                startDecodeThread();
            }
        } else {
            startDecodeThread();
        }
    }

    private void startDecodeThread() {
        wakeUpDecodeThread = new WakeUpDecodeThread(linkedBlockingDeque, detector, getWakeUpArray(), handler);
        wakeUpDecodeThread.setCallback(new WakeUpDecodeThread.WakeUpCallback() {
            @Override
            public void onWakeUpWord(WakeUpWord wakeUpWord) {
                // Listening stops and the queue is emptied before listeners hear the word, so a
                // listener can call startWakeup afresh.
                stopWakeup(null);
                fireOnWakeUpSucceed(wakeUpWord);
            }
        });
        wakeUpDecodeThread.startWakeUp();
    }
}
