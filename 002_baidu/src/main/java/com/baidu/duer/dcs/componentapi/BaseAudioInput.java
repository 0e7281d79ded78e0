/*
 * Base class for pluggable audio recording sources. Subclasses implement start, stop and cancel,
 * and they hand recorded audio to the IAudioInputHandler injected through setAudioInputHandler.
 * Each status change should go through fireAudioInputStatusListener, which updates the shared
 * volatile status before notifying the single listener. isRecording reads that status from any
 * thread.
 */
package com.baidu.duer.dcs.componentapi;

import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.kitt.WakeUpWord;

import java.io.InputStream;

/**
 * AudioInput抽象类，提供外部输入录音的接口，开放定制功能。
 */
public abstract class BaseAudioInput {

    protected IAudioInputHandler audioInputHandler;
    /**
     * Starts as FINISH, so a new input reports isRecording false until START is fired.
     */
    protected volatile AudioInputStatus audioInputStatus = AudioInputStatus.FINISH;
    private AudioInputStatusListener audioInputStatusListener;

    /**
     * 传入一个 AudioInput 的处理 handler
     *
     * @param audioInputHandler 处理录音的Handler
     */
    public void setAudioInputHandler(IAudioInputHandler audioInputHandler) {
        this.audioInputHandler = audioInputHandler;
    }

    /**
     * 开始录音
     *
     * @param wakeUpWords 唤醒词对象
     * @param asrType     识别方式
     */
    public abstract void start(WakeUpWord wakeUpWords, AsrType asrType);

    /**
     * 说话完成
     */
    public abstract void stop(IResultListener resultListener);

    /**
     * By default the isAppStopped flag is ignored and the one-argument stop is called; subclasses
     * override this method to act on the flag.
     */
    public void stop(IResultListener resultListener, boolean isAppStopped) {
        stop(resultListener);
    }

    public abstract void cancel(IResultListener resultListener);

    /**
     * 说话中
     */
    public boolean isRecording() {
        // True only in the START state; STOP, FINISH, CANCEL and FAILED all count as not
        // recording.
        return audioInputStatus == AudioInputStatus.START;
    }

    /**
     * 完成回调接口
     */
    public interface IResultListener {

        void onFinished();
    }

    /**
     * 录音回调接口
     */
    public interface IAudioInputHandler {

        void onStart(AsrType asrType, InputStream wakeUpAudioStream);

        void onStop(IResultListener resultListener);

        void onCancel(IResultListener resultListener);
    }

    /**
     * 设置录音监听回调
     */
    public void setAudioInputStatusListener(AudioInputStatusListener audioInputStatusListener) {
        this.audioInputStatusListener = audioInputStatusListener;
    }

    /**
     * 录音状态回调接口
     */
    public interface AudioInputStatusListener {
        void onAudioInputStatus(AudioInputStatus audioInputStatus);

        void onDcsError(DcsErrorCode dcsErrorCode);
    }

    /**
     * 录音状态
     */
    public enum AudioInputStatus {
        START, // 开始录音
        STOP, // 等待识别完成，还没回调 onFinished
        FINISH, // 识别完成回调 onFinished
        CANCEL, // 取消识别
        FAILED // 识别失败
    }


    /**
     * The status is stored before the callback, so a listener that calls isRecording already sees
     * the new value. Only one listener is held, and setting another replaces it.
     */
    public void fireAudioInputStatusListener(AudioInputStatus audioInputStatus) {
        this.audioInputStatus = audioInputStatus;
        if (audioInputStatusListener != null) {
            audioInputStatusListener.onAudioInputStatus(this.audioInputStatus);
        }
    }

    /**
     * Reports the error without changing the stored status, so callers that need a FAILED state
     * must fire it separately.
     */
    public void fireOnDcsError(DcsErrorCode dcsErrorCode) {
        if (audioInputStatusListener != null) {
            audioInputStatusListener.onDcsError(dcsErrorCode);
        }
    }


}
