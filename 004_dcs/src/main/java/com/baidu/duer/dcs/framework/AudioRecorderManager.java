/*
 * Gates a shared recorder on a wake-up flag. While wake-up is on, recording is started once
 * through enableWakeUpStartRecord and left running, and startRecord and stopRecord do nothing.
 * With wake-up off, both pass straight through to the recorder. The one-shot latch is cleared only
 * by release, so enableWakeUpStartRecord takes effect again after a release.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.util.util.LogUtil;

public class AudioRecorderManager {
    public BaseAudioRecorder recorder;
    private boolean enableWakeUp;
    private boolean wakeUpStartRecorded;

    public AudioRecorderManager(BaseAudioRecorder recorder) {
        this.recorder = recorder;
    }

    public void setRecorder(BaseAudioRecorder recorder) {
        this.recorder = recorder;
    }

    public void setEnableWakeUp(boolean enableWakeUp) {
        this.enableWakeUp = enableWakeUp;
    }

    public void enableWakeUpStartRecord(boolean enableWakeUp) {
        // Latched after the first call, so later calls neither change enableWakeUp nor start the
        // recorder again until release resets the latch.
        if (wakeUpStartRecorded) {
            LogUtil.dc("switch-withEnableWakeUpStartRecord-return");
            return;
        }
        this.enableWakeUp = enableWakeUp;
        if (this.enableWakeUp && recorder != null) {
            recorder.startRecord();
        }
        wakeUpStartRecorded = true;
    }

    public void startRecord() {
        LogUtil.dc("switch-startRecord-enableWakeUp:" + enableWakeUp);
        if (!enableWakeUp && recorder != null) {
            recorder.startRecord();
        }
    }

    public void stopRecord() {
        LogUtil.dc("switch-stopRecord-enableWakeUp:" + enableWakeUp);
        if (!enableWakeUp && recorder != null) {
            recorder.stopRecord();
        }
    }

    public void release() {
        LogUtil.dc("switch-stopRecord-enableWakeUp:" + enableWakeUp);
        if (recorder != null) {
            recorder.release();
        }
        wakeUpStartRecorded = false;
    }
}
