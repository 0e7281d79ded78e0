/*
 * Runs one voice request through an online recognizer fed by the audio input, an offline
 * recognition engine, or both, depending on the ASR mode (1 online, 2 offline, 3 both).
 * beginVoiceRequest checks preconditions, takes recorder focus and starts the engines for the
 * mode. While focus is held, recorder data is routed by mode to those engines. Callbacks from the
 * voice input module and from the offline listener proxies update shared flags (isVoiceInputStart,
 * isFailed, isOnLineAsrEnd, isOffLineAsrEnd) and post LISTENING, THINKING and IDLE dialog states
 * to listeners on the main thread. End and cancel release focus and stop the engines, and
 * release() undoes what the constructor registered.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.dcs.acl.AsrEventStatus;
import com.baidu.dcs.acl.IAclVoiceRequestListener;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IDialogStateListener.DialogState;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.common.util.LogUtil;
import com.baidu.duer.dcs.devicemodule.voiceinput.ApiConstants;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.message.Directive;
import com.baidu.duer.dcs.framework.message.Header;
import com.baidu.duer.dcs.framework.message.OffLineAsrDirective;
import com.baidu.duer.dcs.http.HttpConfig;
import com.baidu.duer.dcs.offline.asr.ASROfflineManager;
import com.baidu.duer.dcs.offline.asr.AsrRequestHandler;
import com.baidu.duer.dcs.offline.asr.bean.ASROffLineConfig;
import com.baidu.duer.dcs.statistics.DCSStatistics;
import com.baidu.duer.dcs.systeminterface.BaseAudioRecorder;
import com.baidu.duer.dcs.systeminterface.IAudioInput;
import com.baidu.duer.dcs.util.NetWorkUtil;
import com.baidu.duer.dcs.util.SystemServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音请求控制类
 */
public class VoiceRequest implements IVoiceRequest {
    public static final String TAG = "VoiceRequest";

    private DcsFramework dcsFramework;
    /**
     * Online path: recorder bytes are written here in modes 1 and 3, and stopping it is what ends
     * the online upload.
     */
    private IAudioInput audioInput;
    /**
     * Recorder focus decides when recordListener is attached to the recorder, so audio only flows
     * while focus is held.
     */
    private IRecorderFocus recorderFocus;
    // 1: 在线识别, 2: 离线识别, 3: 在线与离线同时识别
    private int asrMode;

    private Context context = SystemServiceManager.getAppContext();
    public VoiceInputDeviceModule voiceInputDeviceModule;
    private VoiceOutputDeviceModule voiceOutputDeviceModule;

    /**
     * Both handlers post to the main looper. handlerMain carries end and cancel callbacks;
     * mainHandler carries dialog state posts and the delayed deactivation. release() clears
     * pending callbacks only from mainHandler.
     */
    private Handler handlerMain = new Handler(Looper.getMainLooper());
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isASROfflineSucceed;

    /**
     * 语音请求过程监听器
     */
    public interface VoiceRequestListener {
        void onBegin();

        void onEnd();

        void onError(IErrorListener.ErrorCode errorCode);
    }

    private VoiceRequestListener voiceRequestListener;
    private IDirectiveReceivedListener directiveReceivedListener;

    private List<IDialogStateListener> dialogStateListeners;

    /**
     * True from online onStart until finish, cancel, failure or an ASR event. The Listen directive
     * handler checks it so it does not start a second request on top of a running one.
     */
    private boolean isVoiceInputStart;

    private ASROfflineManager asrOfflineManager;
    private ASROffLineConfig asrOffLineConfig;

    private String from;
    private String clientId;

    /**
     * ASR离线引擎返回识别结果回调监听
     */
    private final ASROfflineManager.ASRDataListener asrDataListener = new ASROfflineManager.ASRDataListener() {
        @Override
        public void onData(int type, String data) {
            // Each offline result and its type code is wrapped as a directive under the offline
            // namespace and handed to the framework, so offline results go through directive
            // handling rather than straight to callers.
            OffLineAsrDirective offLineAsrDirective = new OffLineAsrDirective();
            offLineAsrDirective.type = type;
            offLineAsrDirective.offLineData = data;
            offLineAsrDirective.header = new Header("ai.dueros.device_interface.offline",
                    "OffLineAsrRecognitionResult");
            dcsFramework.handleDirectiveCore(offLineAsrDirective);
        }
    };

    /**
     * Requires the framework to already hold the voice_input and voice_output device modules. The
     * voice_input module is cast and used at once, so without it construction throws a
     * NullPointerException.
     */
    public VoiceRequest(DcsFramework dcsFramework, IAudioInput audioInput, IRecorderFocus recorderFocus,
                        int asrMode, ASROffLineConfig offLineConfig, String from, String clientId) {
        this.dcsFramework = dcsFramework;
        this.recorderFocus = recorderFocus;
        this.audioInput = audioInput;

        this.asrMode = asrMode;
        this.asrOffLineConfig = offLineConfig;
        this.from = from;
        this.clientId = clientId;
        // Copy-on-write list, so fireDialogState can iterate while listeners are added or removed
        // from other threads without a ConcurrentModificationException.
        dialogStateListeners = new CopyOnWriteArrayList<>();

        asrOfflineManager = new ASROfflineManager(recorderFocus);
        // The AsrRequestHandler singleton gets the framework here. Its dispatchDirectives calls
        // from the offline callbacks rely on this.
        AsrRequestHandler.getInstance().setDcsFramework(dcsFramework);
        voiceInputDeviceModule = (VoiceInputDeviceModule) dcsFramework
                .getDeviceModule("ai.dueros.device_interface.voice_input");
        voiceOutputDeviceModule = (VoiceOutputDeviceModule) dcsFramework
                .getDeviceModule("ai.dueros.device_interface.voice_output");

        // Online recognizer lifecycle. Each callback keeps the shared flags and dialog state in
        // step with the offline proxies.
        voiceInputDeviceModule.addVoiceInputListener(new VoiceInputDeviceModule.IVoiceInputListener() {
            @Override
            public void onStart() {
                LogUtil.ecf(TAG, "ASR online onStart");
                if (voiceOutputDeviceModule != null) {
                    //点击按键开始录音，停止播放tts或取消播放（唤醒）
                    voiceOutputDeviceModule.stopSpeaker();
                }

                // Flags are reset per request, so a failure or exit from the previous request does
                // not affect this one.
                isOnLineAsrEnd = false;
                isFailed = false;
                isVoiceInputStart = true;
                fireDialogState(DialogState.LISTENING);
                // In mode 3 onBegin is not raised here, because the offline engine's onAsrReady
                // raises it.
                if (VoiceRequest.this.asrMode != 3) {
                    fireOnBegin();
                }
            }

            @Override
            public void onFinish() {
                LogUtil.ecf(TAG, "ASR online onFinish-isFailed：" + isFailed);
                // After a cancel or failure, finish only reports IDLE and skips THINKING and end
                // handling, because those paths have already run handleOnEnd.
                if (isFailed) {
                    fireDialogState(DialogState.IDLE);
                    return;
                }

                isVoiceInputStart = false;

                // 说话结束
                fireDialogState(DialogState.THINKING);

                if (VoiceRequest.this.asrMode != 3) {
                    handleOnEnd();
                }

                // If the EXIT event arrived before finish, the dialog returns to IDLE now.
                // Otherwise the EXIT handler does it later.
                if (isOnLineAsrEnd) {
                    fireDialogState(DialogState.IDLE);
                }
            }

            @Override
            public void onCancel() {
                isVoiceInputStart = false;
                isFailed = true;
                LogUtil.ecf(TAG, "ASR online onCancel");
                fireDialogState(DialogState.IDLE);

                if (VoiceRequest.this.asrMode != 3) {
                    handleOnEnd();
                }
                // Deactivates voice output after a user cancel, matching the failure path.
                voiceOutputDeviceModule.setActive(false);
            }

            @Override
            public void onSucceed(int status) {
                LogUtil.ecf(TAG, "ASROffline-online onSucceed Speak status:" + status);
                // Only status 204 triggers a voice output deactivation, one second later on
                // mainHandler. Other statuses leave the output unchanged.
                if (status == 204) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            voiceOutputDeviceModule.setActive(false);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailed(String error) {
                LogUtil.ecf(TAG, "ASROffline-online onFailed:" + error);

                try {
                    // The error text is parsed as JSON. For example {"errorCode":-3005} returns
                    // early with isFailed cleared, so a later onFinish runs normally.
                    // {"errorCode":1}, a missing code (read as -1) or non-JSON text, whose
                    // exception is only printed, all fall through to VOICE_REQUEST_FAILED.
                    JSONObject json = new JSONObject(error);
                    int errorCode = json.optInt("errorCode", -1);
                    if (errorCode == -3005) {
                        LogUtil.ecf(TAG, "ASROffline-online onFailed ignore code, " + json.toString());
                        isFailed = false;
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                fireOnError(IErrorListener.ErrorCode.VOICE_REQUEST_FAILED);

                isFailed = true;
                isVoiceInputStart = false;
                fireDialogState(DialogState.IDLE);
                if (VoiceRequest.this.asrMode != 3) {
                    handleOnEnd();
                }
                voiceOutputDeviceModule.setActive(false);
            }

            @Override
            public void onAsrEventStatus(AsrEventStatus asrEventStatus) {
                Log.e(TAG, "ASROffline-online onAsrEventStatus:" + asrEventStatus);
                isVoiceInputStart = false;
                // Only EXIT ends the online session: it marks the online side done, stops a
                // still-running recorder and runs end handling. End handling runs when the offline
                // side has already ended or when the mode is not 3, and both conditions can hold
                // at once.
                if (asrEventStatus == AsrEventStatus.EXIT) {
                    isOnLineAsrEnd = true;
                    if (audioInput.isInputting()) {
                        //释放录音资源
                        audioInput.stop(null);
                    }
                    // IDLE is not posted while SPEAKING, so an exit during speech playback does
                    // not overwrite the speaking state.
                    if (dialogState != DialogState.SPEAKING) {
                        fireDialogState(DialogState.IDLE);
                    }
                    if (isOffLineAsrEnd) {
                        //释放录音资源
                        handleOnEnd();
                    }
                    if (VoiceRequest.this.asrMode != 3) {
                        handleOnEnd();
                    }

                }

            }
        });

        // A voice_input Listen directive starts a new VAD request, unless online input is already
        // active according to isVoiceInputStart.
        directiveReceivedListener = new IDirectiveReceivedListener() {
            @Override
            public void onDirective(Directive directive) {
                String namespace = directive.header.getNamespace();
                String name = directive.getName();
                if (namespace.equals("ai.dueros.device_interface.voice_input")
                        && name.equals(ApiConstants.Directives.Listen.NAME)) {
                    if (!isVoiceInputStart) {
                        beginVoiceRequest(true);
                    }
                }
            }
        };
        dcsFramework.addDirectiveReceivedListener(directiveReceivedListener);

        // 统计
        initStatistics(1);
        // Statistics are first set up here with ASR type 1. Each beginVoiceRequest sets them up
        // again with its own type.
        DCSStatistics.getInstance().reportInstall();
    }


    /**
     * Read when the offline engine starts and on every recorder buffer (sampleRate), so in modes 2
     * and 3 it must not be null.
     */
    public void setAsrOffLineConfig(ASROffLineConfig asrOffLineConfig) {
        this.asrOffLineConfig = asrOffLineConfig;
    }

    /**
     * asrMode is read when callbacks run, not captured per request. Changing it mid-request
     * changes data routing and which end and focus steps run.
     */
    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }

    /**
     * With no location handler, statistics get an empty city, empty coordinate system and
     * coordinates 0, 0.
     */
    private void initStatistics(int asrType) {
        String city = "";
        double longitude = 0;
        double latitude = 0;
        String geo_coordinate_system = "";
        Location.LocationHandler locationHandler = dcsFramework.getLocation().getLocationHandler();
        if (locationHandler != null) {
            city = locationHandler.getCity();
            longitude = locationHandler.getLongitude();
            latitude = locationHandler.getLatitude();
            geo_coordinate_system = locationHandler.getGeoCoordinateSystem().toString();
        }
        DCSStatistics.getInstance().init(from, clientId);
        DCSStatistics.getInstance().initLocation(geo_coordinate_system, longitude, latitude, city);
        DCSStatistics.getInstance().initAsrType(asrType);
    }

    /**
     * 设置语音请求过程监听器
     *
     * @param voiceRequestListener 监听器
     */
    public void setVoiceRequestListener(VoiceRequestListener voiceRequestListener) {
        this.voiceRequestListener = voiceRequestListener;
    }

    private void fireOnBegin() {
        if (voiceRequestListener != null) {
            voiceRequestListener.onBegin();
        }
    }

    private void fireOnEnd() {
        if (voiceRequestListener != null) {
            voiceRequestListener.onEnd();
        }
    }

    /**
     * Shared end path for online callbacks, offline callbacks and a failed precheck. It can run
     * more than once in one request, for example from onFinish and then the EXIT event in mode 1.
     */
    private void handleOnEnd() {
        recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
        fireOnEnd();
    }

    private void fireOnError(IErrorListener.ErrorCode errorCode) {
        if (voiceRequestListener != null) {
            voiceRequestListener.onError(errorCode);
        }
    }

    /**
     * 开始语音请求(已点击开始说话按钮)
     *
     * @param enableVad 是否开启VAD
     */
    @Override
    public void beginVoiceRequest(boolean enableVad) {
        // A failed precheck still fires onBegin followed by the end handling, so callers see a
        // matching begin/end pair. The precheck itself has already reported the error and IDLE.
        if (!preBeginVoiceRequest()) {
            // 预检查失败，返回
            fireOnBegin();
            handleOnEnd();
            voiceOutputDeviceModule.setActive(false);
            return;
        }

        Log.d(TAG, "startVoiceRequest,enableVad:" + enableVad);

        // VAD maps to type 1 and manual end to type 2. The same value goes to statistics and to
        // every engine started below.
        int asrType = enableVad ? 1 : 2;
        initStatistics(asrType);
        // Offline priority is enabled only when both engines run (mode 3).
        AsrRequestHandler.getInstance().setOffLinePriority(asrMode == 3);
        switch (asrMode) {
            case 1:
                // Focus is requested before the engine starts, so recordListener is attached
                // through onFocusGain before audio is expected.
                recorderFocus.requestRecorderFocus(recordFocusChangeListener);
                audioInput.start(asrType);
                break;
            case 2:
                ASROffLineListenerWithWakeUpProxy listener = new ASROffLineListenerNoWakeUpProxy();
                recorderFocus.requestRecorderFocus(recordFocusChangeListener);
                asrOfflineManager.start(asrType, asrOffLineConfig, listener, asrDataListener);
                break;
            case 3:
                recorderFocus.requestRecorderFocus(recordFocusChangeListener);
                isASROfflineSucceed = false;
                ASROffLineListenerWithWakeUpProxy listenerWithWakeUp = new ASROffLineListenerNoWakeUpProxy();
                asrOfflineManager.start(asrType, asrOffLineConfig, listenerWithWakeUp, asrDataListener);
                audioInput.start(asrType);
                break;
            // Any other mode value starts nothing and raises no callbacks.
            default:
                break;
        }
    }


    /**
     * Offline-only mode skips every check. Otherwise the checks run in order: network, access
     * token, client connection. The first one that fails reports its error and IDLE and returns
     * false.
     */
    private boolean preBeginVoiceRequest() {
        if (asrMode == 2) {
            return true;
        }
        if (!NetWorkUtil.isNetworkConnected(context)) {
            fireOnError(IErrorListener.ErrorCode.NETWORK_UNAVIABLE);
            fireDialogState(DialogState.IDLE);
            return false;

        } else if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            fireOnError(IErrorListener.ErrorCode.VOICE_REQUEST_EMPTY_TOKEN);
            fireDialogState(DialogState.IDLE);
            return false;
        } else if (!dcsFramework.getDcsClient().isConnected()) {
            // A disconnected client starts reconnecting, but this request is still rejected with
            // DIRECTIVE_PENDING, so the caller must begin again.
            dcsFramework.getDcsClient().startConnect();

            fireOnError(IErrorListener.ErrorCode.DIRECTIVE_PENDING);
            fireDialogState(DialogState.IDLE);
            return false;
        }

        return true;
    }

    /**
     * One shared instance, so every abandonRecorderFocus call matches the listener passed to
     * requestRecorderFocus.
     */
    private RecorderFocusChangeListener recordFocusChangeListener = new RecorderFocusChangeListener();

    /**
     * Gaining focus attaches recordListener to the granted recorder and losing it detaches the
     * listener, which limits data delivery to the focus period.
     */
    private class RecorderFocusChangeListener implements IRecorderFocus.IRecorderFocusChangeListener {
        @Override
        public void onFocusGain(BaseAudioRecorder audioRecorder) {
            LogUtil.dcf(TAG, "voice request on focus gain");
            audioRecorder.addRecorderListener(recordListener);
        }

        @Override
        public void onFocusLoss(BaseAudioRecorder audioRecorder) {
            LogUtil.dcf(TAG, "voice request on focus loss");
            audioRecorder.removeRecorderListener(recordListener);
        }
    }

    private BaseAudioRecorder.IRecorderListener recordListener = new BaseAudioRecorder.SimpleRecorderListener() {
        @Override
        public void onData(byte[] data) {
            // Routes by the current asrMode. Mode 3 sends the same buffer to the offline engine
            // first and then to the online input.
            switch (asrMode) {
                case 1:
                    // 送数给DCS SDK进行语音识别
                    if (audioInput != null) {
                        audioInput.write(data);
                    }
                    break;
                case 2:
                    // 语音离线识别引擎
                    if (asrOfflineManager != null) {
                        asrOfflineManager.writeAudioByte(data, data.length, asrOffLineConfig.sampleRate);
                    }
                    break;
                case 3:
                    if (asrOfflineManager != null) {
                        asrOfflineManager.writeAudioByte(data, data.length, asrOffLineConfig.sampleRate);
                    }
                    if (audioInput != null) {
                        audioInput.write(data);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 结束语音请求(结束语音识别输入阶段)
     *
     * @param listener 监听器
     */
    @Override
    public void endVoiceRequest(final IVoiceRequestListener listener) {
        Log.d(TAG, "endVoiceRequest");
        // Modes 1 and 3 call the listener only after the online side confirms the end. In mode 2
        // the listener is never called.
        switch (asrMode) {
            case 1:
                // Focus is dropped before the stop in mode 1, so no new buffers arrive while the
                // buffered data is flushed.
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
                stopAudioInput(listener);
                break;
            case 2:
                asrOfflineManager.stop();
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
                break;
            case 3:
                asrOfflineManager.stop();
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
                stopAudioInput(listener);
                break;
            default:
                break;
        }
    }

    /**
     * Chain: audio input stop, then (when its buffer is sent) the client's endVoiceRequest, then
     * the caller's listener posted to the main thread.
     */
    private void stopAudioInput(final IVoiceRequestListener listener) {
        // 关闭录音，等待录音缓冲中数据传输至服务器之后，才真正结束语音请求
        audioInput.stop(new IAudioInput.IStopListener() {
            @Override
            public void onFinished() {
                dcsFramework.getDcsClient().endVoiceRequest(new IAclVoiceRequestListener() {
                    @Override
                    public void onSucceed(boolean delayExit) {
                        fireVoiceRequestOnMainThread(listener);
                    }
                });
            }
        });
    }


    /**
     * 取消语音请求
     *
     * @param listener 监听器
     * @return 是否成功
     */
    @Override
    public boolean cancelVoiceRequest(final IVoiceRequestListener listener) {
        // Returns true for every mode. Mode 2 cancels synchronously and calls the listener on the
        // caller's thread. Modes 1 and 3 wait for the client's confirmation.
        switch (asrMode) {
            case 1:
                dcsFramework.getDcsClient().cancelVoiceRequest(new IAclVoiceRequestListener() {
                    @Override
                    public void onSucceed(boolean delayExit) {
                        // Focus and audio (and the offline engine in mode 3) are released only
                        // when delayExit is true. The listener is notified either way.
                        if (delayExit) {
                            handlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    recorderFocus
                                            .abandonRecorderFocus(recordFocusChangeListener);
                                    audioInput.cancel();
                                }
                            });
                        }
                        fireVoiceRequestOnMainThread(listener);
                    }
                });
                break;
            case 2:
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
                asrOfflineManager.cancel();
                if (listener != null) {
                    listener.onSucceed();
                }
                break;
            case 3:
                dcsFramework.getDcsClient().cancelVoiceRequest(new IAclVoiceRequestListener() {
                    @Override
                    public void onSucceed(boolean delayExit) {
                        if (delayExit) {
                            handlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    recorderFocus
                                            .abandonRecorderFocus(recordFocusChangeListener);
                                    audioInput.cancel();
                                    asrOfflineManager.cancel();
                                }
                            });
                        }
                        fireVoiceRequestOnMainThread(listener);
                    }
                });
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 请求结束，回调至应用层调用方
     *
     * @param listener 监听器
     */
    private void fireVoiceRequestOnMainThread(final IVoiceRequestListener listener) {
        // A null listener is skipped, and any other listener is always called on the main thread.
        if (listener != null) {
            handlerMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceed();
                }
            });
        }
    }

    @Override
    public void addDialogStateListener(IDialogStateListener dialogStateListener) {
        dialogStateListeners.add(dialogStateListener);
    }

    @Override
    public void removeDialogStateListener(IDialogStateListener dialogStateListener) {
        dialogStateListeners.remove(dialogStateListener);
    }

    /**
     * Last state passed to fireDialogState. The EXIT handler reads it to avoid replacing SPEAKING.
     */
    private DialogState dialogState = DialogState.IDLE;
    /**
     * Set by the online EXIT event and reset at online start. Offline error handling reads it to
     * decide whether to end.
     */
    private boolean isOnLineAsrEnd;
    /**
     * Set when the offline engine finishes or fails and reset when it is ready. The online EXIT
     * handler reads it.
     */
    private boolean isOffLineAsrEnd;

    /**
     * The state field changes synchronously, but each listener is notified by its own main-thread
     * post, so listeners see the change later and in posting order.
     */
    public void fireDialogState(final DialogState dialogState) {
        this.dialogState = dialogState;
        for (final IDialogStateListener listener : dialogStateListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDialogStateChanged(dialogState);
                }
            });
        }
    }


    /**
     * 释放VoiceRequest中的相关资源
     */
    public void release() {
        // Pending dialog-state posts are dropped first, then focus, listeners and recorder are
        // released, and the directive listener from the constructor is removed last.
        mainHandler.removeCallbacksAndMessages(null);
        recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
        dialogStateListeners.clear();
        //释放录音资源
        audioInput.stop(null);
        if (asrOfflineManager != null) {
            asrOfflineManager.release();
        }
        AsrRequestHandler.getInstance().release();
        dcsFramework.removeDirectiveReceivedListener(directiveReceivedListener);
    }

    /**
     * Set by cancel and failure. Cleared at online start and for the ignored error code. onFinish
     * reads it to skip normal end handling.
     */
    private boolean isFailed;

    /**
     * Offline engine callbacks. They share the dialog state and end handling with the online
     * listener.
     */
    private class ASROffLineListenerWithWakeUpProxy implements ASROfflineManager.ASROffLineListener {

        @Override
        public void onAsrReady() {
            // Marks the offline side as running, so an online EXIT does not treat it as ended.
            isOffLineAsrEnd = false;
            Log.d(TAG, "ASROffline-onAsrReady");
            if (voiceOutputDeviceModule != null) {
                //点击按键开始录音，停止播放tts或取消播放（唤醒）
                voiceOutputDeviceModule.stopSpeaker();
            }
            fireDialogState(DialogState.LISTENING);
            // Offline readiness always raises onBegin, whatever the mode. That is why the online
            // onStart skips it in mode 3.
            if (voiceRequestListener != null) {
                voiceRequestListener.onBegin();
            }
        }

        @Override
        public void onAsrEnd() {
            fireDialogState(DialogState.THINKING);
        }

        @Override
        public void onAsrFinishError(String error) {
            // In mode 3, onEnd fires only if the online side has already exited. In mode 2 the
            // request ends here with IDLE, voice output deactivated and onEnd.
            isOffLineAsrEnd = true;

            Log.d(TAG, "ASROffline-onAsrFinishError:" + error);
            // 给用户的反馈
            if (isOnLineAsrEnd) {
                fireOnEnd();
            }
            AsrRequestHandler.getInstance().dispatchDirectives(false);

            if (VoiceRequest.this.asrMode == 2) {
                // 离线语音结束
                fireDialogState(DialogState.IDLE);
            }
            if (VoiceRequest.this.asrMode == 2) {
                if (voiceOutputDeviceModule != null) {
                    // 框架内部处理
                    voiceOutputDeviceModule.setActive(false);
                }
                fireOnEnd();
            }
        }

        @Override
        public void onAsrFinish() {
            // Offline success turns voice output on, returns to IDLE and dispatches with true. In
            // mode 3 it also cancels the online request without a listener before ending.
            isOffLineAsrEnd = true;
            isASROfflineSucceed = true;
            if (voiceOutputDeviceModule != null) {
                // 框架内部处理
                voiceOutputDeviceModule.setActive(true);
            }

            // 整体的会话状态结束
            fireDialogState(DialogState.IDLE);
            AsrRequestHandler.getInstance().dispatchDirectives(true);
            if (VoiceRequest.this.asrMode == 3) {
                //自动模式下离线识别成功，则取消在线识别链接
                dcsFramework.getDcsClient().cancelVoiceRequest(null);
            }
            handleOnEnd();
        }

        @Override
        public void onAsrCancel() {
            // Cancelling offline recognition also cancels the voice input module's listen state
            // before going IDLE and ending.
            voiceInputDeviceModule.cancelListenStarted();
            fireDialogState(DialogState.IDLE);
            handleOnEnd();
        }
    }


    /**
     * The subclass used by beginVoiceRequest. Outside mode 3 it also releases recorder focus after
     * the final offline callbacks; in mode 3 it leaves focus to the shared handling.
     */
    private class ASROffLineListenerNoWakeUpProxy extends ASROffLineListenerWithWakeUpProxy {

        @Override
        public void onAsrReady() {
            super.onAsrReady();
        }

        @Override
        public void onAsrEnd() {
            super.onAsrEnd();
        }

        @Override
        public void onAsrFinishError(String error) {
            super.onAsrFinishError(error);

            if (VoiceRequest.this.asrMode != 3) {
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
            }
        }

        @Override
        public void onAsrFinish() {
            super.onAsrFinish();

            if (VoiceRequest.this.asrMode != 3) {
                recorderFocus.abandonRecorderFocus(recordFocusChangeListener);
            }
        }

        @Override
        public void onAsrCancel() {
            super.onAsrCancel();
        }
    }


}
