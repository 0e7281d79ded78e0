/*
 * Runs speech recognition over two engines: the online voice input reached through DcsSDK, and an
 * offline BdSpeechImpl recognizer that is fed raw audio bytes. startRecord resets a per-utterance
 * AsrOneRecSession, stores the chosen AsrMode and starts the engines that mode needs. Both engines
 * then report start, finish, success and failure into four dispatch methods. Those methods check
 * the session's mode and work status, so the registered IAsrVoiceInputListener receives events
 * only from the engine the mode accepts, and in offline-priority mode start, finish and success
 * are each forwarded once. Offline partial JSON is gathered into the session buffer and delivered
 * to an IOfflineAsrListener. AsrRequestHandle is told when offline work begins and ends.
 */
package com.baidu.duer.sdk.asr;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.dcs.util.NetWorkUtil;
import com.baidu.duer.sdk.DcsSDK;
import com.baidu.duer.sdk.asr.voice.BdSpeechAudioManager;
import com.baidu.duer.sdk.asr.voice.BdSpeechImpl;
import com.baidu.duer.sdk.asr.voice.BdSpeechInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrImpl implements AsrInterface {
    final static String TAG = "AsrImpl";
    /**
     * Used for the network check in startRecord and passed to every BdSpeechImpl call.
     */
    Context mContext = null;
    // 百度识别是否开启了
    boolean isBdAsrStart = false;
    /**
     * Receives the offline READY, FINISH, ERROR and EXIT events with JSON payloads; while null,
     * those events are skipped.
     */
    IOfflineAsrListener offlineAsrListener;
    BdSpeechImpl voiceImpl = null;

    /**
     * Only one listener is kept, and each successful registration replaces the previous one.
     */
    private IAsrVoiceInputListener asrVoiceInputListener;

    /**
     * A single session reused across utterances; startRecord resets it each time.
     */
    private final AsrOneRecSession asrOneRecSession = new AsrOneRecSession();

    /**
     * Registers the online listener immediately, so DcsSDK's voice-input module must exist when
     * this is constructed; each new instance adds one more listener.
     */
    public AsrImpl(Context context) {
        mContext = context;
        voiceImpl = new BdSpeechImpl(context);
        setAsrLisener();
    }

    /**
     * Forwards a start event only if the mode accepts its source. For example, in OFFLINE mode a
     * start from the online engine is dropped. Returns early before the first startRecord, because
     * currentAsrParam is still null then.
     */
    private void onStartRecord(boolean isOnline) {
        LogUtil.i(TAG, "onStartRecord-isOnline=" + isOnline);
        if (null != asrVoiceInputListener) {
            if (asrOneRecSession.currentAsrParam == null) {
                return;
            }

            // 正在识别中状态下
            if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZEING) {

                if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_ONLINE) {
                    if (isOnline) {
                        // online 只接受 online 的 start
                        asrVoiceInputListener.onStartRecord();
                    }
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE) {
                    if (!isOnline) {
                        // offline 只接受 offine 的 start
                        asrVoiceInputListener.onStartRecord();
                    }
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
                    // 只接受第一次 offinline 的 start
                    if (!asrOneRecSession.isPriorOfflineStart) {
                        asrVoiceInputListener.onStartRecord();
                        // The flag stays set until the next startRecord resets the session, so a
                        // start from the second engine in the same utterance is dropped.
                        asrOneRecSession.setPriorOfflineStart(true);
                    }
                }
            } else if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED) {
                // Once a result has been delivered the status is RECOGNIZED, and from then on
                // starts pass through whatever their source or mode.
                asrVoiceInputListener.onStartRecord();
            }
        }
    }

    /**
     * Unlike the start case, ONLINE mode forwards a finish from either source. In offline-priority
     * mode only the first finish counts.
     */
    public void onFinishRecord(boolean isOnline) {
        LogUtil.i(TAG, "onFinishRecord-isOnline=" + isOnline);
        if (null != asrVoiceInputListener) {
            if (asrOneRecSession.currentAsrParam == null) {
                return;
            }

            // 正在识别中状态下
            if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZEING) {
                if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_ONLINE) {
                    asrVoiceInputListener.onFinishRecord();
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE) {
                    if (!isOnline) {
                        // offline 只接受 offine 的 finish
                        asrVoiceInputListener.onFinishRecord();
                    }
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
                    // 只接受第一次 offinline 的 finish
                    if (!asrOneRecSession.isPriorOfflineFinish) {
                        asrVoiceInputListener.onFinishRecord();
                        // In offline-priority mode without network, REC_END and FINISH both call
                        // here; this flag blocks the second call.
                        asrOneRecSession.setPriorOfflineFinish(true);
                    }
                }
            } else if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED) {
                asrVoiceInputListener.onFinishRecord();
            }

        }
    }

    /**
     * Success moves the status to RECOGNIZED, which changes how later events are gated. In
     * offline-priority mode, the offline FINISH calls this with 200 and false: it is forwarded,
     * the priority flag is set and the status becomes RECOGNIZED. A later online success then
     * falls to the last branch and is dropped because the flag is set.
     */
    public void onSucceed(int statusCode, boolean isOnline) {
        LogUtil.i(TAG, "onFinishRecord-onSucceed=" + isOnline + " statusCode=" + statusCode);
        if (null != asrVoiceInputListener) {
            if (asrOneRecSession.currentAsrParam == null) {
                return;
            }
            // 正在识别中状态下
            if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZEING) {
                if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_ONLINE) {
                    asrVoiceInputListener.onSucceed(statusCode);
                    asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE) {
                    if (!isOnline) {
                        // offline 只接受 offine 的 succeed
                        asrVoiceInputListener.onSucceed(statusCode);
                        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                    }
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
                    // 只接受第一次 offinline 的 succeed
                    if (!asrOneRecSession.isPriorOfflineSucess) {
                        asrVoiceInputListener.onSucceed(statusCode);
                        asrOneRecSession.setPriorOfflineSucess(true);
                        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                    }
                }
            } else if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED
                    && !asrOneRecSession.isPriorOfflineSucess) {
                asrVoiceInputListener.onSucceed(statusCode);
                asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
            }
        }
    }

    /**
     * In offline-priority mode a failure is forwarded only from the engine matching whether online
     * recognition was started. With no network at start, only offline failures reach the listener,
     * and online ones are merely logged.
     */
    private void onFailed(String errorMessage, boolean isOnline) {
        LogUtil.i(TAG, "onFinishRecord-onFailed=" + isOnline + " statusCode=" + errorMessage);
        if (null != asrVoiceInputListener) {
            if (asrOneRecSession.currentAsrParam == null) {
                return;
            }

            // 正在识别中状态下
            if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZEING) {
                if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_ONLINE) {
                    asrVoiceInputListener.onFailed(errorMessage);
                    asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE) {
                    // offline 只接受 offline 的 fialed
                    if (!isOnline) {
                        asrVoiceInputListener.onFailed(errorMessage);
                        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                    }
                } else if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {// 混合模式下
                    if (asrOneRecSession.isStartOnline() && isOnline) {
                        // online 只接受 online 的 fialed
                        asrVoiceInputListener.onFailed(errorMessage);
                        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                    } else if (!asrOneRecSession.isStartOnline() && !isOnline) {
                        //只接受offline
                        asrVoiceInputListener.onFailed(errorMessage);
                        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED);
                    } else {
                        LogUtil.i(TAG,"onFinishRecord-onFailed");
                    }
                }
            } else if (asrOneRecSession.getWorkStatus() == AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZED) {
                // Failures after a result are forwarded without changing the status.
                asrVoiceInputListener.onFailed(errorMessage);
            }

        }
    }

    // online 的监听
    private void setAsrLisener() {
        // Adapts the online module's callbacks to the shared dispatchers, always tagging them as
        // online.
        DcsSDK.getInstance().getVoiceInputDeviceModule().addVoiceInputListener(new VoiceInputDeviceModule.IVoiceInputListener() {

            @Override
            public void onStartRecord() {
                LogUtil.i(TAG, "online start record");
                AsrImpl.this.onStartRecord(true);
            }

            @Override
            public void onFinishRecord() {
                LogUtil.i(TAG, "online finish record");
                AsrImpl.this.onFinishRecord(true);
            }

            @Override
            public void onSucceed(int statusCode) {
                LogUtil.i(TAG, "online succeed");
                AsrImpl.this.onSucceed(statusCode, true);
            }

            @Override
            public void onFailed(String errorMessage) {
                LogUtil.i(TAG, "online failed");
                AsrImpl.this.onFailed(errorMessage, true);
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isSupportOfflineAsr() {
        return true;
    }

    /**
     * Pushes audio to the offline recognizer through the BdSpeechAudioManager singleton. Any
     * exception is printed and reported as false.
     */
    @Override
    public boolean writeAudioByte(byte[] data, int length, int sampleRate) {
        boolean writeResult = false;
        try {
            writeResult = BdSpeechAudioManager.getInstance().writeBytes(data, length, sampleRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writeResult;
    }

    @Override
    public AsrMode getCurrentAsrMode() {
        // Precondition: startRecord must have run once, or currentAsrParam is null and this
        // throws.
        return asrOneRecSession.currentAsrParam.asrMode;
    }

    @Override
    public boolean registOfflineListener(IOfflineAsrListener listener) {
        // A null listener is rejected with false, and the previously registered listener is kept.
        if (null == listener) {
            return false;
        } else {
            offlineAsrListener = listener;
        }
        return true;
    }

    @Override
    public boolean registAsrVoiceInputListener(IAsrVoiceInputListener listener) {
        if (null == listener) {
            return false;
        } else {
            asrVoiceInputListener = listener;
        }
        return true;
    }

    /**
     * Starts engines according to the mode. OFFLINE_PRIORITY with network marks offline work,
     * starts recording, starts online input, sets startOnline, then starts the offline recognizer.
     * Without network the online step is skipped. ONLINE mode with no network still returns true
     * although no recognition starts. Only a null parameter yields false.
     */
    @Override
    public boolean startRecord(AsrParam asrParam) {

        if (asrParam == null) {
            LogUtil.i(TAG, "startRecord ：asrparm error");
            return false;
        }

        // 开始录音时，清理一下录音状态,作为一次新的识别开始
        asrOneRecSession.resetSesseion();
        asrOneRecSession.setWorkStatus(AsrOneRecSession.WorkStatus.WORK_STATUS_RECOGNIZEING);
        asrOneRecSession.currentAsrParam = asrParam;
        LogUtil.i(TAG, "startRecord ：" + asrParam.asrMode);

        if (asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE_PRIORITY || asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE) {
            AsrRequestHandle.getInstance().setOffWorking(true);
        }

        if (asrParam.asrMode == AsrMode.ASR_MODE_ONLINE || asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
            DcsSDK.getInstance().getAudioRecord().startRecord();
            if (NetWorkUtil.isNetworkConnected(mContext)) {//只有联网状态才启动在线识别
                DcsSDK.getInstance().getVoiceInput().startRecord();
                // This flag decides later whether REC_END stops recording and which failures
                // onFailed accepts in mixed mode.
                asrOneRecSession.setStartOnline(true);
            }
        }

        if (asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE_PRIORITY || asrParam.asrMode == AsrMode.ASR_MODE_OFFLINE) {
            // The offline recognizer is configured for automatic recognition, voice-only results,
            // offline network mode and byte-stream audio input.
            BdSpeechInterface.VoiceParam voiceParam = new BdSpeechInterface.VoiceParam();
            voiceParam.setVoiceMode(BdSpeechInterface.VOICEMODE.AUTO_REC);
            voiceParam.setVoiceResultMode(BdSpeechInterface.VOICERESULTMODE.VOICE_ONLY);
            voiceParam.setNetworkMode(BdSpeechInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
            voiceParam.setAudioInputMode(BdSpeechInterface.AUDIOINPUTMODE.INPUTBYTESTREAM);
            if (asrParam.getOfflineAsrSlots() != null) {
                Intent intent = new Intent();
                // The slots are passed as their string form under the "slot-data" extra.
                intent.putExtra("slot-data", asrParam.getOfflineAsrSlots().toString());
                voiceParam.setOfflineIntent(intent);
            }

            voiceImpl.startRecognition(mContext, voiceParam, voiceEventListener);
            isBdAsrStart = true;
        }

        if (asrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE) {
            // In OFFLINE mode recording starts only after the offline recognizer has been started;
            // the other modes started it earlier.
            DcsSDK.getInstance().getAudioRecord().startRecord();
        }
        return true;
    }

    /**
     * Translates the offline recognizer's statuses into listener events and session updates.
     */
    BdSpeechInterface.IVoiceEventListener voiceEventListener = new BdSpeechInterface.IVoiceEventListener() {
        @Override
        public void onVoiceEvent(BdSpeechInterface.VoiceResult voiceResult) {

            if (null != voiceResult) {
                LogUtil.i(TAG, "sn:" + voiceResult.getSpeechId() + " status:" + voiceResult.getStatus() + " speak:"
                        + voiceResult.getSpeakText() + " time:" + System.currentTimeMillis());
                switch (voiceResult.getStatus()) {
                    case READY:
                        LogUtil.i(TAG, "offline start record");
                        if (null != offlineAsrListener) {
                            offlineAsrListener.onEvent(OfflineEvent.READY, new JSONObject());
                        }
                        // Clears partial JSON left from a previous utterance before new partials
                        // are appended.
                        asrOneRecSession.asrStrBuffer.delete(0, asrOneRecSession.asrStrBuffer.length());
                        if (null != asrVoiceInputListener) {
                            onStartRecord(false);
                        }
                        break;
                    case PARTIAL:
                        if (!TextUtils.isEmpty(voiceResult.getSpeechRawJson())) {
                            asrOneRecSession.asrStrBuffer.append(voiceResult.getSpeechRawJson());
                        }
                        break;
                    case REC_END:
                        LogUtil.i(TAG, "offline finish record");
                        isBdAsrStart = false;
                        // Recording is shared with the online engine, so it is stopped here only
                        // when no online recognition is running.
                        if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE
                                || !asrOneRecSession.isStartOnline()) {
                            DcsSDK.getInstance().getAudioRecord().stopRecord();
                            if (null != asrVoiceInputListener) {
                                onFinishRecord(false);
                            }
                        }
                        break;
                    case FINISH:
                        LogUtil.i(TAG, "offline finish");
                        if (null != offlineAsrListener) {
                            JSONObject finishJson = new JSONObject();
                            try {
                                // The whole buffer is parsed as one JSON object. If parsing fails,
                                // the listener receives an empty object; otherwise it receives the
                                // results_nlu content without its parser key.
                                JSONObject voiceJson = new JSONObject(asrOneRecSession.asrStrBuffer.toString());
                                String resultNlu = voiceJson.optString("results_nlu");
                                finishJson = new JSONObject(resultNlu);
                                finishJson.remove("parser");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            offlineAsrListener.onEvent(OfflineEvent.FINISH, finishJson);
                        }

                        if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
                            DcsSDK.getInstance().getAudioRecord().stopRecord();
                            if (null != asrVoiceInputListener) {
                                onFinishRecord(false);
                            }
                        }
                        if (null != asrVoiceInputListener) {
                            // Offline success is always reported with the fixed status 200.
                            onSucceed(200, false);
                        }

                        if (asrOneRecSession.currentAsrParam.getAsrMode() == AsrMode.ASR_MODE_OFFLINE_PRIORITY) {
                            // In offline-priority mode this reports success for the current dialog
                            // request id.
                            AsrRequestHandle.getInstance().offlineAsrResult(AsrRequestHandle.getInstance().getCurrentDialogRequestId(), true);
                        }
                        AsrRequestHandle.getInstance().setOffWorking(false);
                        break;
                    case ERROR:
                        LogUtil.i(TAG, "offline error");
                        // Stays empty when no offline listener is registered. In that case the
                        // voice-input listener gets an empty message, and AsrRequestHandle is not
                        // updated here.
                        String errorMsg = "";
                        if (null != offlineAsrListener) {
                            JSONObject errorJson = new JSONObject();
                            try {
                                errorJson.put("errorcode", voiceResult.getErrorCode());
                                errorJson.put("suberrorcode", voiceResult.getSubErrorCode());
                                errorJson.put("errordesc", voiceResult.getErrorDesc());
                                errorMsg = voiceResult.getErrorDesc();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            offlineAsrListener.onEvent(OfflineEvent.ERROR, errorJson);
                            AsrRequestHandle.getInstance().offlineAsrResult(AsrRequestHandle.getInstance().getCurrentDialogRequestId(), false);
                            AsrRequestHandle.getInstance().setOffWorking(false);
                        }
                        if (null != asrVoiceInputListener) {
                            onFailed(errorMsg, false);
                        }
                        break;
                    case EXIT:
                        try {
                            if (null != offlineAsrListener) {
                                offlineAsrListener.onEvent(OfflineEvent.EXIT, new JSONObject());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Offline work is marked finished even if the listener threw.
                        AsrRequestHandle.getInstance().setOffWorking(false);
                        break;
                }
            }
        }
    };

    @Override
    public boolean stopRecord() {
        DcsSDK.getInstance().getVoiceInput().stopRecord();
        DcsSDK.getInstance().getAudioRecord().stopRecord();
        voiceImpl.stopRecognition(mContext);
        return true;
    }

    @Override
    public boolean cancelRecord() {
        DcsSDK.getInstance().getVoiceInput().cancelRecord();
        DcsSDK.getInstance().getAudioRecord().stopRecord();
        voiceImpl.cancelRecognition(mContext);
        return true;
    }

    @Override
    public void destory() {
    }

}
