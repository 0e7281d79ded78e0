/*
 * Wraps a BaseWakeup engine and an optional media player into one wakeup front end. The
 * constructor registers a listener on the engine that records whether init succeeded or failed and
 * relays init and wakeup events to this agent's own listener list. After a wakeup it can play a
 * warning sound, and it relays that sound's completion or error in the same way. Callers must run
 * initWakeUp and wait for success before startWakeUp has any effect. release tears down the
 * player, the listeners and the engine.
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
 * 唤醒代理
 */
public class WakeupAgent implements IWakeupAgent {

    private static final String TAG = "WakeupAgent";

    /**
     * Set when a start is passed to the engine and cleared on wakeup, stop or release, so repeated
     * startWakeUp calls don't restart a running engine.
     */
    private volatile boolean isWakeuping = false;
    /**
     * Only the engine's init callbacks set this to true. startWakeUp and stopWakeup check it so
     * that nothing is passed to an engine that never finished init.
     */
    private volatile boolean isInitSuccess = false;
    /**
     * Kept from the last failed init only so it can be logged when startWakeUp is refused.
     */
    private String initWakeUpErrMsg;

    private IMediaPlayer iMediaPlayer;
    private BaseWakeup baseWakeup;

    private WakeUpConfig wakeUpConfig;
    private String warningUrl;
    /**
     * Copy-on-write, so the fire methods can iterate while a listener adds or removes listeners
     * from inside its own callback.
     */
    private List<IWakeupAgentListener> wakeupAgentListeners;
    private IWakeupProvider wakeupProvider;

    /**
     * The provider must not be null, because its config and warning source are read right away. A
     * null player only means there is no warning sound and no warning events.
     */
    public WakeupAgent(IMediaPlayer iMediaPlayer, BaseWakeup baseWakeup, IWakeupProvider wakeupProvider) {
        // 拿到配置
        wakeUpConfig = wakeupProvider.wakeUpConfig();
        warningUrl = wakeupProvider.warningSource();
        this.iMediaPlayer = iMediaPlayer;
        this.baseWakeup = baseWakeup;
        this.wakeupProvider = wakeupProvider;
        // 添加唤醒监听
        this.baseWakeup.addWakeupListener(new BaseWakeup.IWakeupListener() {
            @Override
            public void onInitWakeUpSucceed() {
                LogUtil.dc(TAG, "switch-copy onInitWakeUpSucceed ok.");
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
            public void onWakeupSucceed(WakeUpWord wakeUpWord) {
                LogUtil.ic(TAG, "onWakeupSucceed ok.");
                // Cleared before listeners run, so a listener that calls startWakeUp again gets
                // past the isWakeuping guard.
                isWakeuping = false;
                fireOnWakeupSucceed(wakeUpWord);
                // 如果有提示音
                if (wakeupProvider.enableWarning()) {
                    playWarning();
                }
            }
        });

        wakeupAgentListeners = new CopyOnWriteArrayList<>();
        // 设置监听器
        if (this.iMediaPlayer != null) {
            // Every completion or error of this player is reported as the warning's completion or
            // error.
            this.iMediaPlayer.addMediaPlayerListener(new IMediaPlayer.SimpleMediaPlayerListener() {
                @Override
                public void onCompletion() {
                    super.onCompletion();
                    fireOnWarningCompleted();
                }

                @Override
                public void onError(String source, IMediaPlayer.ErrorType type) {
                    super.onError(source, type);
                    fireOnWarningError(source, type);
                }
            });
        }

    }

    private void playWarning() {
        if (iMediaPlayer != null) {
            // Source and volume are read again on each play, so provider changes apply without
            // rebuilding the agent.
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

    /**
     * 初始化唤醒
     */
    public void initWakeUp() {
        if (baseWakeup != null) {
            baseWakeup.initWakeup(wakeUpConfig);
        }
    }

    /**
     * 开始唤醒
     */
    public void startWakeUp() {
        LogUtil.dc(TAG, "switch-startWakeUp-isInitSuccess:" + isInitSuccess);
        // Before init succeeds the call is dropped, not queued, so callers must call it again
        // after onInitWakeUpSucceed.
        if (!isInitSuccess) {
            LogUtil.dc(TAG, "!isInitSuccess, errormsg = " + initWakeUpErrMsg);
            return;
        }
        if (baseWakeup != null && !isWakeuping) {
            isWakeuping = true;
            baseWakeup.startWakeup();
        }
    }

    /**
     * 停止唤醒
     */
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        // When there is no engine or init has not succeeded, the listener is still called at once,
        // so a caller waiting on the stop is not left hanging.
        if (baseWakeup != null && isInitSuccess) {
            isWakeuping = false;
            baseWakeup.stopWakeup(stopWakeupListener);
        } else if (stopWakeupListener != null) {
            stopWakeupListener.onStopWakeup();
        }
    }

    /**
     * 设置OneShot开关
     */
    public void setSupportOneShot(boolean supportOneShot) {
        // There is no null check here, so the agent must have been built with an engine before
        // this is called.
        baseWakeup.setSupportOneShot(supportOneShot);
    }

    /**
     * 释放
     */
    public void release() {
        // The flags are cleared first so that a startWakeUp arriving during teardown is refused.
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
    public void addWakeupAgentListener(IWakeupAgent.IWakeupAgentListener listener) {
        if (listener != null && !wakeupAgentListeners.contains(listener)) {
            // Inserted at index 0, so the listener added last is notified first. A listener
            // already present is not added twice.
            wakeupAgentListeners.add(0, listener);
        }
    }

    @Override
    public void removeWakeupAgentListener(IWakeupAgent.IWakeupAgentListener listener) {
        if (listener != null && wakeupAgentListeners.contains(listener)) {
            wakeupAgentListeners.remove(listener);
        }
    }

    private void fireOnInitWakeUpSucceed() {
        for (IWakeupAgent.IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onInitWakeUpSucceed();
        }
    }

    private void fireOnInitWakeUpFailed(String errorMessage) {
        for (IWakeupAgent.IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onInitWakeUpFailed(errorMessage);
        }
    }

    private void fireOnWarningCompleted() {
        for (IWakeupAgent.IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWarningCompleted();
        }
    }

    private void fireOnWarningError(String source, IMediaPlayer.ErrorType type) {
        for (IWakeupAgent.IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWarningError(source, type);
        }
    }

    private void fireOnWakeupSucceed(WakeUpWord wakeUpWord) {
        for (IWakeupAgent.IWakeupAgentListener listener : wakeupAgentListeners) {
            listener.onWakeupSucceed(wakeUpWord);
        }
    }

    /**
     * builder
     */
    public static final class Builder {

        private IWakeupProvider wakeupProvider;
        private BaseWakeup baseWakeup;
        private IMediaPlayer mediaPlayer;

        public Builder wakeupProvider(IWakeupProvider wakeupProvider) {
            this.wakeupProvider = wakeupProvider;
            return this;
        }

        public Builder baseWakeup(BaseWakeup baseWakeup) {
            this.baseWakeup = baseWakeup;
            return this;
        }

        public Builder mediaPlayer(IMediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            return this;
        }

        /**
         * Unset fields are passed as null. wakeupProvider must be set, or the constructor throws a
         * NullPointerException when it reads the config.
         */
        public WakeupAgent build() {
            return new WakeupAgent(mediaPlayer, baseWakeup, wakeupProvider);
        }
    }
}
