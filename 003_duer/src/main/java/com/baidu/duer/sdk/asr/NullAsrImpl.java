/*
 * Fallback backend for when no recognizer is present: it reports itself unavailable and without
 * offline support, rejects audio chunks and offline listeners, and always reports online mode.
 * Recording in online or offline-first mode goes straight to the SDK's audio recorder and voice
 * input, so offline-first degrades to online, while pure offline is refused. Events from the SDK's
 * voice input module are relayed to the single listener set by registAsrVoiceInputListener; DcsSDK
 * must already provide that module when the constructor runs.
 */
package com.baidu.duer.sdk.asr;

import android.content.Context;

import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.sdk.DcsSDK;

public class NullAsrImpl implements AsrInterface {
    final static String TAG = "NullAsrImpl";
    /**
     * Only one listener is kept; a new registration replaces the old one, and events arriving
     * before any registration are dropped.
     */
    private IAsrVoiceInputListener asrVoiceInputListener;

    public NullAsrImpl(Context context) {
        LogUtil.i(TAG, "NullAsrImpl - NullAsrImpl");
        setAsrLisener();
    }

    private void setAsrLisener() {
        // Subscribing in the constructor means events flow from creation on, so each callback
        // checks for a listener that may not be registered yet.
        DcsSDK.getInstance().getVoiceInputDeviceModule().addVoiceInputListener(new VoiceInputDeviceModule.IVoiceInputListener() {
            @Override
            public void onStartRecord() {
                if (asrVoiceInputListener != null) {
                    asrVoiceInputListener.onStartRecord();
                }
            }

            @Override
            public void onFinishRecord() {
                if (asrVoiceInputListener != null) {
                    asrVoiceInputListener.onFinishRecord();
                }
            }

            @Override
            public void onSucceed(int statusCode) {

                if (asrVoiceInputListener != null) {
                    asrVoiceInputListener.onSucceed(statusCode);
                }
            }

            @Override
            public void onFailed(String error) {

                if (asrVoiceInputListener != null) {
                    asrVoiceInputListener.onFailed(error);
                }
            }
        });
    }


    @Override
    public void destory() {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isSupportOfflineAsr() {
        return false;
    }

    @Override
    public boolean writeAudioByte(byte[] audioDate, int length, int sentence_id) {
        return false;
    }

    @Override
    public AsrMode getCurrentAsrMode() {
        return AsrMode.ASR_MODE_ONLINE;
    }

    @Override
    public boolean registOfflineListener(IOfflineAsrListener asrStatusCallback) {
        return false;
    }

    @Override
    public boolean registAsrVoiceInputListener(IAsrVoiceInputListener asrStatusCallback) {
        // A null callback is refused and leaves any earlier listener in place.
        if (asrStatusCallback == null) {
            return false;
        }
        this.asrVoiceInputListener = asrStatusCallback;
        return true;
    }

    @Override
    public boolean startRecord(AsrParam asrParam) {
        // asrParam is dereferenced here, so a null argument throws.
        LogUtil.i(TAG, "startRecord \uff1a" + asrParam.asrMode);
        // With no offline engine, ASR_MODE_OFFLINE_PRIORITY records exactly like online;
        // ASR_MODE_OFFLINE returns false without touching the recorder.
        if (asrParam.asrMode == AsrMode.ASR_MODE_ONLINE || asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
            //在线模式可以直接进行录音工作
            DcsSDK.getInstance().getAudioRecord().startRecord();
            DcsSDK.getInstance().getVoiceInput().startRecord();
            return true;
        } else {
            LogUtil.i(TAG, "current sdk can't support offline");
            return false;
        }
    }

    @Override
    public boolean stopRecord() {

        // Stops in the reverse of startRecord's order: voice input first, then the recorder; it
        // returns true whatever state recording was in.
        DcsSDK.getInstance().getVoiceInput().stopRecord();
        DcsSDK.getInstance().getAudioRecord().stopRecord();
        return true;
    }

    @Override
    public boolean cancelRecord() {

        // Differs from stopRecord only in cancelling voice input instead of stopping it; the
        // recorder is stopped either way.
        DcsSDK.getInstance().getVoiceInput().cancelRecord();
        DcsSDK.getInstance().getAudioRecord().stopRecord();
        return true;
    }
}
