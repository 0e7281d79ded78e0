/*
 * Keeps per-request recording from stopping a recorder that runs on wake-up. When wake-up
 * recording is enabled, setWakeAlways starts the shared recorder once, and startRecord and
 * stopRecord then do nothing. When it is disabled, those calls go straight to the recorder. The
 * wakeUpStarted flag lets setWakeAlways act only once until release clears it.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.util.util.LogUtil;

public class AudioRecorderManager {
    public BaseAudioRecorder recorder;
    private boolean enableWakeUp;
    private boolean wakeUpStarted;

    public AudioRecorderManager(BaseAudioRecorder recorder) {
        this.recorder = recorder;
    }

    public void setAudioRecorder(BaseAudioRecorder recorder) {
        this.recorder = recorder;
    }

    public void setRecordEnable(boolean enableWakeUp) {
        this.enableWakeUp = enableWakeUp;
    }

    public void setWakeAlways(boolean enable) {
        // Only the first call after construction or after release takes effect; later calls are
        // logged and ignored, even if they pass a different value.
        if (wakeUpStarted) {
            LogUtil.dc("switch-withEnableWakeUpStartRecord-return");
            return;
        }
        // With enable false the recorder is not started here, but the call still counts as the one
        // allowed call.
        this.enableWakeUp = enable;
        if (enableWakeUp) {
            recorder.startRecord();
        }
        wakeUpStarted = true;
    }

    public void startRecord() {
        LogUtil.dc("switch-startRecord-enableWakeUp:" + enableWakeUp);
        if (enableWakeUp) {
            return;
        }
        recorder.startRecord();
    }

    public void stopRecord() {
        LogUtil.dc("switch-stopRecord-enableWakeUp:" + enableWakeUp);
        if (enableWakeUp) {
            return;
        }
        if (recorder == null) {
            return;
        }
        recorder.stopRecord();
    }

    public void release() {
        LogUtil.dc("switch-stopRecord-enableWakeUp:" + enableWakeUp);
        recorder.release();
        // Clearing the flag lets the next setWakeAlways call apply again.
        wakeUpStarted = false;
    }
}
