package com.baidu.duer.dcs.devicemodule.voiceoutput;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.player.ITTSPositionInfoListener;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeechLifecyclePayload;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.VoiceOutputStatePayload;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 语音输出：在播报通道上播放 Speak 的音频，报告播报的开始、结束、继续与停止，
 * 并把 MarkSpeechProgress 交给播报进度监听。
 */
public class VoiceOutputDeviceModule extends BaseDeviceModule {
    private static final String TAG = "VoiceOutputDeviceModule";

    private final BaseAudioInput audioInput;
    private final IChannelMediaPlayer speakMediaPlayer;
    private final List<IVoiceOutputListener> voiceOutputListeners = new CopyOnWriteArrayList<>();
    private final List<ITTSPositionInfoListener> ttsPositionInfoListeners = new CopyOnWriteArrayList<>();
    private volatile String lastSpeakToken = "";
    private volatile boolean isSpeaking;
    private volatile boolean isPaused;

    public interface IVoiceOutputListener {
        void onVoiceOutputStarted();

        void onVoiceOutputFinished();

        void onVoiceOutputResume();

        void onVoiceOutputStop();
    }

    public VoiceOutputDeviceModule(BaseAudioInput audioInput, IChannelMediaPlayer speakMediaPlayer,
                                   IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
        this.audioInput = audioInput;
        this.speakMediaPlayer = speakMediaPlayer;
        speakMediaPlayer.addMediaPlayerListener(new IMediaPlayer.SimpleMediaPlayerListener() {
            @Override
            public void onPlaying() {
                if (isSpeaking && isPaused) {
                    isPaused = false;
                    for (IVoiceOutputListener listener : voiceOutputListeners) {
                        listener.onVoiceOutputResume();
                    }
                }
            }

            @Override
            public void onPaused() {
                if (isSpeaking) {
                    isPaused = true;
                }
            }

            @Override
            public void onStopped() {
                if (isSpeaking) {
                    isSpeaking = false;
                    for (IVoiceOutputListener listener : voiceOutputListeners) {
                        listener.onVoiceOutputStop();
                    }
                }
            }

            @Override
            public void onCompletion() {
                finishSpeech();
            }

            @Override
            public void onError(String error, IMediaPlayer.ErrorType errorType) {
                LogUtil.ec(TAG, "speak play error: " + error);
                finishSpeech();
            }
        });
    }

    @Override
    public ClientContext clientContext() {
        Header header = new Header(ApiConstants.NAMESPACE, ApiConstants.Events.SPEECHSTATE);
        return new ClientContext(header, new VoiceOutputStatePayload(lastSpeakToken,
                speakMediaPlayer.getCurrentPosition(), isSpeaking ? "PLAYING" : "FINISHED"));
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        String name = directive.getName();
        if (ApiConstants.Directives.Speak.NAME.equals(name)) {
            handleSpeak((SpeakPayload) directive.getPayload());
        } else if (ApiConstants.Directives.MarkSpeechProgress.NAME.equals(name)) {
            for (ITTSPositionInfoListener listener : ttsPositionInfoListeners) {
                listener.onPositionInfo((MarkSpeechProgressPayload) directive.getPayload());
            }
        } else {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "VoiceOutputDeviceModule cannot handle the directive");
        }
    }

    /**
     * A speak that arrives while the user is speaking is dropped; so is one without audio.
     */
    private void handleSpeak(SpeakPayload payload) {
        if (audioInput != null && audioInput.isRecording()) {
            LogUtil.dc(TAG, "recording, speak dropped");
            return;
        }
        if (payload.dcsStream == null) {
            LogUtil.wc(TAG, "speak without audio: " + payload);
            return;
        }
        lastSpeakToken = payload.token;
        isSpeaking = true;
        isPaused = false;
        for (IVoiceOutputListener listener : voiceOutputListeners) {
            listener.onVoiceOutputStarted();
        }
        sendSpeechEvent(ApiConstants.Events.SPEECHSTARTED);
        speakMediaPlayer.play(new IMediaPlayer.MediaResource(payload.dcsStream));
    }

    private void finishSpeech() {
        if (!isSpeaking) {
            return;
        }
        isSpeaking = false;
        sendSpeechEvent(ApiConstants.Events.SPEECHFINISHED);
        for (IVoiceOutputListener listener : voiceOutputListeners) {
            listener.onVoiceOutputFinished();
        }
    }

    private void sendSpeechEvent(String name) {
        Header header = new MessageIdHeader(ApiConstants.NAMESPACE, name);
        messageSender.sendEvent(new Event(header, new SpeechLifecyclePayload(lastSpeakToken)), null);
    }

    /**
     * 播报的音频解码出错：停止播报
     */
    public void handleError() {
        speakMediaPlayer.stop();
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        hashMap.put(getNameSpace() + ApiConstants.Directives.Speak.NAME, SpeakPayload.class);
        hashMap.put(getNameSpace() + ApiConstants.Directives.MarkSpeechProgress.NAME, MarkSpeechProgressPayload.class);
        return hashMap;
    }

    @Override
    public void release() {
        voiceOutputListeners.clear();
        ttsPositionInfoListeners.clear();
    }

    public void addVoiceOutputListener(IVoiceOutputListener listener) {
        voiceOutputListeners.add(listener);
    }

    public void removeVoiceOutputListener(IVoiceOutputListener listener) {
        voiceOutputListeners.remove(listener);
    }

    public void addTTSPositionInfoListener(ITTSPositionInfoListener listener) {
        ttsPositionInfoListeners.add(listener);
    }

    public void removeTTSPositionInfoListener(ITTSPositionInfoListener listener) {
        ttsPositionInfoListeners.remove(listener);
    }
}
