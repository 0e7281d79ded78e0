/*
 * Exposes the same wake-up flow as a bound Android service over the IKittWakeUpAidl binder
 * interface, with no recorder of its own. Clients push raw audio with sendAudioData into an
 * unbounded deque, which a KittWakeUpDecodeThread consumes. initWakeup stores the config, copies
 * the model assets and builds the detector. Results go to every listener registered in a
 * RemoteCallbackList: init success or failure, and each hit delivered from the main-looper
 * handler. Listeners must be registered before initWakeup to hear its result, and startWakeup does
 * nothing until init has built the detector. onDestroy releases everything and kills the callback
 * list.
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
import com.baidu.duer.dcs.util.util.WakeUpUtil;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

public class KittWakeUpService extends Service {
    private static final String TAG = "KittWakeUpService";
    /**
     * Unbounded, so sendAudioData never fails for lack of capacity; startWakeup and stopWakeup
     * clear it.
     */
    private LinkedBlockingDeque<byte[]> linkedBlockingDeque = new LinkedBlockingDeque<>();
    private SnowboyDetect detector;
    private KittWakeUpDecodeThread wakeUpDecodeThread;
    private Handler handler = new Handler(Looper.getMainLooper());

    private KittWakeUpAssetCopy kittWakeUpAssetCopy;
    private volatile boolean isReleased;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so all clients share one detector, queue and decode
        // thread.
        return stub;
    }

    private IKittWakeUpAidl.Stub stub = new IKittWakeUpAidl.Stub() {

        @Override
        public void initWakeup(final WakeUpConfig wakeUpConfig) throws RemoteException {
            // Stored for getWakeUpArray. A decode thread can start only after this is set, because
            // the detector is created only through initWakeup.
            mWakeUpConfig = wakeUpConfig;
            isReleased = false;
            kittWakeUpAssetCopy = new KittWakeUpAssetCopy(KittWakeUpService.this, wakeUpConfig);

            try {
                kittWakeUpAssetCopy.copy(new KittWakeUpAssetCopy.IStoreListener() {
                    @Override
                    public void onSucceed(String commonPath, String umdlPath) {

                        // release sets this flag and cancels the copy, so a copy that finishes
                        // later leaves detector null.
                        if (isReleased) {
                            LogUtil.ecf(TAG, "copy ok but isReleased is true  return!");
                            return;
                        }

                        LogUtil.dcf(TAG, "copy onSucceed commonPath:" + commonPath);
                        LogUtil.dcf(TAG, "copy onSucceed umdlPath:" + umdlPath);

                        // Each successful init creates a new native detector.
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
                            // Gain is applied only when it is positive.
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
        public void startWakeup() throws RemoteException {
            LogUtil.dc(TAG, "startWakeup ok");
            // Clears audio sent before the start so detection begins on fresh data.
            linkedBlockingDeque.clear();
            if (wakeUpDecodeThread != null && wakeUpDecodeThread.isStart()) {
                LogUtil.dcf(TAG, "wakeup wakeUpDecodeThread  is Started !");
                return;
            }
            // Without a detector, because init is pending, failed or released, the call does
            // nothing.
            if (detector != null) {
                wakeup();
            }
        }

        @Override
        public void stopWakeup() throws RemoteException {
            LogUtil.dcf(TAG, "wakeup stopWakeup!");
            stopWakeupInternal();
        }

        @Override
        public synchronized void release() throws RemoteException {
            // Release stops the decoding thread, waits for that thread and then frees the native
            // detector.
            isReleased = true;
            if (kittWakeUpAssetCopy != null) {
                kittWakeUpAssetCopy.cancelCopy();
            }
            if (wakeUpDecodeThread != null) {
                stopWakeupInternal();
                try {
                    // Waits for the decode loop to exit before the native detector is deleted
                    // below. Because release and the setters are synchronized on the stub, a
                    // setter cannot reach the detector during deletion.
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

        @Override
        public synchronized void setSensitivity(String sensitivity) throws RemoteException {
            // An invalid string throws before anything changes; a valid one is applied at once
            // only when a detector exists.
            if (!WakeUpUtil.isValidSensitivity(sensitivity)) {
                throw new RuntimeException("Invalid sensitivity format");
            }

            if (detector != null) {
                detector.SetSensitivity(sensitivity);
            }
        }

        @Override
        public synchronized void setHighSensitivity(String highSensitivity) throws RemoteException {
            if (!WakeUpUtil.isValidSensitivity(highSensitivity)) {
                throw new RuntimeException("Invalid highSensitivity format");
            }
            if (detector != null) {
                detector.SetHighSensitivity(highSensitivity);
            }
        }

        @Override
        public void sendAudioData(byte[] data) throws RemoteException {
            // Each array is queued as one chunk, and the decode thread reads it as 16-bit
            // little-endian samples.
            linkedBlockingDeque.add(data);
        }

        @Override
        public void registerWakeUpListener(IWakeUpListener listener) throws RemoteException {
            // RemoteCallbackList follows the listener's binder and drops the listener if its
            // process dies.
            wakeUpListenerRemoteCallbackList.register(listener);
        }

        @Override
        public void unRegisterWakeUpListener(IWakeUpListener listener) throws RemoteException {
            wakeUpListenerRemoteCallbackList.unregister(listener);
        }

        @Override
        public void setSupportOneShot(boolean isSupport) throws RemoteException {
            // The switch is static and the decode thread reads it on every chunk, so a change
            // takes effect mid-session.
            OneshotSwitch.isOneshot = isSupport;
        }
    };

    /**
     * 停止唤醒
     */
    private void stopWakeupInternal() {
        // Shared by stopWakeup, release and the hit listener. Removing pending handler posts
        // cancels a hit that has not been delivered yet.
        if (wakeUpDecodeThread != null) {
            wakeUpDecodeThread.stopWakeUp();
        }
        linkedBlockingDeque.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 开始唤醒
     */
    private void wakeup() {
        LogUtil.dcf(TAG, "wakeup startWakeup  startDecodeThread !");
        // The previous thread is joined so its loop has ended before a new one shares the detector
        // and deque; the finally block starts the new thread even if the join is interrupted.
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
        // A new thread object is made each time, because a Java thread can be started only once.
        wakeUpDecodeThread = new KittWakeUpDecodeThread(linkedBlockingDeque,
                detector, getWakeUpArray(), handler);
        wakeUpDecodeThread.setWakeUpListener(new KittWakeUpDecodeThread.IWakeUpListener() {
            @Override
            public void onWakeUpSucceed(WakeUpWord wakeUpWord) {
                // Runs on the main thread: decoding is stopped and queued audio cleared before the
                // hit is broadcast.
                stopWakeupInternal();
                fireOnWakeUpSucceed(wakeUpWord);
            }
        });
        wakeUpDecodeThread.startWakeUp();
    }

    protected WakeUpConfig mWakeUpConfig;

    /**
     * Keys each word by its index so that a positive detector result maps to its word; if two
     * words share an index, the later one wins. Requires initWakeup to have set mWakeUpConfig.
     */
    protected SparseArray<WakeUpWord> getWakeUpArray() {
        SparseArray<WakeUpWord> wakeUpWordArray = new SparseArray<>();
        for (WakeUpWord wakeUpWord : mWakeUpConfig.getWakeUpWords()) {
            wakeUpWordArray.put(wakeUpWord.getIndex(), wakeUpWord);
        }
        return wakeUpWordArray;
    }

    /**
     * Holds the listeners registered by clients.
     */
    private RemoteCallbackList<IWakeUpListener> wakeUpListenerRemoteCallbackList = new RemoteCallbackList<>();

    /**
     * 初始化成功
     */
    private void fireOnInitWakeUpSucceed() {
        // beginBroadcast must be paired with finishBroadcast and must not be nested. A listener
        // that throws RemoteException is skipped, and the rest are still called.
        int count = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IWakeUpListener broadcastItem = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onInitWakeUpSucceed();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    /**
     * Same broadcast pattern as the success case, carrying the error message.
     */
    private void fireOnInitWakeUpFailed(String errorMsg) {
        int count = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IWakeUpListener broadcastItem = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onInitWakeUpFailed(errorMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    /**
     * 唤醒成功
     */
    private void fireOnWakeUpSucceed(WakeUpWord wakeUpWord) {
        // Called on the main thread through the decode thread's posted result.
        int count = wakeUpListenerRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IWakeUpListener broadcastItem = wakeUpListenerRemoteCallbackList.getBroadcastItem(i);
            if (broadcastItem != null) {
                try {
                    broadcastItem.onWakeUpSucceed(wakeUpWord);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        wakeUpListenerRemoteCallbackList.finishBroadcast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releasing through the stub stops and joins decoding and frees the detector before
            // the callback list is killed.
            stub.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        wakeUpListenerRemoteCallbackList.kill();
    }
}
