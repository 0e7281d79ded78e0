/*
 * Minimal wake-up implementation that only passes init and release through to the base class;
 * start and stop do nothing, and the recorder listener is an empty onData hook that receives raw
 * microphone buffers, so no audio is processed and no wake-up is ever reported from this class as
 * shown.
 */
package com.baidu.duer.kitt;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;

public class MyWakeUpImpl extends BaseWakeup {

    private BaseAudioRecorder audioRecorder;

    public MyWakeUpImpl(BaseAudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    @Override
    public void initWakeup(WakeUpConfig wakeUpConfig) {
        super.initWakeup(wakeUpConfig);
    }

    @Override
    public void startWakeup() {
    }

    @Override
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
    }

    @Override
    public void release() {
        super.release();
    }

    private BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.SimpleRecorderListener() {
        @Override
        public void onData(byte[] data) {
            /**
             *
             *
             * 麦克风 recorder原始数据
             *
             *
             */
        }

    };


}
