/*
 * Declares how observers register with a wake-up agent and the callbacks they receive. The
 * callback set repeats the engine's four init and wake-up events and adds two for the warning
 * audio: one when it completes, and one when it fails with a message and an IMediaPlayer error
 * type.
 */
package com.baidu.duer.dcs.api.wakeup;

import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;

@KeepClassAll
public interface IWakeupAgent {
    void addWakeupAgentListener(IWakeupAgentListener listener);
    void removeWakeupAgentListener(IWakeupAgentListener listener);

    @KeepClassAll
    interface IWakeupAgentListener {
        void onInitWakeUpSucceed();
        void onInitWakeUpFailed(String errMsg);
        void onWakeupSucceed(WakeUpWord word);
        void onWakeupFailed(DcsErrorCode error);
        void onWarningCompleted();
        void onWarningError(String errMsg, IMediaPlayer.ErrorType errorType);
    }

    @KeepClassAll
    public static class SimpleWakeUpAgentListener implements IWakeupAgentListener {

        @Override
        public void onInitWakeUpSucceed() {

        }

        @Override
        public void onInitWakeUpFailed(String errMsg) {

        }

        @Override
        public void onWakeupSucceed(WakeUpWord word) {

        }

        @Override
        public void onWakeupFailed(DcsErrorCode error) {

        }

        @Override
        public void onWarningCompleted() {

        }

        @Override
        public void onWarningError(String errMsg, IMediaPlayer.ErrorType errorType) {

        }
    }
}
