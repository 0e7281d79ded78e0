/*
 * Abstract base for audio input: subclasses implement start, stop and cancel, and a set
 * IAudioInputHandler receives the stream, type and extra info. The status field drives
 * isRecording() and isFinish(). The fire methods update it and call one status listener on the
 * caller's thread, with no posting.
 */
package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.api.wakeup.WakeUpWord;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Base class for Audio Input.
 */
@KeepClassAll
public abstract class BaseAudioInput {

    protected IAudioInputHandler audioInputHandler;

    /**
     * audio input status.
     */
    @KeepClassAll
    public enum AudioInputStatus {
        START,
        STOP,
        FINISH,
        CANCEL,
        FAILED
    }

    /**
     * Starts as FINISH, so before any start isFinish() is true and isRecording() is false.
     * Volatile because fire calls and readers may be on different threads.
     */
    protected volatile AudioInputStatus audioInputStatus = AudioInputStatus.FINISH;

    /**
     * IAudioInputHandler.
     */
    @KeepClassAll
    public interface IAudioInputHandler {
        void start(AsrType asrType, InputStream inputStream,
                   String version, HashMap<String, Object> extraInfo);

        void stop(IResultListener listener);

        void cancel(IResultListener listener);
    }

    /**
     * start audio input.
     */
    public abstract void start(WakeUpWord wakeUpWord,
                               AsrType asrType,
                               String parseKey,
                               HashMap<String, Object> extraInfo);

    /**
     * stop audio input.
     * @param listener IResultListener
     */
    public abstract void stop(IResultListener listener, boolean isAppStopped);

    /**
     * cancel audio input.
     * @param listener IResultListener
     */
    public abstract void cancel(IResultListener listener);

    public void setAudioInputHandler(IAudioInputHandler audioInputHandler) {
        this.audioInputHandler = audioInputHandler;
    }

    public boolean isRecording() {
        return audioInputStatus == AudioInputStatus.START;
    }

    /**
     * START and STOP both give false. After STOP the input is neither recording nor finished until
     * FINISH, CANCEL or FAILED is fired.
     */
    public boolean isFinish() {
        return audioInputStatus == AudioInputStatus.CANCEL
                || audioInputStatus == AudioInputStatus.FAILED
                || audioInputStatus == AudioInputStatus.FINISH;
    }

    private AudioInputStatusListener audioInputStatusListener;

    public void setAudioInputStatusListener(AudioInputStatusListener audioInputStatusListener) {
        this.audioInputStatusListener = audioInputStatusListener;
    }

    /**
     * audio input status listener.
     */
    @KeepClassAll
    public interface AudioInputStatusListener {
        void onAudioInputStatus(AudioInputStatus audioInputStatus);
        void onDcsError(DcsErrorCode dcsErrorCode);
    }

    /**
     * The status is stored before the listener is called, so a listener that calls isRecording()
     * or isFinish() sees the new value. The store happens even when no listener is set.
     */
    public void fireAudioInputStatusListener(AudioInputStatus audioInputStatus) {
        this.audioInputStatus = audioInputStatus;
        if (audioInputStatusListener != null) {
            audioInputStatusListener.onAudioInputStatus(this.audioInputStatus);
        }
    }

    /**
     * Reports the error only. audioInputStatus is unchanged, so isFinish() changes only if a
     * status is also fired.
     */
    public void fireOnDcsError(DcsErrorCode dcsErrorCode) {
        if (audioInputStatusListener != null) {
            audioInputStatusListener.onDcsError(dcsErrorCode);
        }
    }

    /**
     * the result listener.
     */
    @KeepClassAll
    public interface IResultListener {
        void onFinished();
    }
}
