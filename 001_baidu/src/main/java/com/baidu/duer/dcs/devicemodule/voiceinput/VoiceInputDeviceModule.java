package com.baidu.duer.dcs.devicemodule.voiceinput;

import com.baidu.duer.dcs.androidsystemimpl.MainLooperHandler;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.framework.LinkFactory;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.VoiceInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.util.AudioCompressConfig;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.kitt.WakeUpWord;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 语音输入：音频输入开始录音时，以新的对话发送 ListenStarted 事件并附上录音流；录音结束或取消时
 * 结束或取消这个请求。对话期间占用对话通道（其余声音暂停），请求结束后延时释放。
 * Listen 指令开始新一轮语音请求（多轮对话）。
 */
public class VoiceInputDeviceModule extends BaseDeviceModule {
    private static final String TAG = "VoiceInputDeviceModule";
    /**
     * 请求结束后释放对话通道前的等待，回复中的 Speak 此时已在播报通道上排队
     */
    private static final long DIALOG_DEACTIVE_DELAY = 200L;

    private final IChannelMediaPlayer dialogMediaPlayer;
    private final IChannelMediaPlayer voiceOutputMediaPlayer;
    private final DialogRequestIdHandler dialogRequestIdHandler;
    private final DcsResponseDispatcher responseDispatcher;
    private final MainLooperHandler handler;
    private BaseAudioInput audioInput;
    private IVoiceRequest voiceRequest;
    private volatile WakeUpWord wakeUpWord;
    private Runnable dialogDeactiveRunnable;
    private volatile String requestId;
    private volatile BaseAudioInput.IResultListener stopResultListener;
    private volatile int listenSerial;

    private final BaseAudioInput.IAudioInputHandler audioInputHandler = new BaseAudioInput.IAudioInputHandler() {
        @Override
        public void onStart(AsrType asrType, InputStream wakeUpAudioStream) {
            sendListenStarted(asrType, wakeUpAudioStream);
        }

        @Override
        public void onStop(BaseAudioInput.IResultListener resultListener) {
            // 回复收完、语音结束（listenResponseListener）时才算完成
            stopResultListener = resultListener;
            messageSender.endRequest(requestId, null);
        }

        @Override
        public void onCancel(BaseAudioInput.IResultListener resultListener) {
            messageSender.cancelRequest(requestId, finishedListener(resultListener));
            postDialogDeactive();
        }
    };

    /**
     * 链路报告语音请求结束（回复已收完）或出错；此时录音输入的 stop 才完成
     */
    private final IResponseListener listenResponseListener = new IResponseListener() {
        @Override
        public void onSucceed(int rspStatus) {
            // 服务端已断句（自动结束）时录音还在进行
            if (audioInput.isRecording()) {
                audioInput.stop(null);
            }
            fireStopFinished();
            postDialogDeactive();
        }

        @Override
        public void onFailed(DcsErrorCode errorCode) {
            LogUtil.ec(TAG, "voice request failed: " + errorCode);
            audioInput.fireOnDcsError(errorCode);
            if (audioInput.isRecording()) {
                audioInput.cancel(null);
            }
            fireStopFinished();
            postDialogDeactive();
        }

        @Override
        public void onCancel() {
            fireStopFinished();
            postDialogDeactive();
        }
    };

    /**
     * 只把当前这一轮语音请求的结果交给 listenResponseListener
     */
    private IResponseListener currentListenListener(final int serial) {
        return new IResponseListener() {
            @Override
            public void onSucceed(int rspStatus) {
                if (serial == listenSerial) {
                    listenResponseListener.onSucceed(rspStatus);
                }
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                if (serial == listenSerial) {
                    listenResponseListener.onFailed(errorCode);
                }
            }

            @Override
            public void onCancel() {
                if (serial == listenSerial) {
                    listenResponseListener.onCancel();
                }
            }
        };
    }

    private void fireStopFinished() {
        BaseAudioInput.IResultListener resultListener = stopResultListener;
        stopResultListener = null;
        if (resultListener != null) {
            resultListener.onFinished();
        }
    }

    /**
     * @param linkType 链路类型；各链路的语音请求都经 messageSender 发出，模块不必区分
     */
    public VoiceInputDeviceModule(IChannelMediaPlayer dialogMediaPlayer,
                                  IChannelMediaPlayer voiceOutputMediaPlayer,
                                  IMessageSender messageSender,
                                  BaseAudioInput audioInput,
                                  DialogRequestIdHandler dialogRequestIdHandler,
                                  DcsResponseDispatcher responseDispatcher,
                                  LinkFactory.LinkType linkType,
                                  MainLooperHandler handler) {
        super(VoiceInputApiConstants.NAMESPACE, messageSender);
        this.dialogMediaPlayer = dialogMediaPlayer;
        this.voiceOutputMediaPlayer = voiceOutputMediaPlayer;
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        this.responseDispatcher = responseDispatcher;
        this.handler = handler;
        setAudioInput(audioInput);
    }

    private void sendListenStarted(AsrType asrType, InputStream audioStream) {
        removeActiveRunnable();
        // 新的对话：丢弃上一轮未执行的指令（停止播报不会解除队列的暂停），停止播报，占用对话通道
        responseDispatcher.interruptDispatch();
        voiceOutputMediaPlayer.stop();
        dialogMediaPlayer.setActive(true);

        String format = AudioCompressConfig.isBVCompressed() ? AudioCompressConfig.FORMAT_BV
                : AudioCompressConfig.FORMAT;
        // 按键说话（TOUCH）由用户结束，为 CLOSE_TALK；AUTO 由服务端断句
        String profile = asrType == AsrType.TOUCH ? ListenStartedPayload.PROFILE_CLOSE_TALK : asrType.toString();
        ListenStartedPayload payload = new ListenStartedPayload(format, profile);
        payload.initiator = wakeWordInitiator();
        DialogRequestIdHeader header = new DialogRequestIdHeader(VoiceInputApiConstants.NAMESPACE,
                VoiceInputApiConstants.Events.ListenStarted.NAME, dialogRequestIdHandler.createActiveDialogRequestId());
        requestId = messageSender.sendEvent(new Event(header, payload), new RequestAttachment(audioStream),
                currentListenListener(++listenSerial));
    }

    /**
     * oneshot 唤醒时，录音流以唤醒词的音频开头（16 位单声道），告诉服务端它占了哪些采样
     */
    private ListenStartedPayload.Initiator wakeWordInitiator() {
        WakeUpWord word = wakeUpWord;
        wakeUpWord = null;
        if (word == null || !word.getOneshot() || word.wakeUpWordAudioData == null) {
            return null;
        }
        ListenStartedPayload.WakeWordIndices indices = new ListenStartedPayload.WakeWordIndices();
        indices.endIndexInSamples = word.wakeUpWordAudioData.length / 2;
        ListenStartedPayload.Initiator initiator = new ListenStartedPayload.Initiator();
        initiator.type = ListenStartedPayload.Initiator.TYPE_WAKE_WORD;
        initiator.payload = new ListenStartedPayload.InitiatorPayload();
        initiator.payload.wakeWordIndices = indices;
        return initiator;
    }

    private static IResponseListener finishedListener(final BaseAudioInput.IResultListener resultListener) {
        return new IResponseListener() {
            @Override
            public void onSucceed(int rspStatus) {
                onFinished();
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                onFinished();
            }

            @Override
            public void onCancel() {
                onFinished();
            }

            private void onFinished() {
                if (resultListener != null) {
                    resultListener.onFinished();
                }
            }
        };
    }

    private void postDialogDeactive() {
        if (dialogDeactiveRunnable != null) {
            handler.removeCallbacks(dialogDeactiveRunnable);
            handler.postDelayed(dialogDeactiveRunnable, DIALOG_DEACTIVE_DELAY);
        }
    }

    public void removeActiveRunnable() {
        if (dialogDeactiveRunnable != null) {
            handler.removeCallbacks(dialogDeactiveRunnable);
        }
    }

    public void setDialogDeactiveRunnable(Runnable dialogDeactiveRunnable) {
        this.dialogDeactiveRunnable = dialogDeactiveRunnable;
    }

    public void setAudioInput(BaseAudioInput audioInput) {
        this.audioInput = audioInput;
        if (audioInput != null) {
            audioInput.setAudioInputHandler(audioInputHandler);
        }
    }

    public void setVoiceRequest(IVoiceRequest voiceRequest) {
        this.voiceRequest = voiceRequest;
    }

    /**
     * 唤醒词，用于下一次 ListenStarted
     */
    public void setWakeUpInfo(WakeUpWord wakeUpWord) {
        this.wakeUpWord = wakeUpWord;
    }

    @Override
    public ClientContext clientContext() {
        return null;
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        if (VoiceInputApiConstants.Directives.Listen.NAME.equals(directive.getName())) {
            // 服务端要用户接着说：开始新一轮语音请求，由服务端断句
            voiceRequest.beginVoiceRequest(true);
        } else {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "VoiceInputDeviceModule cannot handle the directive");
        }
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        return new HashMap<>();
    }

    @Override
    public void release() {
        removeActiveRunnable();
        wakeUpWord = null;
    }
}
