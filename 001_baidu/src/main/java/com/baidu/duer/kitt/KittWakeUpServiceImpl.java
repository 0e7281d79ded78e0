/*
 * Runs wake-word detection in a separate service component by acting as a BaseWakeup on the client
 * side and forwarding the work over the KittWakeUpAidl binder. initWakeup binds to and starts
 * KittWakeUpService; when the connection arrives, the listener is registered and the config and
 * one-shot flag are pushed to the service. startWakeup attaches a recorder listener that streams
 * each audio chunk to the service. The listener's callbacks are posted to the main thread and
 * report init success, init failure or a detected word. Of the requests made before the connection
 * exists, only the one-shot flag and the started state are kept in fields and replayed later.
 */
package com.baidu.duer.kitt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

/**
 * 唤醒客户端，进程调用Service
 */
public class KittWakeUpServiceImpl extends BaseWakeup {
    private static final String TAG = "KittWakeUpServiceImpl";
    /**
     * Null until onServiceConnected runs and again after a disconnect; every forwarding method
     * checks it and skips the remote call while it is null.
     */
    private KittWakeUpAidl kittWakeUpAidl;

    private Context context;
    /**
     * Listener callbacks arrive on binder threads, and posting through this main-looper handler
     * moves all of their work and the fire notifications onto the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseAudioRecorder audioRecorder;

    private boolean isOneShot = false;
    /**
     * Holds bindService's result, so release only unbinds a connection that was actually
     * requested.
     */
    private boolean isBound = false;
    /**
     * Records whether the client currently wants detection running: startWakeup sets it,
     * stopWakeup clears it, and onWakeUp reads it to replay the start.
     */
    private boolean isStarted = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered before the config is sent, so a callback the service
            // raises while handling init can reach this client.
            kittWakeUpAidl = KittWakeUpAidl.Stub.asInterface(service);
            try {
                kittWakeUpAidl.registerWakeUpListener(wakeUpListener);
                kittWakeUpAidl.initWakeup(wakeUpConfig);
                kittWakeUpAidl.setSupportOneShot(isOneShot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            LogUtil.dc(TAG, "onServiceConnected ok");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference turns all forwarding methods into no-ops until a new
            // connection sets it again.
            kittWakeUpAidl = null;
            LogUtil.dc(TAG, "onServiceDisconnected");
        }
    };

    private IWakeUpListener wakeUpListener = new IWakeUpListener.WakeUpListenerStub() {

        @Override
        public void onWakeUp() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service starts only once its detector exists, so a requested start is
                    // sent again here, e.g. after the service reconnected.
                    try {
                        if (isStarted && kittWakeUpAidl != null) {
                            kittWakeUpAidl.startWakeup();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    fireOnInitWakeUpSucceed();
                }
            });
        }

        @Override
        public void onWakeUpMessage(final String cause) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service's message string is passed on as the cause of an initialization
                    // failure.
                    fireOnInitWakeUpFailed(cause);
                }
            });
        }

        @Override
        public void onWakeUpWord(final WakeUpWord wakeUpWord) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Detection is stopped before the word is reported, so audio streaming ends
                    // and isStarted is false by the time listeners are notified; listening again
                    // needs a new startWakeup.
                    stopWakeup(null);
                    fireOnWakeUpSucceed(wakeUpWord);
                }
            });
        }
    };

    private BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.SimpleRecorderListener() {

        @Override
        public void onData(byte[] buffer) {
            try {
                KittWakeUpAidl aidl = kittWakeUpAidl;
                if (aidl != null && aidl.asBinder().isBinderAlive()) {
                    aidl.writeAudioData(buffer);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    public KittWakeUpServiceImpl(BaseAudioRecorder audioRecorder) {
        this(SystemServiceManager.getAppContext(), audioRecorder);
    }

    public KittWakeUpServiceImpl(Context context, BaseAudioRecorder audioRecorder) {
        // Only the application context is kept, so this object holds no reference to the caller's
        // own context.
        this.context = context.getApplicationContext();
        this.audioRecorder = audioRecorder;
    }

    @Override
    public void initWakeup(WakeUpConfig config) {
        super.initWakeup(config);
        LogUtil.dc(TAG, "initWakeup");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, KittWakeUpService.class.getName()));
        // The service is both bound and started; release undoes both by unbinding and calling
        // stopService.
        isBound = context.bindService(intent, mServiceConnection, Context.BIND_IMPORTANT);
        context.startService(intent);
    }

    @Override
    public void setSensitivity(String sensitivity) {
        super.setSensitivity(sensitivity);
        try {
            // Before the connection exists, only super receives the value, and nothing in this
            // class resends it once connected.
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.setSensitivity(sensitivity);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setHighSensitivity(String highSensitivity) {
        super.setHighSensitivity(highSensitivity);
        try {
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.setHighSensitivity(highSensitivity);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startWakeup() {
        LogUtil.dc(TAG, "startWakeup");
        // The listener is attached even when the service is not yet connected. In that case the
        // remote start waits for init success and audio chunks are dropped by onData.
        if (audioRecorder != null) {
            audioRecorder.addRecorderListener(recorderListener);
        }
        isStarted = true;
        try {
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.startWakeup();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSupportOneShot(boolean isOneShot) {
        try {
            // Stored before the remote call so that onServiceConnected can apply it if no
            // connection exists yet.
            this.isOneShot = isOneShot;
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.setSupportOneShot(isOneShot);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopWakeup(IStopWakeupListener stopListener) {
        if (audioRecorder != null) {
            // Removing the listener stops audio forwarding locally, even if the remote stop below
            // fails or is skipped.
            audioRecorder.removeRecorderListener(recorderListener);
        }
        isStarted = false;
        try {
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.stopWakeup();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The stop listener is called synchronously whether the remote stop was sent, skipped or
        // failed.
        if (stopListener != null) {
            stopListener.onStopWakeup();
        }
        LogUtil.dc(TAG, "stopWakeup");
    }

    @Override
    public void release() {
        super.release();
        // Drops queued callback runnables, so no wake-up notification is delivered after release.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (kittWakeUpAidl != null) {
                kittWakeUpAidl.release();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Unregistering is attempted only while the binder is still alive, avoiding a call that
        // would throw on a dead connection.
        if (kittWakeUpAidl != null && kittWakeUpAidl.asBinder().isBinderAlive()) {
            try {
                kittWakeUpAidl.unregisterWakeUpListener(wakeUpListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // isBound guards unbindService, which throws for a connection that isn't bound, and
        // resetting it makes a second release skip the unbind.
        if (null != mServiceConnection && isBound) {
            context.unbindService(mServiceConnection);
            isBound = false;
        }

        // stopService ends the started state created by startService in initWakeup.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, KittWakeUpService.class.getName()));
        context.stopService(intent);
        LogUtil.dc(TAG, "release");
    }
}
