/*
 * Hosts the same Snowboy detection as a bound Android service, so another process can drive it
 * over a binder. Clients call initWakeup, register listeners, push audio with writeAudioData, and
 * start or stop detection. The audio goes into a queue that a decode thread drains; that thread
 * shares the detector and a main-thread handler with the service. Results go back to each
 * registered client through a RemoteCallbackList. The detector exists only between a successful
 * init and release, and startWakeup does nothing outside that span.
 */
package com.baidu.duer.kitt;

import ai.kitt.snowboy.SnowboyDetect;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.WakeUpSensitivityUtil;

import java.util.concurrent.LinkedBlockingDeque;

public class KittWakeUpService extends Service {

    private static final String TAG = "KittWakeUpService";
    /*唤醒引擎*/
    private SnowboyDetect detector;
    /*唤醒参数*/
    protected WakeUpConfig mWakeUpConfig;
    /*资源拷贝工具类*/
    private WakeUpAssetCopier kittWakeUpAssetCopy;
    /**
     * Unbounded, so writeAudioData never drops a chunk. Chunks pile up until the next start or
     * stop clears the queue.
     */
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque = new LinkedBlockingDeque<>();
    ///线程
    private WakeUpDecodeThread wakeUpDecodeThread;
    private Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean isReleased;

    /**
     * Holds the client listeners across the binder and drops any whose process dies.
     */
    private RemoteCallbackList<IWakeUpListener> wakeUpListenerRemoteCallbackList
            = new RemoteCallbackList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the system kills the service, it is recreated and onStartCommand is called
        // again with a null intent.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, so all clients share one detector, one queue and one
        // listener list.
        return stub;
    }

    private KittWakeUpAidl.Stub stub = new KittWakeUpAidl.Stub() {
        @Override
        public void initWakeup(final WakeUpConfig wakeUpConfig) throws RemoteException {
            // Stored before copying, because getWakeUpArray reads it when a decode thread is
            // created.
            mWakeUpConfig = wakeUpConfig;
            // 重新回复
            isReleased = false;
            // 将模型从asset拷贝到应用目录下
            kittWakeUpAssetCopy = new WakeUpAssetCopier(KittWakeUpService.this, wakeUpConfig);
            kittWakeUpAssetCopy.copyAssets(new WakeUpAssetCopier.AssetCopyListener() {
                @Override
                public void onSuccess(String commonPath, String umdlPath) {
                    // Skips building a detector when release ran while the assets were being
                    // copied, since release has already passed its delete step.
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
        public void startWakeup() throws RemoteException {
            LogUtil.dc(TAG, "startWakeup ok");
            linkedBlockingDeque.clear();
            // An existing started decode thread is left running. Only the queue is emptied.
            if (wakeUpDecodeThread != null && wakeUpDecodeThread.isStarted()) {
                LogUtil.dc(TAG, "wakeup wakeUpDecodeThread  is Started !");
                return;
            }
            // No detector means init has not finished or release has run, so the call does
            // nothing.
            if (detector != null) {
                wakeup();
            }
        }

        @Override
        public void stopWakeup() throws RemoteException {
            LogUtil.dc(TAG, "wakeup stopWakeup!");
            stopWakeupInternal();
        }

        @Override
        public void release() throws RemoteException {
            isReleased = true;
            if (kittWakeUpAssetCopy != null) {
                kittWakeUpAssetCopy.cancel();
            }
            if (wakeUpDecodeThread != null) {
                // Release stops the decode thread and waits for it.
                stopWakeupInternal();
                try {
                    // Joining ensures that detector.delete below runs only after the thread has
                    // finished using the detector.
                    wakeUpDecodeThread.join(); // 等待当前线程执行完毕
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

        @Override
        public void setSensitivity(String sensitivity) throws RemoteException {
            // A bad format throws before anything changes. With no detector yet, the value is not
            // kept anywhere, and the config's value applies at init.
            if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
                throw new RuntimeException("Invalid sensitivity format");
            }
            if (detector != null) {
                detector.SetSensitivity(sensitivity);
            }
        }

        @Override
        public void setHighSensitivity(String sensitivity) throws RemoteException {
            if (!WakeUpSensitivityUtil.isValidSensitivity(sensitivity)) {
                // Same rule as setSensitivity: validate first, and apply only when a detector
                // exists.
                throw new RuntimeException("Invalid highSensitivity format");
            }
            if (detector != null) {
                detector.SetHighSensitivity(sensitivity);
            }
        }

        @Override
        public void writeAudioData(byte[] audioData) throws RemoteException {
            // Called on binder threads. LinkedBlockingDeque lets them add while the decode thread
            // reads.
            linkedBlockingDeque.add(audioData);
        }

        @Override
        public void registerWakeUpListener(IWakeUpListener wakeUpListener)
                throws RemoteException {
            wakeUpListenerRemoteCallbackList.register(wakeUpListener);
        }

        @Override
        public void unregisterWakeUpListener(IWakeUpListener wakeUpListener)
                throws RemoteException {
            wakeUpListenerRemoteCallbackList.unregister(wakeUpListener);
        }

        @Override
        public void setSupportOneShot(boolean isOneshot) throws RemoteException {
            // Sets a process-wide static flag, so it affects every client of this service at once.
            OneshotSwitch.isOneshot = isOneshot;
        }
    };

    /**
     * 停止唤醒
     */
    private void stopWakeupInternal() {
        if (wakeUpDecodeThread != null) {
            // Ends the decode loop. The queue is then emptied, so audio written before the stop is
            // not decoded by the next thread.
            wakeUpDecodeThread.stopWakeUp();
        }
        // 清空队列
        linkedBlockingDeque.clear();
        // 清空线程消息
        handler.removeCallbacksAndMessages(null);
    }

    private void wakeup() {
        LogUtil.dc(TAG, "wakeup startWakeup  startDecodeThread !");
        if (wakeUpDecodeThread != null) {
            try {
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
        // Each start builds a fresh thread around the current detector and the word table read
        // from mWakeUpConfig.
        wakeUpDecodeThread = new WakeUpDecodeThread(linkedBlockingDeque, detector, getWakeUpArray(), handler);
        wakeUpDecodeThread.setCallback(new WakeUpDecodeThread.WakeUpCallback() {
            @Override
            public void onWakeUpWord(WakeUpWord wakeUpWord) {
                // Detection stops and the queue is cleared before clients hear the word, so a
                // client can call startWakeup again from its callback.
                stopWakeupInternal();
                fireOnWakeUpSucceed(wakeUpWord);
            }
        });
        wakeUpDecodeThread.startWakeUp();
    }

    protected SparseArray<WakeUpWord> getWakeUpArray() {
        SparseArray<WakeUpWord> sparseArray = new SparseArray<>();
        // Keyed by each word's index, so two words with the same index keep only the later one.
        // mWakeUpConfig is always set when this runs, because a decode thread starts only after a
        // detector was built in initWakeup.
        for (WakeUpWord word : mWakeUpConfig.getWakeUpWords()) {
            sparseArray.put(word.getIndex(), word);
        }
        return sparseArray;
    }


    private void fireOnInitWakeUpSucceed() {
        // beginBroadcast takes a snapshot of the live listeners. It must be paired with
        // finishBroadcast below, or the next beginBroadcast throws.
        int len = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < len; i++) {
            IWakeUpListener listener = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            try {
                if (listener != null) {
                    listener.onWakeUp();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    private void fireOnInitWakeUpFailed(String errorMessage) {
        int len = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < len; i++) {
            IWakeUpListener listener = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            try {
                if (listener != null) {
                    listener.onWakeUpMessage(errorMessage);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    private void fireOnWakeUpSucceed(WakeUpWord wakeUpWord) {
        int len = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < len; i++) {
            IWakeUpListener listener = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            try {
                if (listener != null) {
                    listener.onWakeUpWord(wakeUpWord);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kill unregisters every client and blocks further registration. release then stops
        // decoding and deletes the detector.
        wakeUpListenerRemoteCallbackList.kill();
        try {
            stub.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
