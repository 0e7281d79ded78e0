/*
 * Wraps a wakeup engine and an optional warning-sound player behind one agent and relays their
 * callbacks to registered agent listeners. The constructor reads the config and warning source
 * from the provider and subscribes to the engine's init and wakeup callbacks, and to the player's
 * completion and error callbacks when a player is given. Callers call initWakeUp first, and
 * startWakeUp does nothing until the engine reports init success. A wakeup hit clears the running
 * flag, notifies listeners and, if the provider enables it, plays the warning sound, whose end or
 * error is relayed too. release resets both flags, frees player and engine and drops all
 * listeners.
 */
package com.baidu.duer.dcs.wakeup;

import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.api.wakeup.IWakeupProvider;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.kitt.WakeUpConfig;
import com.baidu.duer.kitt.WakeUpWord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 唤醒代理类
 */

public class WakeupAgent implements IWakeupAgent {
    private static final String TAG = "WakeupAgent";
    private WakeUpConfig wakeUpConfig;
    private IMediaPlayer iMediaPlayer;
    private BaseWakeup baseWakeup;
    private List<IWakeupAgent.IWakeupAgentListener> wakeupAgentListeners;
    /**
     * Set by startWakeUp and cleared by stopWakeup, release or a wakeup hit, so startWakeUp cannot
     * start an engine that is already listening.
     */
    private volatile boolean isWakeuping = false;
    /**
     * Written only by the engine's init callbacks and by release; startWakeUp and stopWakeup both
     * check it before touching the engine.
     */
    private volatile boolean isInitSuccess = false;
    /**
     * Last init error, kept only so a refused startWakeUp can log why.
     */
    private String initWakeUpErrMsg;
    /**
     * Read at construction, but playWarning reads it again from the provider before each playback.
     */
    private String warningUrl;
    private IWakeupProvider wakeupProvider;

    /**
     * build passes the three values straight to the constructor, which calls the provider and the
     * engine at once, so both must be set or build throws NullPointerException.
     */
    public static final class Builder {
        private IMediaPlayer iMediaPlayer;
        private BaseWakeup wakeup;
        private IWakeupProvider wakeupProvider;

        public Builder() {
        }

        public Builder wakeupProvider(IWakeupProvider wakeupProvider) {
            this.wakeupProvider = wakeupProvider;
            return this;
        }

        public Builder wakeupImpl(BaseWakeup wakeUp) {
            this.wakeup = wakeUp;
            return this;
        }

        public Builder playWarningMediaPlayerImpl(IMediaPlayer iMediaPlayer) {
            this.iMediaPlayer = iMediaPlayer;
            return this;
        }

        public WakeupAgent build() {
            return new WakeupAgent(iMediaPlayer, wakeup, wakeupProvider);
        }
    }

    public WakeupAgent(IMediaPlayer iMediaPlayer, BaseWakeup baseWakeup, IWakeupProvider
            wakeupProvider) {
        this.wakeUpConfig = wakeupProvider.wakeUpConfig();
        this.warningUrl = wakeupProvider.warningSource();
        this.iMediaPlayer = iMediaPlayer;
        this.baseWakeup = baseWakeup;
        this.wakeupProvider = wakeupProvider;
        this.baseWakeup.addWakeupListener(new BaseWakeup.IWakeupListener() {

            @Override
            public void onInitWakeUpSucceed() {
                LogUtil.dc(TAG, "switch-copy onInitWakeUpSucceed ok."); //init success 流程
                isInitSuccess = true;
                fireOnInitWakeUpSucceed();
            }

            @Override
            public void onInitWakeUpFailed(String errorMessage) {
                LogUtil.dc(TAG, "switch-copy onInitWakeUpFailed errorMessage:" + errorMessage);
                isInitSuccess = false;
                initWakeUpErrMsg = errorMessage;
                fireOnInitWakeUpFailed(errorMessage);
            }

            @Override
            public void onWakeupSucceed(WakeUpWord wakeupWord) {
                LogUtil.dc(TAG, "switch-copy onWakeupSucceed ok."); //wakeup success 流程
                // Clearing the flag lets a later startWakeUp start the engine again after a hit.
                isWakeuping = false;
                fireOnWakeupSucceed(wakeupWord);
                // Listeners hear about the wakeup before the warning starts, and the provider is
                // asked on every hit, so the setting can change at runtime.
                if (WakeupAgent.this.wakeupProvider.enableWarning()) {
                    playWarning();
                }
            }
        });
        // Copy-on-write, so each fire loop walks a snapshot and a listener may add or remove
        // listeners during dispatch.
        wakeupAgentListeners = new CopyOnWriteArrayList<IWakeupAgentListener>();
        if (this.iMediaPlayer != null) {
            this.iMediaPlayer.addMediaPlayerListener(new IMediaPlayer.SimpleMediaPlayerListener() {
                @Override
                public void onCompletion() {
                    super.onCompletion();
                    fireOnWarningCompleted();
                }

                @Override
                public void onError(String errorMessage, IMediaPlayer.ErrorType errorType) {
                    super.onError(errorMessage, errorType);
                    fireOnWarningError(errorMessage, errorType);
                }
            });
        }
    }

    /**
     * Source and volume are fetched from the provider on each call, so later provider changes
     * apply to the next warning; with no player this does nothing.
     */
    private void playWarning() {
        if (iMediaPlayer != null) {
            warningUrl = wakeupProvider.warningSource();
            iMediaPlayer.setVolume(wakeupProvider.volume());
            iMediaPlayer.play(new IMediaPlayer.MediaResource(warningUrl));
        }

    }

    public BaseWakeup getWakeUp() {
        return baseWakeup;
    }

    public WakeUpConfig getWakeUpConfig() {
        return wakeUpConfig;
    }

    public void initWakeUp() {
        if (baseWakeup != null) {
            baseWakeup.initWakeup(wakeUpConfig);
        }

    }

    public void startWakeUp() {
        LogUtil.dc(TAG, "switch-startWakeUp-isInitSuccess:" + isInitSuccess);
        // Before init succeeds, or after it failed or after release, the call is only logged and
        // ignored.
        if (!isInitSuccess) {
            LogUtil.dc(TAG, "!isInitSuccess, errormsg = " + initWakeUpErrMsg);
            return;
        }
        if ((baseWakeup != null) && !isWakeuping) {
            isWakeuping = true;
            baseWakeup.startWakeup();
        }
    }

    /**
     * If nothing can be stopped, the listener is called back at once, so a caller waiting for the
     * stop callback always gets one.
     */
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        if ((baseWakeup != null) && isInitSuccess) {
            isWakeuping = false;
            baseWakeup.stopWakeup(stopWakeupListener);
        } else {
            if (stopWakeupListener != null) {
                stopWakeupListener.onStopWakeup();
            }
        }
    }

    public void setSupportOneShot(boolean enable) {
        baseWakeup.setSupportOneShot(enable);
    }

    /**
     * The flags are reset first so engine callbacks arriving during teardown see the agent as
     * stopped.
     */
    public void release() {
        isInitSuccess = false;
        isWakeuping = false;
        if (iMediaPlayer != null) {
            iMediaPlayer.release();
        }
        wakeupAgentListeners.clear();
        if (baseWakeup != null) {
            baseWakeup.release();
        }
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    @Override
    public void addWakeupAgentListener(IWakeupAgentListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are ignored, so a listener added twice is notified once per event.
        if (!wakeupAgentListeners.contains(listener)) {
            wakeupAgentListeners.add(listener);
        }
    }

    @Override
    public void removeWakeupAgentListener(IWakeupAgentListener listener) {
        if (listener == null) {
            return;
        }
        if (wakeupAgentListeners.contains(listener)) {
            wakeupAgentListeners.remove(listener);
        }
    }

    private void fireOnInitWakeUpSucceed() {
        for (IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onInitWakeUpSucceed();
        }
    }

    private void fireOnInitWakeUpFailed(String errorMessage) {
        for (IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onInitWakeUpFailed(errorMessage);
        }
    }

    private void fireOnWarningCompleted() {
        for (IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWarningCompleted();
        }
    }

    private void fireOnWarningError(String errorMessage, IMediaPlayer.ErrorType errorType) {
        for (IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWarningError(errorMessage, errorType);
        }
    }

    private void fireOnWakeupSucceed(WakeUpWord wakeupWord) {
        for (IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWakeupSucceed(wakeupWord);
        }
    }

}
