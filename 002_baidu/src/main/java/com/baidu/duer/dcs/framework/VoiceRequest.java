/*
 * Runs one voice request across three ASR modes. In modes 1 and 2 a BaseAudioInput reports status
 * changes to this class, which then starts or stops the shared recorder and publishes dialog
 * states. In mode 3 the class records locally and runs an ASROfflineManager, whose results are
 * wrapped as directives and handed to the framework. beginVoiceRequest, endVoiceRequest and
 * cancelVoiceRequest each switch on the current asrMode, so the mode must stay the same for a
 * whole request. Dialog states go to many listeners with repeats dropped; begin, end and error go
 * to one VoiceRequestListener.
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
import com.baidu.duer.dcs.api.asroffline.ASROffLineConfig;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.message.OffLineAsrDirective;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.kitt.WakeUpWord;
import com.baidu.duer.offlineasr.ASROfflineManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceRequest implements IVoiceRequest {
    private static final String TAG = "VoiceRequest";
    private Context context;
    private DcsFramework dcsFramework;
    private AudioRecorderManager audioRecorderManager;

    private List<IDialogStateListener> dialogStateListeners;
    private BaseAudioInput audioInput;
    private ASROfflineManager asrOfflineManager;
    private ASROffLineConfig asrOffLineConfig;

    /**
     * 1 and 2 use audioInput and 3 uses the offline manager. Any other value still passes the
     * precheck, records statistics and clears directives, but then starts nothing.
     */
    private int asrMode;
    private Handler mainHandler;

    private String from;
    private String clientId;

    /**
     * Only when this is true does handAsrEnd notify the near-ASR end listeners.
     */
    private boolean isCurrentNearMode;
    private List<INearAsrEndListener> nearAsrEndListeners;

    public VoiceRequest(AudioRecorderManager audioRecorderManager, DcsFramework dcsFramework, BaseAudioInput audioInput,
                        int asrMode, String from, String clientId) {
        context = SystemServiceManager.getAppContext();
        // Copy-on-write lists let a listener add or remove itself while the fire loops iterate,
        // without a ConcurrentModificationException.
        nearAsrEndListeners = new CopyOnWriteArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        this.audioRecorderManager = audioRecorderManager;
        this.dcsFramework = dcsFramework;
        this.audioInput = audioInput;
        this.asrMode = asrMode;
        this.from = from;
        this.clientId = clientId;
        dialogStateListeners = new CopyOnWriteArrayList<>();
        // The offline engine reads from the same recorder that audioRecorderManager starts and
        // stops.
        asrOfflineManager = new ASROfflineManager(audioRecorderManager.audioRecorder);
    }

    /**
     * Maps input status to recorder and dialog actions. CANCEL and FAILED end the request without
     * setting IDLE, so the dialog state stays where it was.
     */
    private final BaseAudioInput.AudioInputStatusListener audioInputStatusListener = new BaseAudioInput.AudioInputStatusListener() {
        @Override
        public void onAudioInputStatus(BaseAudioInput.AudioInputStatus audioInputStatus) {
            LogUtil.dc(TAG, "switch-audioInputStatus=" + audioInputStatus);
            switch (audioInputStatus) {
                case START:
                    audioRecorderManager.startRecord();
                    fireDialogState(IDialogStateListener.DialogState.LISTENING);
                    fireOnBegin();
                    break;
                case STOP:
                    audioRecorderManager.stopRecord();
                    fireDialogState(IDialogStateListener.DialogState.THINKING);
                    fireOnEnd();
                    break;
                case FINISH:
                    // IDLE is set first; then any near-mode listeners learn that recognition has
                    // finished.
                    handleAudioInputStatus();
                    handAsrEnd();
                    break;
                case CANCEL:
                    handleAudioInputStatusWithOutIdle();
                    break;
                case FAILED:
                    fireOnError(IErrorListener.ErrorCode.VOICE_REQUEST_FAILED);
                    handleAudioInputStatusWithOutIdle();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * IDLE is published only when no speak directive is queued, so a pending spoken reply keeps
     * the current state instead of briefly flashing IDLE.
     */
    private void handleAudioInputStatus() {
        audioRecorderManager.stopRecord();
        if (!dcsFramework.getDcsClient().hasSpeakDirective()) {
            fireDialogState(IDialogStateListener.DialogState.IDLE);
        }
        fireOnEnd();
    }

    private void handleAudioInputStatusWithOutIdle() {
        audioRecorderManager.stopRecord();
        fireOnEnd();
    }

    public void setCurrentNearMode(boolean isCurrentNearMode) {
        this.isCurrentNearMode = isCurrentNearMode;
    }

    public void addNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        nearAsrEndListeners.add(nearAsrEndListener);
    }

    public void removeNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        nearAsrEndListeners.remove(nearAsrEndListener);
    }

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
     * Registers the status listener at once. The constructor does not register one, so an input
     * passed there is wired only when a mode 1 or 2 request begins.
     */
    public void setAudioInput(BaseAudioInput audioInput) {
        this.audioInput = audioInput;
        this.audioInput.setAudioInputStatusListener(audioInputStatusListener);
    }

    public void setAsrOffLineConfig(ASROffLineConfig asrOffLineConfig) {
        this.asrOffLineConfig = asrOffLineConfig;
    }

    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }


    /**
     * The statistics component is looked up by the interface's simple name through Router; if none
     * is registered, nothing is recorded. With no location handler, empty strings and 0.0
     * coordinates are sent.
     */
    private void initStatistics(AsrType asrType) {

        Location.LocationHandler locationHandler = dcsFramework.getLocation().getLocationHandler();
        final IDCSStatistics dcsStatistics =
                (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());

        if (dcsStatistics != null) {
            dcsStatistics.init(from, clientId);
            dcsStatistics.initLocation(locationHandler == null ? "" : locationHandler.getGeoCoordinateSystem().toString(),
                    locationHandler == null ? 0D : locationHandler.getLongitude(),
                    locationHandler == null ? 0D : locationHandler.getLatitude(),
                    locationHandler == null ? "" : locationHandler.getCity());

            dcsStatistics.initAsrType(asrType.getType());
        }

    }

    private VoiceRequestListener voiceRequestListener;

    public void setVoiceRequestListener(VoiceRequestListener voiceRequestListener) {
        this.voiceRequestListener = voiceRequestListener;
    }

    private void fireOnBegin() {
        // The field is read once into a local, so a concurrent release() that sets it to null
        // cannot cause a NullPointerException between the check and the call.
        VoiceRequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onBegin();
        }
    }

    private void fireOnEnd() {
        VoiceRequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onEnd();
        }
    }

    private void fireOnError(IErrorListener.ErrorCode errorCode) {
        VoiceRequestListener voiceRequestListener = this.voiceRequestListener;
        if (voiceRequestListener != null) {
            voiceRequestListener.onError(errorCode);
        }
    }

    @Override
    public void beginVoiceRequest(boolean enableVad) {
        beginVoiceRequest(null, enableVad);
    }

    /**
     * If the precheck fails, onEnd and the near-end notice still fire, so callers waiting for the
     * request to end are released.
     */
    public void beginVoiceRequest(WakeUpWord wakeUpWord, boolean enableVad) {
        if (!preBeginVoiceRequest()) {
            fireOnEnd();
            handAsrEnd();
            LogUtil.wcf(TAG, "beginVoiceRequest return！");
            return;
        }
        // true selects AUTO, where VAD decides when speech stops; false selects TOUCH.
        AsrType asrType = enableVad ? AsrType.AUTO : AsrType.TOUCH;
        initStatistics(asrType);
        dcsFramework.clearDispatchDirective();

        LogUtil.dc(TAG, "beginVoiceRequest,asrType:" + asrType.toString() + ",asrMode:" + asrMode);

        switch (asrMode) {
            case 1:
            case 2:
                audioInput.setAudioInputStatusListener(audioInputStatusListener);
                audioInput.start(wakeUpWord, asrType);
                break;
            case 3:
                // A null config only logs. No state change and no onEnd follow, so listeners hear
                // nothing.
                if (asrOffLineConfig != null) {
                    // Recording starts before the offline engine, because the engine consumes the
                    // shared recorder's audio.
                    audioRecorderManager.startRecord();
                    ASROffLineListenerProxy l = new ASROffLineListenerProxy();
                    asrOfflineManager.start(asrType, asrOffLineConfig, l, asrDataListener);
                } else {
                    LogUtil.ec(TAG, "Invalid asrOffLineConfig , config is null");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in this order: network, then access token, then connection. Each failure reports
     * its own error code and forces IDLE.
     */
    private boolean preBeginVoiceRequest() {
        // modes 2 and 3 skip the network, token and connection checks
        if (asrMode == 2 || asrMode == 3) {
            return true;
        }
        if (!NetWorkUtil.isNetworkConnected(context)) {
            LogUtil.dc(TAG, "preBeginVoiceRequest  no Network");
            fireOnError(IErrorListener.ErrorCode.NETWORK_UNAVIABLE);
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "preBeginVoiceRequest AccessToken null");
            fireOnError(IErrorListener.ErrorCode.VOICE_REQUEST_EMPTY_TOKEN);
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            return false;
        }
        if (!dcsFramework.getDcsClient().isConnected()) {
            LogUtil.dc(TAG, "preBeginVoiceRequest not Connected");
            // Starts a connection attempt, so a later request may pass, while the current one
            // fails with DIRECTIVE_PENDING.
            dcsFramework.getDcsClient().startConnect();
            fireOnError(IErrorListener.ErrorCode.DIRECTIVE_PENDING);
            fireDialogState(IDialogStateListener.DialogState.IDLE);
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
                audioInput.stop(new BaseAudioInput.IResultListener() {
                    @Override
                    public void onFinished() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }
                });
                break;
            case 3:
                asrOfflineManager.stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void cancelVoiceRequest(final IVoiceRequestListener listener) {
        LogUtil.dc(TAG, "cancelVoiceRequest-asrMode:" + asrMode);
        switch (asrMode) {
            case 1:
            case 2:
                audioInput.cancel(new BaseAudioInput.IResultListener() {
                    @Override
                    public void onFinished() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }
                });
                break;
            case 3:
                // Unlike the online path, success is reported right after cancel() returns,
                // without waiting for a completion callback.
                asrOfflineManager.cancel();
                if (listener != null) {
                    listener.onSucceed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void addDialogStateListener(IDialogStateListener dialogStateListener) {
        // Null and duplicate listeners are ignored, so each listener receives each change once.
        if (dialogStateListener != null && !dialogStateListeners.contains(dialogStateListener)) {
            dialogStateListeners.add(dialogStateListener);
        }
    }

    @Override
    public void removeDialogStateListener(IDialogStateListener dialogStateListener) {
        if (dialogStateListener != null && dialogStateListeners.contains(dialogStateListener)) {
            dialogStateListeners.remove(dialogStateListener);
        }
    }

    private IDialogStateListener.DialogState dialogState;

    /**
     * Repeated states are dropped. For example, IDLE from the precheck followed by another IDLE
     * notifies once. The field starts as null, so the first call always broadcasts.
     */
    public void fireDialogState(IDialogStateListener.DialogState dialogState) {
        if (this.dialogState == dialogState) {
            return;
        }
        this.dialogState = dialogState;
        LogUtil.dc(TAG, "dialogState: " + dialogState);
        for (IDialogStateListener dialogStateListener : dialogStateListeners) {
            dialogStateListener.onDialogStateChanged(dialogState);
        }
    }

    /**
     * Clears all listeners, cancels the audio input without a result callback, and releases the
     * offline engine. Because voiceRequestListener becomes null, later callbacks are dropped
     * silently.
     */
    public void release() {
        nearAsrEndListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
        dialogStateListeners.clear();
        audioInput.cancel(null);
        if (asrOfflineManager != null) {
            asrOfflineManager.release();
        }
        voiceRequestListener = null;
    }

    public interface VoiceRequestListener {

        void onBegin();

        void onEnd();

        void onError(IErrorListener.ErrorCode errorCode);
    }


    /**
     * Turns offline engine callbacks into dialog states. Finish, finish-error and cancel all set
     * IDLE without checking for a speak directive, stop recording and fire onEnd. onAsrEnd only
     * moves the state to THINKING.
     */
    private class ASROffLineListenerProxy implements ASROfflineManager.ASROffLineListener {

        @Override
        public void onAsrReady() {
            LogUtil.dcf(TAG, "ASROffline-onAsrReady");
            fireDialogState(IDialogStateListener.DialogState.LISTENING);
            fireOnBegin();
        }

        @Override
        public void onAsrEnd() {
            LogUtil.dcf(TAG, "ASROffline-onAsrEnd");
            fireDialogState(IDialogStateListener.DialogState.THINKING);
        }

        @Override
        public void onAsrFinishError(String errorMsg) {
            LogUtil.dcf(TAG, "ASROffline-onAsrFinishError-errorMsg:" + errorMsg);
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            audioRecorderManager.stopRecord();
            fireOnEnd();
        }

        @Override
        public void onAsrFinish() {
            LogUtil.dcf(TAG, "ASROffline-onAsrFinish");
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            audioRecorderManager.stopRecord();
            fireOnEnd();
        }

        @Override
        public void onAsrCancel() {
            LogUtil.dcf(TAG, "ASROffline-onAsrCancel");
            fireDialogState(IDialogStateListener.DialogState.IDLE);
            audioRecorderManager.stopRecord();
            fireOnEnd();
        }
    }

    /**
     * Each offline result is wrapped in an OffLineAsrDirective with a fixed namespace and name,
     * then sent through the framework's directive handling like a server directive.
     */
    private final ASROfflineManager.ASRDataListener asrDataListener = new ASROfflineManager.ASRDataListener() {
        @Override
        public void onData(int type, String offLineData) {
            OffLineAsrDirective asrRecognizeVaule = new OffLineAsrDirective();
            asrRecognizeVaule.type = type;
            asrRecognizeVaule.offLineData = offLineData;
            asrRecognizeVaule.header = new Header(
                    "ai.dueros.device_interface.offline",
                    "OffLineAsrRecognitionResult"
            );
            dcsFramework.handleDirectiveCore(asrRecognizeVaule);
        }
    };
}
