package com.baidu.duer.dcs.api.recorder;

/**
 * 不录音的 recorder，用于没有麦克风的链路
 */
public class NullAudioRecordImpl extends BaseAudioRecorder {
    @Override
    public void startRecord() {
    }

    @Override
    public void stopRecord() {
    }
}
