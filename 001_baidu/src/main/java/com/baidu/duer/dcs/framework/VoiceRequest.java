/*
 * Runs a voice-recognition request on top of a pluggable audio input. start checks network, token
 * and connection (skipped for asrMode 2 and 3), records statistics and hands control to the audio
 * input with a status listener. Status events (START, STOP, FINISH, CANCEL, FAILED) then drive the
 * recorder through AudioRecorderManager, move the dialog state between LISTENING, THINKING and
 * IDLE, and notify the single StateListener and the near-ASR end listeners. Only asrMode values 1
 * to 3 start, stop or cancel input; any other value makes those calls do nothing.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.kitt.WakeUpWord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class provide the implement for ASR(Automatic Speech Recognization)
 * which provide you the basic function of ASR
 */
public class VoiceRequest implements IVoiceRequest {
    /**
     * Single request listener; null means no notification, and release sets it back to null.
     */
    private StateListener callback;
    private Context context;
    private AudioRecorderManager recorderSwitch;
    private BaseAudioInput audioInput;
    private DcsFramework dcsFramework;
    private List<IDialogStateListener> dialogStateListeners;
    /**
     * Last state pushed to dialog listeners. It starts null, and setDialogState skips a value
     * equal to it.
     */
    private IDialogStateListener.DialogState dialogState;
    private int asrMode;
    private String from;
    private String clientId;
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is
     * iterating, without ConcurrentModificationException.
     */
    private List<INearAsrEndListener> nearAsrEndListeners = new CopyOnWriteArrayList<INearAsrEndListener>();
    private boolean nearMode;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinkFactory.LinkType linkType;
    /**
     * Set by cancelVoiceRequest just before it cancels, read by the CANCEL event, then reset to
     * true.
     */
    private boolean isInitiative = true;
    private BaseAudioInput.AudioInputStatusListener audioInputStatusListener = new BaseAudioInput.AudioInputStatusListener() {

        @Override
        public void onAudioInputStatus(BaseAudioInput.AudioInputStatus audioInputStatus) {
            LogUtil.dc(TAG, "switch-audioInputStatus=" + audioInputStatus);
            switch (audioInputStatus) {
                case START:
                    // Clearing the state first makes the LISTENING change below always notify
                    // listeners, even if the last state was already LISTENING.
                    dialogState = null;
                    recorderSwitch.startRecord();
                    setDialogState(IDialogStateListener.DialogState.LISTENING);
                    notifyRecordStart();
                    break;
                // STOP means input ended but a result is pending, so the state moves to THINKING
                // rather than IDLE.
                case STOP:
                    recorderSwitch.stopRecord();
                    setDialogState(IDialogStateListener.DialogState.THINKING);
                    notifyRecordStop();
                    break;
                // FINISH and FAILED are handled identically.
                case FINISH:
                    finishAudioInput();
                    notifyNearEnd();
                    break;
                case CANCEL:
                    // 仅主动取消时更新 dialogState 为 IDLE
                    if (isInitiative) {
                        LogUtil.dc(TAG, "onAudioInputStatus: isInitiative true");
                        // A cancel that is not initiative leaves the state as it was, for example
                        // THINKING.
                        setDialogState(IDialogStateListener.DialogState.IDLE);
                    }
                    // Reset so that a later cancel that does not pass through
                    // cancelVoiceRequest(false, ...) counts as initiative.
                    isInitiative = true;
                    cancelAudioInput();
                    notifyNearEnd();
                    break;
                case FAILED:
                    finishAudioInput();
                    notifyNearEnd();
                    break;
            }
        }

        @Override
        public void onDcsError(DcsErrorCode error) {
            notifyError(error);
        }
    };
    private static final String TAG = "VoiceRequest";

    public VoiceRequest(AudioRecorderManager recorderSwitch, DcsFramework dcsFramework,
                        BaseAudioInput audioInput,
                        int asrMode, String from, String clientId, LinkFactory.LinkType linkType) {
        // The status listener is not registered here; start and setAudioInput
        // register it.
        context = SystemServiceManager.getAppContext();
        this.recorderSwitch = recorderSwitch;
        this.dcsFramework = dcsFramework;
        this.audioInput = audioInput;
        this.asrMode = asrMode;
        this.from = from;
        this.clientId = clientId;
        this.dialogStateListeners = new CopyOnWriteArrayList<>();
        this.linkType = linkType;
    }

    /**
     * Goes to IDLE only when the client holds no pending speak or listen directive; otherwise the
     * dialog state is left unchanged here.
     */
    private void finishAudioInput() {
        recorderSwitch.stopRecord();
        if (!dcsFramework.getDcsClient().hasSpeakOrListenDirective()) {
            setDialogState(IDialogStateListener.DialogState.IDLE);
        }
        notifyRecordStop();
    }

    /**
     * Unlike finishAudioInput, a cancel never changes the dialog state here; the CANCEL case
     * decides that itself.
     */
    private void cancelAudioInput() {
        recorderSwitch.stopRecord();
        notifyRecordStop();
    }

    public void setNearAsr(boolean nearMode) {
        this.nearMode = nearMode;
    }

    public void addNearAsrEndListener(INearAsrEndListener iAsrEndListener) {
        nearAsrEndListeners.add(iAsrEndListener);
    }

    public void removeNearAsrEndListener(INearAsrEndListener iAsrEndListener) {
        nearAsrEndListeners.remove(iAsrEndListener);
    }

    /**
     * Near-ASR listeners hear about the end of input only while near mode is on; null entries are
     * skipped.
     */
    private void notifyNearEnd() {
        LogUtil.dc(TAG, "switch-currentNearMode:" + nearMode);
        if (!nearMode) {
            return;
        }
        for (INearAsrEndListener asrEndListener : nearAsrEndListeners) {
            if (asrEndListener != null) {
                asrEndListener.onEnd();
            }
        }
    }

    /**
     * Registers the status listener on the new input right away; a null argument throws
     * NullPointerException.
     */
    public void setAudioInput(BaseAudioInput audioInput) {
        this.audioInput = audioInput;
        this.audioInput.setAudioInputStatusListener(audioInputStatusListener);
    }

    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }

    /**
     * When the location has no handler, the coordinate system and city fall back to empty strings
     * and the longitude and latitude to 0. Statistics are skipped entirely if the Router has no
     * IDCSStatistics component.
     */
    private void initStatistics(AsrType asrType) {
        Location location = dcsFramework.getLocation();
        Location.LocationHandler locationHandler = location.getLocationHandler();
        // 统计初始化
        IDCSStatistics dcsStatistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class
                .getSimpleName());
        if (null != dcsStatistics) {
            dcsStatistics.init(from, clientId);
            dcsStatistics.initLocation(locationHandler == null ? "" : locationHandler.getGeoCoordinateSystem().toString(), locationHandler == null ? 0 : locationHandler.getLongitude(), locationHandler == null ? 0 : locationHandler.getLatitude(), locationHandler == null ? "" : locationHandler.getCity());
            dcsStatistics.initAsrType(asrType.getType());
        }
    }

    /**
     * asr 录音开始、结束及出错时回调
     */
    public interface StateListener {
        public void onRequestStart();

        public void onRequestEnd();

        public void onRequestError(DcsErrorCode error);
    }

    /**
     * 设置监听器
     */
    public void setStateListener(StateListener callback) {
        this.callback = callback;
    }

    private void notifyRecordStart() {
        if (null != callback) {
            callback.onRequestStart();
        }
    }

    private void notifyRecordStop() {
        if (null != callback) {
            callback.onRequestEnd();
        }
    }

    private void notifyError(DcsErrorCode error) {
        if (null != callback) {
            callback.onRequestError(error);
        }
    }

    /**
     * word may be null, which beginVoiceRequest passes. On a failed check, stop and near-end
     * notifications still fire, so listeners waiting for the request to end are released.
     */
    public void start(WakeUpWord word, boolean isAuto) {
        if (!checkPreconditions()) {
            notifyRecordStop();
            notifyNearEnd();
            LogUtil.ic(TAG, "beginVoiceRequest return！");
            return;
        }

        AsrType asrType = isAuto ? AsrType.AUTO : AsrType.TOUCH;
        initStatistics(asrType);
        dcsFramework.clearDispatchDirective();

        LogUtil.dc(TAG, "beginVoiceRequest,asrType:" + asrType.toString() + ",asrMode:" + asrMode);
        // An asrMode outside 1 to 3 still passes the checks and records statistics but starts no
        // input.
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                // The listener is set again on every start, so an input supplied only through the
                // constructor gets it here.
                audioInput.setAudioInputStatusListener(audioInputStatusListener);
                audioInput.start(word, asrType);
                break;
        }
    }

    @Override
    public void beginVoiceRequest(boolean isAuto) {
        start(null, isAuto);
    }

    /**
     * Checks run in order: network, then access token, then connection. The first failure reports
     * an error, sets IDLE and returns false. For example, with asrMode 1, a live network and an
     * empty token, the result is TOKEN_IS_EMPTY and the connection is not checked.
     */
    private boolean checkPreconditions() {
        if (asrMode == 2 || asrMode == 3) {
            return true;
        }

        if (!NetWorkUtil.isNetworkConnected(context)) {
            LogUtil.dc(TAG, "preBeginVoiceRequest network unavailable");
            DcsErrorCode error = new DcsErrorCode();
            error.asrError("network  unavailable", DcsErrorCode.NETWORK_UNAVAILABLE);
            notifyError(error);
            setDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        } else if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "preBeginVoiceRequest token is null");
            DcsErrorCode error = new DcsErrorCode();
            error.asrError("token is null", DcsErrorCode.TOKEN_IS_EMPTY);
            notifyError(error);
            setDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }

        // 如果dcsClient还没有连接，不允许发送请求
        if (linkType != LinkFactory.LinkType.PUFFER
                && !dcsFramework.getDcsClient().isConnected()) {
            LogUtil.dc(TAG, "preBeginVoiceRequest not Connected");
            dcsFramework.getDcsClient().startConnect();
            DcsErrorCode error = new DcsErrorCode();
            error.asrError("directive is connecting", 10003);
            notifyError(error);
            setDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }

        return true;
    }

    @Override
    public void endVoiceRequest(final IVoiceRequestListener listener) {
        LogUtil.dc(TAG, "endVoiceRequest-asrMode" + asrMode);
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                audioInput.stop(new BaseAudioInput.IResultListener() {

                    @Override
                    public void onFinished() {
                        if (null != listener) {
                            listener.onSucceed();
                        }
                    }

                }, false);
                break;
        }
    }

    @Override
    public void cancelVoiceRequest(final IVoiceRequestListener listener) {
        cancelVoiceRequest(true, listener);
    }
    @Override
    public void cancelVoiceRequest(boolean isInitiative, final IVoiceRequestListener listener) {
        LogUtil.dc(TAG, "cancelVoiceRequest-asrMode:" + asrMode + " is initiative " + isInitiative);
        this.isInitiative = isInitiative;
        switch (asrMode) {
            case 1:
            case 2:
            case 3:
                audioInput.cancel(new BaseAudioInput.IResultListener() {
                    @Override
                    public void onFinished() {
                        if (null != listener) {
                            listener.onSucceed();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified at most once
     * per change.
     */
    @Override
    public void addDialogStateListener(IDialogStateListener listener) {
        if (listener != null) {
            if (!dialogStateListeners.contains(listener)) {
                dialogStateListeners.add(listener);
            }
        }
    }

    @Override
    public void removeDialogStateListener(IDialogStateListener listener) {
        if (listener != null) {
            if (dialogStateListeners.contains(listener)) {
                dialogStateListeners.remove(listener);
            }
        }
    }

    public IDialogStateListener.DialogState getDialogState() {
        return dialogState;
    }

    /**
     * Repeating the current state is ignored, so listeners see only changes.
     */
    public void setDialogState(IDialogStateListener.DialogState dialogState) {
        if (this.dialogState == dialogState) {
            return;
        }

        this.dialogState = dialogState;

        LogUtil.dc(TAG, "dialogState: " + dialogState);

        for (IDialogStateListener listener : dialogStateListeners) {
            listener.onDialogStateChanged(dialogState);
        }
    }


    /**
     * The same two modes that checkPreconditions lets through without network, token or connection
     * checks.
     */
    public boolean isContinuousAsrMode() {
        return asrMode == 3 || asrMode == 2;
    }

    /**
     * Clears every listener and cancels input with no result listener. A CANCEL event caused by
     * this cancel can still update the recorder and dialog state, but no StateListener or listener
     * callbacks follow.
     */
    public void release() {
        nearAsrEndListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
        dialogStateListeners.clear();
        audioInput.cancel(null);
        callback = null;
    }
}
