package com.baidu.duer.dcs.androidsystemimpl.audioinput;

import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SafeBuffer;
import com.baidu.duer.kitt.WakeUpWord;

import java.io.IOException;

/**
 * 录音输入：start 时把录音机的 PCM（oneshot 时先放唤醒词的音频）写入一个流，交给 IAudioInputHandler；
 * stop、cancel 结束这个流，处理完成后上报 FINISH、CANCEL；识别听到语音结束时（链路经 Router 登记的
 * AbsDcsClient）自行 stop。录音出错时上报 FAILED 和错误。
 */
public class AudioInputImpl extends BaseAudioInput {
    private static final String TAG = "AudioInputImpl";
    /**
     * 10 s of 16 kHz mono PCM16
     */
    private static final int BUFFER_SIZE = 16000 * 2 * 10;
    private volatile BaseAudioRecorder audioRecorder;
    private volatile SafeBuffer buffer;

    private final BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.IRecorderListener() {
        @Override
        public void onError(String error) {
            LogUtil.ec(TAG, "recorder error: " + error);
            endAudio();
            fireOnDcsError(new DcsErrorCode(DcsErrorCode.VOICE_REQUEST_EXCEPTION,
                    DcsErrorCode.VOICE_REQUEST_EXCEPTION, error, error));
            fireAudioInputStatusListener(AudioInputStatus.FAILED);
        }

        @Override
        public void onData(byte[] data) {
            write(data);
        }
    };

    /**
     * 识别听到语音结束：停止录音
     */
    private final AbsDcsClient.IVoiceEndListener voiceEndListener = new AbsDcsClient.IVoiceEndListener() {
        @Override
        public void onVoiceEnd() {
            if (buffer != null) {
                stop(null);
            }
        }
    };

    public AudioInputImpl(BaseAudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    /**
     * SDK 切换录音机（近场、远场）后，下次 start 从这个录音机收音
     */
    public void setAudioRecorder(BaseAudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    @Override
    public void start(WakeUpWord wakeUpWord, AsrType asrType) {
        endAudio();
        buffer = new SafeBuffer(BUFFER_SIZE);
        if (wakeUpWord != null && wakeUpWord.getOneshot() && wakeUpWord.wakeUpWordAudioData != null) {
            write(wakeUpWord.wakeUpWordAudioData);
        }
        AbsDcsClient dcsClient = (AbsDcsClient) Router.instance().getComponent(AbsDcsClient.class.getSimpleName());
        if (dcsClient != null) {
            dcsClient.setVoiceEndListener(voiceEndListener);
        }
        audioRecorder.addRecorderListener(recorderListener);
        fireAudioInputStatusListener(AudioInputStatus.START);
        if (audioInputHandler != null) {
            audioInputHandler.onStart(asrType, buffer.inputStream());
        }
    }

    @Override
    public void stop(final IResultListener resultListener) {
        endAudio();
        fireAudioInputStatusListener(AudioInputStatus.STOP);
        IResultListener finished = new IResultListener() {
            @Override
            public void onFinished() {
                fireAudioInputStatusListener(AudioInputStatus.FINISH);
                if (resultListener != null) {
                    resultListener.onFinished();
                }
            }
        };
        if (audioInputHandler != null) {
            audioInputHandler.onStop(finished);
        } else {
            finished.onFinished();
        }
    }

    @Override
    public void cancel(final IResultListener resultListener) {
        IResultListener cancelled = new IResultListener() {
            @Override
            public void onFinished() {
                fireAudioInputStatusListener(AudioInputStatus.CANCEL);
                if (resultListener != null) {
                    resultListener.onFinished();
                }
            }
        };
        if (audioInputHandler != null) {
            audioInputHandler.onCancel(cancelled);
        } else {
            cancelled.onFinished();
        }
        // The audio ends after the request is cancelled, so the end is not taken as silence.
        endAudio();
    }

    private void write(byte[] data) {
        SafeBuffer current = buffer;
        if (current == null) {
            return;
        }
        try {
            current.outputStream().write(data);
            current.outputStream().flush();
        } catch (IOException e) {
            // 读的一方已关闭（识别已结束）
            LogUtil.dc(TAG, "audio not read any more: " + e.getMessage());
            audioRecorder.removeRecorderListener(recorderListener);
        }
    }

    /**
     * 不再收录音数据，流读完已写入的数据后结束
     */
    private void endAudio() {
        audioRecorder.removeRecorderListener(recorderListener);
        SafeBuffer current = buffer;
        buffer = null;
        if (current != null) {
            current.closeOutputStream();
        }
    }
}
