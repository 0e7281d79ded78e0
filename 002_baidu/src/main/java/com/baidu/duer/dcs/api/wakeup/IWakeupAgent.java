/*
 * Lets callers subscribe to wakeup events through IWakeupAgentListener, including the end or
 * failure of the wake prompt sound. SimpleWakeUpAgentListener implements every callback as a
 * no-op.
 */
package com.baidu.duer.dcs.api.wakeup;

import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.kitt.WakeUpWord;

/**
 * 提供给用户实现Wakeup功能。
 */
public interface IWakeupAgent {

    void addWakeupAgentListener(IWakeupAgentListener wakeupAgentListener);

    void removeWakeupAgentListener(IWakeupAgentListener wakeupAgentListener);

    /**
     * 唤醒事件回调接口。可实现该接口后用户接入的Wakeup引擎可以发送对应回调事件。
     */
    interface IWakeupAgentListener {

        void onInitWakeUpSucceed();

        void onInitWakeUpFailed(String errMsg);

        /**
         * 唤醒成功的事件。
         *
         * @param wakeUpWord 唤醒词的具体信息。
         */
        void onWakeupSucceed(WakeUpWord wakeUpWord);

        /**
         * 唤醒提示音播完.
         */
        void onWarningCompleted();

        /**
         * 唤醒提示音播放异常事件.
         */
        void onWarningError(String message, IMediaPlayer.ErrorType errorType);

    }

    /**
     * Extend this instead of implementing the interface when only some callbacks matter; the
     * callbacks left alone do nothing.
     */
    class SimpleWakeUpAgentListener implements IWakeupAgent.IWakeupAgentListener {
        @Override
        public void onInitWakeUpSucceed() {

        }

        @Override
        public void onInitWakeUpFailed(String errMsg) {

        }

        @Override
        public void onWakeupSucceed(WakeUpWord wakeupWord) {

        }

        @Override
        public void onWarningCompleted() {

        }

        @Override
        public void onWarningError(String errorMessage, IMediaPlayer.ErrorType type) {

        }
    }

}
