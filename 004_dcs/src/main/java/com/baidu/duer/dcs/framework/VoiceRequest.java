/*
 * Drives a voice recognition request over a BaseAudioInput and turns the input's status callbacks
 * into dialog states and begin, end and error events. beginVoiceRequest first runs
 * preBeginVoiceRequest, then starts the audio input with audioInputStatusListener attached;
 * endVoiceRequest and cancelVoiceRequest stop or cancel that input. The listener's START, STOP,
 * FINISH/FAILED and CANCEL branches start or stop recording through AudioRecorderManager. They
 * publish LISTENING, THINKING or IDLE through fireDialogState and notify the RequestListener and,
 * in near mode, the near-ASR-end listeners. The isInitiative flag set by cancelVoiceRequest is
 * read and reset by the CANCEL branch.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.BaseAudioInput;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.api.wakeup.WakeUpWord;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@KeepClassAll
public class VoiceRequest implements IVoiceRequest {
    private static final String TAG = "VoiceRequest";
    /**
     * Copy-on-write, so fireDialogState iterates a snapshot and a listener may add or remove
     * listeners from inside its callback.
     */
    private List<IDialogStateListener> dialogStateListeners;
    private BaseAudioInput audioInput;
    /**
     * Only values 1, 2 and 3 let begin, end and cancel reach the audio input; 2 and 3 also skip
     * the network, token and connection checks in preBeginVoiceRequest.
     */
    private int asrMode;
    private DcsFramework dcsFramework;
    private String from;
    private String clientId;
    private Context context = SystemServiceManager.getAppContext();
    private RequestListener voiceRequestListener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioRecorderManager audioRecorderManager;
    private boolean isCurrentNearMode;
    private List<INearAsrEndListener> nearAsrEndListeners = new CopyOnWriteArrayList<>();
    private LinkFactory.LinkType linkType;
    /**
     * Set by cancelVoiceRequest and consumed by the CANCEL status branch, which restores it to
     * true; volatile, so a write in cancelVoiceRequest is visible to whichever thread delivers the
     * CANCEL status.
     */
    private volatile boolean isInitiative = true;
    private VoiceOutputDeviceModule outputDeviceModule;

    public boolean getInitiative() {
        return isInitiative;
    }

    public VoiceRequest(AudioRecorderManager audioRecorderManager, DcsFramework dcsFramework,
                        BaseAudioInput audioInput, int asrMode, String from, String clientId,
                        LinkFactory.LinkType linkType) {
        this.audioRecorderManager = audioRecorderManager;
        this.dcsFramework = dcsFramework;
        this.audioInput = audioInput;
        this.asrMode = asrMode;
        this.from = from;
        this.clientId = clientId;
        dialogStateListeners = new CopyOnWriteArrayList<>();
        this.linkType = linkType;
        // A PUFFER link clears the global isRelyOnConnection flag, so preBeginVoiceRequest then
        // lets a request start while the client is still connecting. Because the flag is static
        // configuration, this affects every reader of DcsGlobalConfig, not only this instance.
        if (this.linkType == LinkFactory.LinkType.PUFFER) {
            DcsGlobalConfig.isRelyOnConnection = false;
        }
        // Looked up once by interface name; the CANCEL branch asks it whether a Speak is queued
        // before going idle.
        outputDeviceModule = (VoiceOutputDeviceModule) this.dcsFramework
                .getDeviceModule("ai.dueros.device_interface.voice_output");
    }

    /**
     * Stopping the recorder here has no effect while wake-up recording is enabled, because
     * AudioRecorderManager.stopRecord only acts with wake-up off.
     */
    private void handleAudioInputStatus() {
        audioRecorderManager.stopRecord();
        if (!dcsFramework.getDcsClient().hasSpeakOrListenDirective()) {
            fireDialogState(IDialogStateListener.DialogState.IDLE);
        }
        fireOnEnd();
    }

    /**
     * The CANCEL path uses this variant because it decides on IDLE itself, from the initiative
     * flag and the speak queue.
     */
    private void handleAudioInputStatusWithOutIdle() {
        audioRecorderManager.stopRecord();
        fireOnEnd();
    }

    public void setCurrentNearMode(boolean currentNearMode) {
        isCurrentNearMode = currentNearMode;
    }

    public boolean isCurrentNearMode() {
        return isCurrentNearMode;
    }

    public void addNearAsrEndListener(INearAsrEndListener listener) {
        nearAsrEndListeners.add(listener);
    }

    public void removeNearAsrEndListener(INearAsrEndListener listener) {
        nearAsrEndListeners.remove(listener);
    }

    /**
     * Near-ASR-end listeners hear only about requests made in near mode; the null check skips null
     * entries, which addNearAsrEndListener accepts without filtering.
     */
    private void handAsrEnd() {
        LogUtil.dc(TAG, "switch-currentNearMode:" + isCurrentNearMode);
        if (!isCurrentNearMode) {
            return;
        }
        for (INearAsrEndListener listener : nearAsrEndListeners) {
            if (listener != null) {
                listener.onEnd();
            }
        }
    }

    /**
     * Registers the status listener right away, whereas the constructor leaves that to
     * beginVoiceRequest; a null audioInput throws a NullPointerException here.
     */
    public void setAudioInput(BaseAudioInput audioInput) {
        this.audioInput = audioInput;
        this.audioInput.setAudioInputStatusListener(audioInputStatusListener);
    }

    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }

    /**
     * Without a location handler, statistics get an empty coordinate system and city, and 0.0 for
     * longitude and latitude.
     */
    private void initStatistics(AsrType asrType) {
        Location.LocationHandler locationHandler = dcsFramework.getLocation().getLocationHandler();
        DCSStatisticsImpl.getInstance().init(from, clientId);
        DCSStatisticsImpl.getInstance()
                .initLocation(locationHandler == null ? "" : locationHandler
                                .getGeoCoordinateSystem().toString(),
                        locationHandler == null ? 0.0d : locationHandler.getLongitude(),
                        locationHandler == null ? 0.0d : locationHandler.getLatitude(),
                        locationHandler == null ? "" : locationHandler.getCity());
        DCSStatisticsImpl.getInstance().initAsrType(asrType.getType());
    }

    public void setVoiceRequestListener(RequestListener l) {
        this.voiceRequestListener = l;
    }

    private void fireOnBegin() {
        // Copied to a local so that a concurrent setVoiceRequestListener(null) or release cannot
        // null it between the check and the call.
        RequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onBegin();
        }
    }

    /**
     * 结束时
     */
    private void fireOnEnd() {
        RequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onEnd();
        }
    }

    private void fireOnError(DcsErrorCode errorCode) {
        RequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onError(errorCode);
        }
    }

    @Override
    public void beginVoiceRequest(WakeUpWord wakeUpWord, boolean enableVad, String initiatorType,
                                  HashMap<String, Object> paramMap) {
        // A failed check still fires onEnd, notifies near-mode listeners and clears dispatched
        // directives, so callers see the request close even though audio input never started.
        if (!preBeginVoiceRequest()) {
            fireOnEnd();
            handAsrEnd();
            dcsFramework.clearDispatchDirective();
            LogUtil.ic(TAG, "beginVoiceRequest return!");
            return;
        }
        // enableVad true selects AsrType.AUTO and false selects TOUCH; the type goes both to
        // statistics and to audioInput.start.
        AsrType asrType = enableVad ? AsrType.AUTO : AsrType.TOUCH;
        initStatistics(asrType);
        dcsFramework.clearDispatchDirective();
        LogUtil.dc(TAG, "beginVoiceRequest,asrType:" + asrType.toString() + ",asrMode:" + asrMode);
        // For any other asrMode the audio input is not started here, although the statistics setup
        // and directive clearing above have already run.
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                audioInput.setAudioInputStatusListener(audioInputStatusListener);
                audioInput.start(wakeUpWord, asrType, initiatorType, paramMap);
                break;
            default:
                break;
        }
    }

    @Override
    public void beginVoiceRequest(boolean enableVad) {
        beginVoiceRequest(null, enableVad, null, null);
    }

    @Override
    public void beginVoiceRequest(boolean enableVad, String initiatorType) {
        beginVoiceRequest(null, enableVad, initiatorType, null);
    }

    /**
     * 开始语音请求前的检查
     *
     * @return true表示准备就绪，false表示不能开始
     */
    private boolean preBeginVoiceRequest() {
        if (asrMode == 3 || asrMode == 2) {
            return true;
        }
        // Checks run in this order: network, access token, connection. The first failure reports
        // its error, publishes IDLE and returns false.
        if (!NetWorkUtil.isNetworkConnected(context)) {
            LogUtil.ec(TAG, "preBeginVoiceRequest network unavailable");
            fireOnError(new DcsErrorCode(10000, 10001, "network  unavailable"));
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.ec(TAG, "preBeginVoiceRequest token is null");
            fireOnError(new DcsErrorCode(10000, 10002, "token is null"));
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }
        // When disconnected, the error is reported and a reconnect is started either way. Only
        // when isRelyOnConnection is true does the request fail; otherwise it proceeds on the
        // pending connection.
        if (!dcsFramework.getDcsClient().isConnected()) {
            LogUtil.ec(TAG, "preBeginVoiceRequest not Connected isRelyOnConnection:"
                    + DcsGlobalConfig.isRelyOnConnection);
            // Only the directive name in the report differs between PUFFER and other links.
            if (LinkFactory.LinkType.PUFFER == linkType) {
                DCSStatisticsImpl.getInstance().reportError("303", "", "puffer_directives", -1, null,
                        108, 6104);
            } else {
                DCSStatisticsImpl.getInstance().reportError("303", "", "directives", -1, null, 108,
                        6104);
            }
            dcsFramework.getDcsClient().startConnect();
            if (DcsGlobalConfig.isRelyOnConnection) {
                LogUtil.ec(TAG, "preBeginVoiceRequest not Connected");
                fireOnError(new DcsErrorCode(10000, 10003, "directive is connecting"));
                fireDialogState(IDialogStateListener.DialogState.IDLE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void endVoiceRequest(final IVoiceRequestListener requestListener) {
        LogUtil.dc(TAG, "endVoiceRequest-asrMode" + asrMode);
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                audioInput.stop(new BaseAudioInput.IResultListener() {
                    @Override
                    public void onFinished() {
                        if (requestListener != null) {
                            requestListener.onSucceed();
                        }
                    }
                }, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void cancelVoiceRequest(final IVoiceRequestListener requestListener) {
        // A cancel through this overload counts as initiative, so the CANCEL branch may publish
        // IDLE.
        cancelVoiceRequest(true, requestListener);
    }

    /**
     * 取消语音识别
     *
     * @param isInitiative    设置是否是主动取消
     * @param requestListener 取消完成的回调
     */
    @Override
    public void cancelVoiceRequest(boolean isInitiative, final IVoiceRequestListener
            requestListener) {
        LogUtil.dc(TAG, "cancelVoiceRequest-asrMode:" + asrMode + " is initiative " + isInitiative);
        // Stored before audioInput.cancel so that the CANCEL status branch can read it; that
        // branch resets it to true after reading.
        this.isInitiative = isInitiative;
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                audioInput.cancel(new BaseAudioInput.IResultListener() {
                    @Override
                    public void onFinished() {
                        if (requestListener != null) {
                            requestListener.onSucceed();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 添加接收对话状态的监听器
     *
     * @param dialogStateListener 对话状态的监听
     */
    @Override
    public void addDialogStateListener(IDialogStateListener dialogStateListener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // state change.
        if (null != dialogStateListener && !dialogStateListeners.contains(dialogStateListener)) {
            dialogStateListeners.add(dialogStateListener);
        }
    }

    /**
     * 移除接收对话状态的监听器
     *
     * @param dialogStateListener 对话状态的监听
     */
    @Override
    public void removeDialogStateListener(IDialogStateListener dialogStateListener) {
        if (null != dialogStateListener && dialogStateListeners.contains(dialogStateListener)) {
            dialogStateListeners.remove(dialogStateListener);
        }
    }

    public IDialogStateListener.DialogState getCurrentDialogState() {
        return dialogState;
    }

    /**
     * 发布对话状态.
     *
     * @param dialogState 对话状态
     */
    public void fireDialogState(IDialogStateListener.DialogState dialogState) {
        // Publishing the current state again is dropped, so listeners see only changes.
        if (this.dialogState == dialogState) {
            return;
        }
        this.dialogState = dialogState;
        LogUtil.ic(TAG, "dialogState:" + dialogState);
        for (IDialogStateListener dialogStateListener : dialogStateListeners) {
            dialogStateListener.onDialogStateChanged(dialogState);
        }
    }

    public boolean isOfflineAsrMode() {
        return (asrMode == 3 || asrMode == 2);
    }

    /**
     * Cancels audio input with a null result listener and drops every listener and pending
     * main-thread message; audioRecorderManager is not released here.
     */
    public void release() {
        nearAsrEndListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
        dialogStateListeners.clear();
        audioInput.cancel(null);
        voiceRequestListener = null;
    }

    public interface RequestListener {
        /**
         * on begin.
         */
        void onBegin();

        /**
         * on end.
         */
        void onEnd();

        /**
         * on error.
         *
         * @param errorCode error code
         */
        void onError(DcsErrorCode errorCode);
    }

    /**
     * Starts as null; written only by fireDialogState and reset to null by the START branch.
     */
    private IDialogStateListener.DialogState dialogState;
    /**
     * 状态监听回调
     */
    private BaseAudioInput.AudioInputStatusListener audioInputStatusListener =
            new BaseAudioInput.AudioInputStatusListener() {
        @Override
        public void onAudioInputStatus(BaseAudioInput.AudioInputStatus audioInputStatus) {
            LogUtil.dc(TAG, "switch-audioInputStatus=" + audioInputStatus);
            switch (audioInputStatus) {
                case START:
                    // Reset so that the following LISTENING is published even if the previous
                    // request left the state at LISTENING.
                    dialogState = null;
                    // With wake-up enabled this does nothing, because recording is already running
                    // from enableWakeUpStartRecord.
                    audioRecorderManager.startRecord();
                    fireDialogState(IDialogStateListener.DialogState.LISTENING);
                    fireOnBegin();
                    break;
                case STOP:
                    audioRecorderManager.stopRecord();
                    // THINKING follows only from LISTENING; a STOP after any other state leaves
                    // the state as it is but still fires onEnd.
                    if (dialogState == IDialogStateListener.DialogState.LISTENING) {
                        fireDialogState(IDialogStateListener.DialogState.THINKING);
                    }
                    fireOnEnd();
                    break;
                case FINISH:
                case FAILED:
                    // FINISH and FAILED stop recording, publish IDLE unless a Speak or Listen
                    // directive is pending, and fire onEnd.
                    handleAudioInputStatus();
                    handAsrEnd();
                    break;
                case CANCEL:
                    // Only an initiative cancel can go idle, and only when no Speak is queued and
                    // the state is not SPEAKING; for example, a cancel while SPEAKING keeps
                    // SPEAKING.
                    if (isInitiative) {
                        LogUtil.dc("VoiceRequest",
                                "onAudioInputStatus: isInitiative true,dialogState:" + dialogState);
                        if (!outputDeviceModule.exitSpeakInQueue()
                                && dialogState != IDialogStateListener.DialogState.SPEAKING) {
                            fireDialogState(IDialogStateListener.DialogState.IDLE);
                        }
                    }
                    // Reset before the shared handling so that the next cancel defaults to
                    // initiative unless cancelVoiceRequest says otherwise.
                    isInitiative = true;
                    handleAudioInputStatusWithOutIdle();
                    handAsrEnd();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDcsError(DcsErrorCode dcsErrorCode) {
            // Errors from the input go only to the RequestListener; the dialog state is not
            // changed.
            fireOnError(dcsErrorCode);
        }
    };
}
