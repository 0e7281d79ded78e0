/*
 * Runs wake-word detection inside KittWakeUpService in another component, reached through the
 * IKittWakeUpAidl binder, while this object owns the microphone side and the connection.
 * kittWakeUpAidl is the shared link: it is null until onServiceConnected and again after
 * onServiceDisconnected, so every remote call checks it first and otherwise only local state
 * changes. isStarted and isOneShot hold what callers asked for, so the connection and init-success
 * callbacks can replay them. Binder callbacks are reposted to the main thread, and release tears
 * down in reverse: remote release, unregister, unbind, then stopService.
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
 * Wakeup engine that runs in KittWakeUpService over AIDL and feeds it microphone audio from the
 * given recorder. Calls made before the service connects reach only the base class;
 * onServiceConnected later sends the config and the one-shot flag, and init success a requested
 * start.
 */
public class KittWakeUpServiceImpl extends BaseWakeup {
    private static final String TAG = KittWakeUpServiceImpl.class.getSimpleName();

    private Context context;
    /**
     * Main-thread handler; binder callbacks arrive on binder threads and are posted here, and
     * release clears any still-pending posts so none fire after teardown.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever the service is not connected, including after a disconnect, so each use is
     * guarded by a null check.
     */
    private IKittWakeUpAidl kittWakeUpAidl;
    private BaseAudioRecorder audioRecorder;
    /**
     * Kept locally so onServiceConnected can push the latest value even when setSupportOneShot was
     * called before the service connected.
     */
    private boolean isOneShot = false;
    /**
     * Result of bindService; release only unbinds when this is true, because unbinding a
     * connection that is not bound throws IllegalArgumentException.
     */
    private boolean isBound = false;
    /**
     * Set by startWakeup and cleared by stopWakeup; onInitWakeUpSucceed reads it to decide whether
     * to resend a start to the service.
     */
    private boolean isStarted = false;

    public KittWakeUpServiceImpl(BaseAudioRecorder audioRecorder) {
        this(SystemServiceManager.getAppContext(), audioRecorder);
    }

    public KittWakeUpServiceImpl(Context context, BaseAudioRecorder audioRecorder) {
        // The application context is held so the binding and started service are not tied to the
        // caller's own lifetime.
        this.context = context.getApplicationContext();
        this.audioRecorder = audioRecorder;
    }

    @Override
    public void initWakeup(WakeUpConfig wakeUpConfig) {
        super.initWakeup(wakeUpConfig);
        LogUtil.dc(TAG, "initWakeup");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, KittWakeUpService.class.getName()));
        // Binding gives the binder handle, while startService also marks the service as started so
        // it keeps running until release calls stopService.
        isBound = context.bindService(intent, mServiceConnection, Context.BIND_IMPORTANT);
        context.startService(intent);

    }

    @Override
    public void setSensitivity(String sensitivity) {
        // Base class first, then the service if connected; before connection the value reaches
        // only the base class.
        super.setSensitivity(sensitivity);
        try {
            if (null != kittWakeUpAidl) {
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
            if (null != kittWakeUpAidl) {
                kittWakeUpAidl.setHighSensitivity(highSensitivity);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startWakeup() {
        LogUtil.dc(TAG, "startWakeup");
        if (null != audioRecorder) {
            // Audio only flows to the service while this listener is registered; stopWakeup
            // removes it again.
            audioRecorder.addRecorderListener(recorderListener);
        }
        try {
            // Set before the null check so a start requested before connection is still remembered
            // and sent after the service reports init success.
            isStarted = true;
            if (null != kittWakeUpAidl) {
                kittWakeUpAidl.startWakeup();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSupportOneShot(boolean isOneShot) {
        try {
            this.isOneShot = isOneShot;
            if (null != kittWakeUpAidl) {
                kittWakeUpAidl.setSupportOneShot(isOneShot);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        // Removing the listener first stops audio from being sent to the service while it is
        // stopping.
        if (null != audioRecorder) {
            audioRecorder.removeRecorderListener(recorderListener);
        }
        try {
            isStarted = false;
            if (null != kittWakeUpAidl) {
                kittWakeUpAidl.stopWakeup();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The listener is notified even when the remote stop failed with a RemoteException or the
        // service was not connected.
        if (null != stopWakeupListener) {
            stopWakeupListener.onStopWakeup();
        }
        LogUtil.dc(TAG, "stopWakeup");
    }

    @Override
    public void release() {
        super.release();
        // Drops posted callback runnables so no wake-up or init result is delivered after release.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (null != kittWakeUpAidl) {
                kittWakeUpAidl.release();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Unregistering is skipped when the binder is dead, since the remote side is gone anyway.
        if (null != kittWakeUpAidl && kittWakeUpAidl.asBinder().isBinderAlive()) {
            try {
                kittWakeUpAidl.unRegisterWakeUpListener(wakeUpListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (null != mServiceConnection && isBound) {
            context.unbindService(mServiceConnection);
            isBound = false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, KittWakeUpService.class.getName()));
        // Needed because initWakeup also started the service; unbinding alone would leave a
        // started service running.
        context.stopService(intent);

        LogUtil.dc(TAG, "release");
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            kittWakeUpAidl = IKittWakeUpAidl.Stub.asInterface(service);
            try {
                // The listener is registered before init so the service's init result can reach
                // wakeUpListener.
                kittWakeUpAidl.registerWakeUpListener(wakeUpListener);
                // Sends the wakeUpConfig field inherited from BaseWakeup, which super.initWakeup
                // was given before binding.
                kittWakeUpAidl.initWakeup(wakeUpConfig);
                kittWakeUpAidl.setSupportOneShot(isOneShot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            LogUtil.dc(TAG, "onServiceConnected ok");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls become local-only until the system reconnects the still-bound service,
            // which runs onServiceConnected again and re-inits.
            kittWakeUpAidl = null;
            LogUtil.dc(TAG, "onServiceDisconnected");
        }
    };

    private IWakeUpListener wakeUpListener = new IWakeUpListener.Stub() {

        @Override
        public void onInitWakeUpSucceed() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service starts only once its detector exists, so a requested start is
                    // sent again here, e.g. after the service reconnected.
                    try {
                        if (isStarted && null != kittWakeUpAidl) {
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
        public void onInitWakeUpFailed(final String errorMessage) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireOnInitWakeUpFailed(errorMessage);
                }
            });

        }

        @Override
        public void onWakeUpSucceed(final WakeUpWord wakeUpWord) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Detection and audio feed stop before the success is reported, so a caller
                    // must call startWakeup again to listen for the next word.
                    stopWakeup(null);
                    fireOnWakeUpSucceed(wakeUpWord);
                }
            });
        }
    };

    private BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.SimpleRecorderListener() {
        @Override
        public void onData(byte[] data) {
            try {
                // Read once into a local so the null and liveness checks and the send all use the
                // same reference, even if a disconnect clears the field meanwhile.
                IKittWakeUpAidl aidl = kittWakeUpAidl;
                if (null != aidl && aidl.asBinder().isBinderAlive()) {
                    aidl.sendAudioData(data);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

}
