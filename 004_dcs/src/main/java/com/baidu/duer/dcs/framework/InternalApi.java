/*
 * Gives applications one entry point to a running SDK instance: each method forwards to the
 * DcsSdkImpl passed to the constructor, or to the DcsFramework, device modules, players and static
 * config classes reachable from it. Text, custom and offline speech requests share one sequence:
 * stop current speech, cancel any in-flight voice request, then do the work only in that cancel
 * callback. Playback control goes through the framework's multi-channel media player and the
 * alerts, voice-input and text-input device modules, which are looked up by namespace string. Most
 * listener add and remove methods drop null listeners before delegating. Config setters such as
 * the debug bot, BDUSS, the oneshot flag and the access token write static state that outlives
 * this object.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.AbsDcsClient;
import com.baidu.duer.dcs.api.BaseAudioInput;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IDirectiveIntercepter;
import com.baidu.duer.dcs.api.IFinishedDirectiveListener;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IOauth;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.ISwitchAsrNearFarListener;
import com.baidu.duer.dcs.api.IUnHandleDirectiveListener;
import com.baidu.duer.dcs.api.IUserDeviceListener;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.player.ITTSPositionInfoListener;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.followup.FollowUpManager;
import com.baidu.duer.dcs.devicemodule.alerts.AlertsDeviceModule;
import com.baidu.duer.dcs.devicemodule.custominteraction.CustomUserInteractionDeviceModule;
import com.baidu.duer.dcs.devicemodule.directive.InterDirectiveDeviceModule;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.internalapi.IInteractionStrategy;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.smarthome.ISmartHomeManager;
import com.baidu.duer.dcs.framework.upload.contact.IUpload;
import com.baidu.duer.dcs.http.HttpManager;
import com.baidu.duer.dcs.http.callback.HttpRequestErrorCallback;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.tts.ITts;
import com.baidu.duer.dcs.tts.SpeakOfflineRequest;
import com.baidu.duer.dcs.tts.TtsWrapper;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.Payload;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.DcsJsonProcessingException;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部接口
 */
@KeepClassAll
public class InternalApi {
    /**
     * The SDK instance behind every call; it is fixed at construction. Callers must pass a
     * non-null instance, because nearly every method dereferences it directly.
     */
    private final DcsSdkImpl dcsSdkImpl;

    public InternalApi(DcsSdkImpl dcsSdkimpl) {
        this.dcsSdkImpl = dcsSdkimpl;
    }

    /**
     * 文本输入，直接向服务器发送文本
     *
     * @param text 要发送的文本
     */
    public void sendQuery(String text) {
        // Wraps the text in a TextInputPayload and goes through the Payload overload, so plain
        // text gets the same stop, cancel and send sequence.
        sendQuery(new TextInputPayload(text));
    }

    /**
     * 发送的数据，指定发送的数据内容
     *
     * @param payload 要发送的数据
     */
    public void sendQuery(final Payload payload) {
        // A null payload returns before stopSpeaker, so nothing that is playing gets interrupted.
        if (payload == null) {
            return;
        }
        // Speech and dispatch are halted even when the text_input module lookup below fails; in
        // that case the query is dropped after playback has already stopped.
        stopSpeaker();

        final TextInputDeviceModule textInputDeviceModule =
                (TextInputDeviceModule) dcsSdkImpl.getFramework()
                        .getDeviceModule("ai.dueros.device_interface.text_input");
        if (textInputDeviceModule != null) {
            // The event is sent only from onSucceed, after the voice request has been cancelled,
            // so a text query never overlaps a voice capture. If cancellation never reports
            // success, the payload is never sent.
            dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    textInputDeviceModule.sendTextInputEvent(payload);
                    // The state is set to IDLE right after the payload is handed to the module,
                    // from inside the same callback.
                    dcsSdkImpl.fireDialogState(IDialogStateListener.DialogState.IDLE);
                }
            });
        }
    }

    public void speakRequest(final String text) {
        // Null or empty text returns before stopSpeaker, leaving current playback untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        stopSpeaker();

        // The text goes to the custom_user_interaction module, not the text-input module. If that
        // module is not registered, speech is stopped and nothing else happens.
        final CustomUserInteractionDeviceModule customUserInteractionDeviceModule =
                (CustomUserInteractionDeviceModule) dcsSdkImpl.getFramework()
                        .getDeviceModule("ai.dueros.device_interface.extensions.custom_user_interaction");
        if (customUserInteractionDeviceModule != null) {
            dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    // Runs only once the voice request has been cancelled, the same ordering rule
                    // that sendQuery uses.
                    customUserInteractionDeviceModule.speakRequested(text);
                }
            });
        }
    }

    /**
     * 离线语音播报接口，会打断当前播报。
     *
     * @param text 播报文案
     */
    public void speakOfflineRequest(final String text) {
        // Defaults to interrupting, so this overload behaves like the two-argument form called
        // with true.
        speakOfflineRequest(text, true);
    }

    /**
     * 离线语音播报接口。
     *
     * @param text      播报文案
     * @param interrupt 是否打断当前播报
     */
    public void speakOfflineRequest(final String text, boolean interrupt) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        LogUtil.ic("speakOfflineRequest, interrupt:" + interrupt);
        // With interrupt false, stopSpeaker is skipped. The same flag is still passed to
        // speakOfflineQuery, which decides how the new text relates to what is already speaking.
        if (interrupt) {
            stopSpeaker();
        }

        // Unlike sendQuery and speakRequest, no device module is looked up. The request is always
        // routed through voice-request cancellation before the offline engine is asked to speak.
        dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
            @Override
            public void onSucceed() {
                dcsSdkImpl.getSpeakOfflineRequest().speakOfflineQuery(text, interrupt);
            }
        });
    }

    /**
     * 停止播报
     */
    public void stopSpeaker() {
        // The order is: halt response dispatch, drop the SDK's pending active runnable, stop every
        // channel, and then stop the DIALOGUE channel by name. The offline TTS is stopped after
        // that, if it exists.
        final DcsFramework framework = dcsSdkImpl.getFramework();
        framework.dcsResponseDispatcher.interruptDispatch();
        dcsSdkImpl.removeActiveRunnable();
        framework.multiChannelMediaPlayer.stopAll();
        // DIALOGUE is stopped by name as well, right after stopAll, so this channel is explicitly
        // stopped whatever stopAll covers.
        framework.multiChannelMediaPlayer.stopChannel(MediaChannel.DIALOGUE.channelName);
        SpeakOfflineRequest speakOfflineRequest = dcsSdkImpl.getSpeakOfflineRequest();
        // A null offline-speech object simply means there is nothing to stop.
        if (speakOfflineRequest != null) {
            speakOfflineRequest.stop();
        }
        // The dialog state moves to IDLE only if it was SPEAKING. Other states, such as an ongoing
        // listen, are left as they are. The cast requires getVoiceRequest to return a
        // VoiceRequest.
        if (((VoiceRequest) dcsSdkImpl.getVoiceRequest()).getCurrentDialogState() ==
                IDialogStateListener.DialogState.SPEAKING) {
            dcsSdkImpl.fireDialogState(IDialogStateListener.DialogState.IDLE);
        }
    }

    /**
     * 暂停播报，先调用interruptSpeaker
     */
    public void pauseSpeaker() {
        // Does everything interruptSpeaker does, then marks the player as paused. resumeSpeaker
        // clears this flag again with setPaused(false).
        interruptSpeaker();
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.setPaused(true);
    }

    /**
     * 中断响铃和发音
     */
    public void interruptSpeaker() {
        // Each lookup is checked with instanceof, which turns both a missing module (null) and a
        // module of another type into a skipped step. The later casts cannot fail.
        BaseDeviceModule deviceModule =
                dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.alerts");
        AlertsDeviceModule alertsDeviceModule = null;
        if (deviceModule instanceof AlertsDeviceModule) {
            alertsDeviceModule = (AlertsDeviceModule) deviceModule;
        }
        if (alertsDeviceModule != null) {
            // Alerts are paused through the module's own flag, which resumeSpeaker resets to
            // false.
            alertsDeviceModule.setPauseAll(true);
        }
        deviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.voice_input");
        VoiceInputDeviceModule voiceInputDeviceModule = null;
        if (deviceModule instanceof VoiceInputDeviceModule) {
            voiceInputDeviceModule = (VoiceInputDeviceModule) deviceModule;
        }
        if (voiceInputDeviceModule != null) {
            // Pending runnables on both input modules are removed, so a queued follow-up action
            // from voice or text input does not fire while the speaker is interrupted.
            voiceInputDeviceModule.removeActiveRunnable();
        }
        deviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.text_input");
        TextInputDeviceModule textInputDeviceModule = null;
        if (deviceModule instanceof TextInputDeviceModule) {
            textInputDeviceModule = (TextInputDeviceModule) deviceModule;
        }
        if (textInputDeviceModule != null) {
            textInputDeviceModule.removeActiveRunnable();
        }
        // DIALOGUE is stopped, while the other channels are only paused on the next line. Resuming
        // therefore has no dialogue playback to pick up from this call.
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.stopChannel(MediaChannel.DIALOGUE.channelName);
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.pauseAll();
    }

    /**
     * 停止通道播放
     *
     * @param channel 通道
     */
    public void stopChannelMediaPlayer(MediaChannel channel) {
        // Looks up the player bound to the given channel. A missing player makes the call a no-op.
        DcsContext.ChannelMediaPlayer mp = dcsSdkImpl.getFramework().multiChannelMediaPlayer
                .getChannelMediaPlayer(channel);
        if (mp == null) {
            return;
        }

        // SPEAK gets the full stopSpeak handling, and AUDIO and ALERT are just stopped. Any other
        // channel matches default and is left playing.
        switch (channel) {
            case SPEAK:
                stopSpeak(mp);
                return;
            case AUDIO:
            case ALERT:
                mp.stop();
                return;
            default:
                break;
        }
    }

    /**
     * 停止动作
     *
     * @param mp mediaplayer
     */
    private void stopSpeak(DcsContext.ChannelMediaPlayer mp) {
        // Interrupts dispatch and stops only this player. Like stopSpeaker, it drops a SPEAKING
        // dialog state back to IDLE, but it leaves other channels and offline TTS alone.
        dcsSdkImpl.getFramework().dcsResponseDispatcher.interruptDispatch();
        mp.stop();
        if (((VoiceRequest) dcsSdkImpl.getVoiceRequest()).getCurrentDialogState() ==
                IDialogStateListener.DialogState.SPEAKING) {
            dcsSdkImpl.fireDialogState(IDialogStateListener.DialogState.IDLE);
        }
    }

    /**
     * 恢复
     */
    public void resumeSpeaker() {
        // Undoes interruptSpeaker's alert pause through the same instanceof-guarded lookup, then
        // clears the paused flag.
        BaseDeviceModule deviceModule =
                dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.alerts");
        AlertsDeviceModule alertsDeviceModule = null;
        if (deviceModule instanceof AlertsDeviceModule) {
            alertsDeviceModule = (AlertsDeviceModule) deviceModule;
        }
        if (alertsDeviceModule != null) {
            alertsDeviceModule.setPauseAll(false);
        }

        dcsSdkImpl.getFramework().multiChannelMediaPlayer.setPaused(false);
        // The cast makes the null literal bind to the resume overload that takes a
        // ChannelMediaPlayer. What null selects there is decided by the player.
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.resume((DcsContext.ChannelMediaPlayer) null);
    }

    /**
     * 停止唤醒
     *
     * @param listener listener
     */
    public void stopWakeup(IStopWakeupListener listener) {
        dcsSdkImpl.stopWakeup(listener);
    }

    /**
     * 设置回调，处理不了的指令会回调到这里。
     *
     * @param listener 回调
     */
    public void setUnHandleDirectiveListener(IUnHandleDirectiveListener listener) {
        // The framework is null-checked here, so setting the listener before the framework exists
        // is a silent no-op instead of a crash.
        DcsFramework framework = dcsSdkImpl.getFramework();
        if (framework != null) {
            framework.setUnHandleDirectiveListener(listener);
        }
    }

    /**
     * 启动唤醒
     */
    public void startWakeup() {
        dcsSdkImpl.startWakeup();
    }

    /**
     * 获取AbsDcsClient客户端
     *
     * @return dcsClient
     */
    public AbsDcsClient getDcsClient() {
        return dcsSdkImpl.getFramework().getDcsClient();
    }

    /**
     * 获取音频输入
     *
     * @return 音频输入
     */
    public BaseAudioInput getAudioInput() {
        return dcsSdkImpl.getAudioInput();
    }

    /**
     * 获取 DeviceModule 对象
     *
     * @param namespace namespace
     * @return DeviceModule
     */
    public BaseDeviceModule getDeviceModule(String namespace) {
        // A null or empty namespace throws IllegalArgumentException here, whereas listener methods
        // in this class silently ignore null arguments.
        if (TextUtils.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace  is isEmpty");
        }
        return dcsSdkImpl.getFramework().getDeviceModule(namespace);
    }

    /**
     * 获取所有 DeviceModule  Map
     *
     * @return ConcurrentHashMap<String, BaseDeviceModule>
     */
    public ConcurrentHashMap<String, BaseDeviceModule> getAllDeviceModule() {
        // Returns the map the framework hands back, keyed by namespace.
        return dcsSdkImpl.getFramework().getAllDeviceModule();
    }

    /**
     * 删除 DeviceModule 对象
     *
     * @param namespace namespace
     */
    public void removeDeviceModule(String namespace) {
        // Same empty-namespace check as getDeviceModule. Removal itself is done by the framework.
        if (TextUtils.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace  is isEmpty");
        }
        dcsSdkImpl.getFramework().removeDeviceModule(namespace);
    }


    /**
     * 获取IMessageSender,用来向服务器发送event消息
     *
     * @return IMessageSender
     */
    public IMessageSender getMessageSender() {
        // Reads the framework's messageSender field directly rather than through a getter.
        return dcsSdkImpl.getFramework().messageSender;
    }

    /**
     * 获取IWakeup
     *
     * @return IWakeupAgent
     */
    public IWakeupAgent getWakeupAgent() {
        return dcsSdkImpl.getWakeupAgent();
    }

    /**
     * 获取当前音量
     *
     * @return 当前音量
     */
    public float getCurrentVolume() {
        // Converts the module's volume to a fraction. For example, 50 gives 50 * 1f / 100 = 0.5.
        // Multiplying by 1f first forces float division, so an int volume does not truncate to 0.
        return dcsSdkImpl.speakerControllerDeviceModule.getVolume() * 1f / 100;
    }

    /**
     * 设置音量
     *
     * @param volume 音量[0-1]
     */
    public void setVolume(float volume) {
        // Values outside [0, 1] throw. For example, 1.2 is rejected, while 0 and 1 are accepted.
        // The fraction is passed to the module unchanged.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("volume must [0-1]");
        }
        dcsSdkImpl.speakerControllerDeviceModule.setVolume(volume);
    }

    /**
     * 设置是否全部静音
     *
     * @param isMute 是否全部静音
     */
    public void setMute(boolean isMute) {
        dcsSdkImpl.speakerControllerDeviceModule.setMute(isMute);
    }

    /**
     * 查看是否当前全局静音
     */
    public boolean isMuted() {
        return dcsSdkImpl.speakerControllerDeviceModule.isMuted();
    }

    /**
     * 发送播放控制命令事件
     *
     * @param commandIssued 播放控制命令
     */
    public void sendCommandIssuedEvent(PlaybackControllerDeviceModule.CommandIssued commandIssued) {
        // A null command is ignored; any other command is handled by the SDK's playback-controller
        // module.
        if (commandIssued != null) {
            dcsSdkImpl.playbackControllerDeviceModule.handlePlaybackAction(commandIssued);
        }
    }

    /**
     * 获取uniqueId
     *
     * @return uniqueId
     */
    public String getDeviceID() {
        // Comes from CommonUtil, not from the SDK instance, so it does not depend on this object's
        // state.
        return CommonUtil.getDeviceUniqueID();
    }


    /**
     * 发送event
     *
     * @param event            Event事件
     * @param responseListener IResponseListener
     */
    public void postEvent(Event event, IResponseListener responseListener) {
        // This overload and the next two each pass the caller's object to the matching framework
        // sendEvent overload (Event, JSONObject or String) together with the response listener.
        dcsSdkImpl.getFramework().sendEvent(event, responseListener);
    }


    /**
     * 发送event
     *
     * @param jsonObject       Event事件
     * @param responseListener IResponseListener
     */
    public void postEvent(JSONObject jsonObject, IResponseListener responseListener) {
        dcsSdkImpl.getFramework().sendEvent(jsonObject, responseListener);
    }

    /**
     * 发送event,内部已组装好json格式
     *
     * @param event            json事件
     * @param responseListener IResponseListener
     */
    public void postEventWithoutClientContexts(String event, IResponseListener responseListener) {
        // The string is passed as is, so the caller must supply the complete request JSON.
        dcsSdkImpl.getFramework().sendEvent(event, responseListener);
    }

    /**
     * 将string 的json转为 Directive 对象
     *
     * @param str Directive文本
     * @return directive对象
     * @throws JSONException json异常
     */
    public Directive parseDirective(String str) throws JSONException {
        // Malformed text makes the JSONObject constructor throw JSONException.
        JSONObject jsonObject = new JSONObject(str);
        JSONObject directiveObj = jsonObject.optJSONObject("directive");
        // A missing "directive" key, or one whose value is not an object, throws
        // DcsJsonProcessingException with the raw text. For example, {"event":{}} fails here,
        // while {"directive":{...}} passes on.
        if (directiveObj == null) {
            throw new DcsJsonProcessingException("Missing directive:" + str);
        }
        // The whole root object, not the inner directive, is handed to DcsResponseBody, and the
        // directive is read back from the parsed body.
        return DcsResponseBody.fromJSONObject(jsonObject).getDirective();
    }

    /**
     * 处理指令，一般用parseDirective将文本转为对象后可以调用此函数
     *
     * @param directive 指令
     */
    public void handleDirective(Directive directive) {
        // Feeds the directive straight into the framework's core handling; no network round trip
        // is involved.
        dcsSdkImpl.getFramework().handleDirectiveCore(directive);
    }

    /**
     * 添加指令回调
     *
     * @param listener IDirectiveReceivedListener
     */
    public void addDirectiveReceivedListener(IDirectiveReceivedListener listener) {
        // Null listeners are ignored here and in the matching remove method.
        if (listener != null) {
            dcsSdkImpl.getFramework().addDirectiveReceivedListener(listener);
        }
    }

    /**
     * 移除指令回调
     *
     * @param listener IDirectiveReceivedListener
     */
    public void removeDirectiveReceivedListener(IDirectiveReceivedListener listener) {
        if (listener != null) {
            dcsSdkImpl.getFramework().removeDirectiveReceivedListener(listener);
        }
    }

    /**
     * 设置指令拦截器
     *
     * @param directiveIntercepter IDirectiveIntercepter
     */
    public void setDirectiveIntercepter(IDirectiveIntercepter directiveIntercepter) {
        // Passes the interceptor to the framework unchecked.
        dcsSdkImpl.getFramework().setDirectiveInterceptor(directiveIntercepter);
    }

    /**
     * 添加请求体发送回调
     *
     * @param listener listener
     */
    public void addRequestBodySentListener(IDcsRequestBodySentListener listener) {
        if (listener != null) {
            dcsSdkImpl.getFramework().addRequestBodySentListener(listener);
        }
    }

    /**
     * 移除请求体发送回调
     *
     * @param listener listener
     */
    public void removeRequestBodySentListener(IDcsRequestBodySentListener listener) {
        if (listener != null) {
            dcsSdkImpl.getFramework().removeRequestBodySentListener(listener);
        }
    }

    /**
     * 获取位置信息
     *
     * @return LocationHandler
     */
    public Location.LocationHandler getLocationHandler() {
        // Reads the handler from the framework's Location object; setLocationHandler registers a
        // new one on that same object.
        return dcsSdkImpl.getFramework().getLocation().getLocationHandler();
    }

    /**
     * 设置位置信息
     *
     * @param locationHandler LocationHandler
     */
    public void setLocationHandler(Location.LocationHandler locationHandler) {
        dcsSdkImpl.getFramework().getLocation().registerLocationHandler(locationHandler);
    }

    /**
     * 设置asr方式
     *
     * @param asrMode asr方式
     */
    public void setAsrMode(int asrMode) {
        dcsSdkImpl.setAsrMode(asrMode);
    }

    /**
     * 设置交互策略
     *
     * @param wakeUpStrategy 交互策略
     */
    public void setInteractionStrategy(IInteractionStrategy wakeUpStrategy) {
        dcsSdkImpl.setInteractionStrategy(wakeUpStrategy);
    }

    /**
     * 初始化唤醒
     */
    public void initWakeUp() {
        dcsSdkImpl.initWakeUp();
    }

    /**
     * 释放唤醒
     *
     * @param listener listener
     */
    public void uninitWakeUp(IStopWakeupListener listener) {
        dcsSdkImpl.unInitWakeUp(listener);
    }

    /**
     * 接口设置是否支持oneshot
     *
     * @param oneshot oneshot
     */
    public void setSupportOneshot(boolean oneshot) {
        // The global oneshot flag is set first and unconditionally. The wakeup agent is updated
        // only when both the SDK and the agent exist.
        DcsGlobalConfig.isOneshot = oneshot;
        if (dcsSdkImpl != null && dcsSdkImpl.getWakeupAgent() != null) {
            dcsSdkImpl.getWakeupAgent().setSupportOneShot(oneshot);
        }
    }

    /**
     * 登录
     *
     * @param loginListener loginListener
     */
    public void login(ILoginListener loginListener) {
        // Login is started only with a non-null listener; passing null does nothing.
        if (loginListener != null) {
            dcsSdkImpl.login(loginListener);
        }
    }

    /**
     * 获取上传控制
     *
     * @return IUpload
     */
    public IUpload getUpload() {
        return dcsSdkImpl.getUpload();
    }

    /**
     * 获取智能家居处理类
     *
     * @return ISmartHomeManager
     */
    public ISmartHomeManager getSmartHomeManager() {
        return dcsSdkImpl.getSmartHomeManager();
    }

    /**
     * 设置测试bot
     *
     * @param botId 测试botid
     */
    public void setDebugBot(String botId) {
        // An empty bot id returns early, so any debug bot set earlier stays in HttpConfig.
        if (TextUtils.isEmpty(botId)) {
            return;
        }
        HttpConfig.setDebugBot(botId);
    }

    /**
     * 设置本地tts参数加载地址
     *
     * @param ttsParamUrl 参数地址
     */
    public void setLocalTtsParamUrl(String ttsParamUrl) {
        // Sets the URL on the SDK's shared TtsWrapper, the same wrapper that initLocalTts
        // initializes.
        dcsSdkImpl.getTtsWrapper().setTtsParamUrl(ttsParamUrl);
    }

    /**
     * 添加错误监听
     *
     * @param listener listener
     */
    public void addErrorListener(IErrorListener listener) {
        // Null listeners are skipped in both addErrorListener and removeErrorListener.
        if (listener != null) {
            dcsSdkImpl.addErrorListener(listener);
        }
    }

    /**
     * 移除添加错误监听
     *
     * @param listener listener
     */
    public void removeErrorListener(IErrorListener listener) {
        if (listener != null) {
            dcsSdkImpl.removeErrorListener(listener);
        }
    }


    /**
     * 手动调用注销
     */
    public void logout() {
        dcsSdkImpl.logout();
    }

    /**
     * 添加音频播放回调，允许多次添加。
     */
    public void addAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        // Null is ignored. The SDK holds the listeners, and add may be called more than once.
        if (listener != null) {
            dcsSdkImpl.addAudioPlayListener(listener);
        }
    }

    /**
     * 移除播放器回调
     *
     * @param listener listener
     */
    public void removeAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        if (listener != null) {
            dcsSdkImpl.removeAudioPlayListener(listener);
        }
    }


    /**
     * 添加指令处理情况回调
     *
     * @param finishedDirectiveListener listener
     */
    public void addFinishedDirectiveListener(IFinishedDirectiveListener finishedDirectiveListener) {
        if (finishedDirectiveListener != null) {
            // The listener goes to the module under the directive namespace. If no module is
            // registered, the call is a no-op. A module of another type there would make the cast
            // throw ClassCastException.
            BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                    .getDeviceModule("ai.dueros.device_interface.directive");
            if (deviceModule != null) {
                ((InterDirectiveDeviceModule) deviceModule).addFinishedDirectiveListener(
                        finishedDirectiveListener);
            }
        }
    }

    /**
     * 移除指令的处理情况回调
     *
     * @param finishedDirectiveListener listener
     */
    public void removeFinishedDirectiveListener(IFinishedDirectiveListener finishedDirectiveListener) {
        if (finishedDirectiveListener != null) {
            // Mirrors addFinishedDirectiveListener: same lookup, same no-op when the module is
            // absent.
            BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                    .getDeviceModule("ai.dueros.device_interface.directive");
            if (deviceModule != null) {
                ((InterDirectiveDeviceModule) deviceModule).removeFinishedDirectiveListener(
                        finishedDirectiveListener);
            }

        }
    }

    /**
     * 获取内部provider
     *
     * @return IDcsInternalProvider
     */
    public IDcsInternalProvider getDcsInternalProvider() {
        // Exposes the SDK's internalProvider field directly.
        return dcsSdkImpl.internalProvider;
    }


    /**
     * 添加TTS播放位置监听回调
     *
     * @param ttsPositionInfoListener ttsPositionInfoListener
     */
    public void addTTSPositionInfoListener(ITTSPositionInfoListener ttsPositionInfoListener) {
        if (ttsPositionInfoListener != null) {
            // TTS position listeners live on the voice_output module. A missing module drops the
            // listener silently, and a module of another type fails the cast.
            BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                    .getDeviceModule("ai.dueros.device_interface.voice_output");
            if (deviceModule != null) {
                ((VoiceOutputDeviceModule) deviceModule).addTTSPositionInfoListener(ttsPositionInfoListener);
            }
        }
    }

    /**
     * 移除TTS播放位置监听回调
     *
     * @param ttsPositionInfoListener ttsPositionInfoListener
     */
    public void removeTTSPositionInfoListener(ITTSPositionInfoListener ttsPositionInfoListener) {
        if (ttsPositionInfoListener != null) {
            // Mirrors the add method on the same voice_output module.
            BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                    .getDeviceModule("ai.dueros.device_interface.voice_output");
            if (deviceModule != null) {
                ((VoiceOutputDeviceModule) deviceModule).removeTTSPositionInfoListener(ttsPositionInfoListener);
            }
        }
    }

    /**
     * 退出多轮场景
     *
     * @param iResponseListener iResponseListener
     */
    public void exitMultiScene(IResponseListener iResponseListener) {
        // The exit event is sent by the system module. If that module is missing, nothing is sent
        // and the listener is never called.
        BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                .getDeviceModule("ai.dueros.device_interface.system");
        if (deviceModule != null) {
            ((SystemDeviceModule) deviceModule).sendExitedEvent(iResponseListener);
        }
    }

    /**
     * 获取IOauth的控制接口
     *
     * @return IOauth
     */
    public IOauth getOauth() {
        return dcsSdkImpl.getOauth();
    }

    /**
     * 判断是否登录成功
     *
     * @return boolean
     */
    public boolean isLogin() {
        // Login status is whatever the SDK's isValid reports.
        return dcsSdkImpl.isValid();
    }

    /**
     * 给所有播放器及唤醒播放器添加播放回调
     *
     * @param listener IMediaPlayerListener
     */
    public void addListenerToAllMediaPlayer(IMediaPlayer.IMediaPlayerListener listener) {
        if (listener != null) {
            // The listener is registered on the multi-channel player and on the wakeup player.
            // removeListenerToAllMediaPlayer removes it from both in the same order.
            dcsSdkImpl.getFramework().multiChannelMediaPlayer.addMediaPlayerListener(listener);
            dcsSdkImpl.addWakeUpMediaPlayerListener(listener);
        }
    }

    /**
     * 删除播放器回调listener
     *
     * @param listener IMediaPlayerListener
     */
    public void removeListenerToAllMediaPlayer(IMediaPlayer.IMediaPlayerListener listener) {
        if (listener != null) {
            dcsSdkImpl.getFramework().multiChannelMediaPlayer.removeMediaPlayerListener(listener);
            dcsSdkImpl.removeWakeupMediaPlayerListener(listener);
        }
    }

    /**
     * 近场asr结束的回调
     *
     * @param nearAsrEndListener nearAsrEndListener
     */
    public void addNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        if (nearAsrEndListener != null) {
            // Null is ignored; registration and removal are handled by the SDK.
            dcsSdkImpl.addNearAsrEndListener(nearAsrEndListener);
        }
    }

    /**
     * 移除近场asr结束回调
     *
     * @param nearAsrEndListener listener
     */
    public void removeNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        if (nearAsrEndListener != null) {
            dcsSdkImpl.removeNearAsrEndListener(nearAsrEndListener);
        }
    }

    /**
     * 切换到近场语音识别
     *
     * @param audioRecorder 使用的audiorecorder
     * @param listener      切换的回调
     */
    public void switchAsrToNear(BaseAudioRecorder audioRecorder, ISwitchAsrNearFarListener listener) {
        // Both switch methods pass the recorder and callback to the SDK, which reports the outcome
        // through the listener.
        dcsSdkImpl.switchAsrToNear(audioRecorder, listener);
    }

    /**
     * 切换到远场语音识别
     *
     * @param audioRecorder 使用的audiorecorder
     * @param listener      切换的回调
     */
    public void switchAsrToFar(BaseAudioRecorder audioRecorder, ISwitchAsrNearFarListener listener) {
        dcsSdkImpl.switchAsrToFar(audioRecorder, listener);
    }

    /**
     * 初始化离线语音合成
     *
     * @return 离线语音合成接口
     */
    public ITts initLocalTts(Context context, String pid, String key, String apiKey, String secretkey) {
        // Fills appId and licenseFile with null and delegates to the seven-argument overload.
        return initLocalTts(context, pid, key, apiKey, secretkey, null, null);
    }

    /**
     * 初始化离线语音合成
     *
     * @param licenseFile 离线合成鉴权文件，没有则传null
     * @return 离线语音合成接口
     */
    public ITts initLocalTts(Context context, String pid, String key,
                             String apiKey, String secretkey, String appId,
                             String licenseFile) {
        // Passes -1 as the stream type to the full overload, which forwards it unchanged to
        // TtsWrapper.init.
        return initLocalTts(context, -1, pid, key, apiKey, secretkey, appId, licenseFile);
    }

    /**
     * 初始化离线语音合成
     *
     * @param streamType  设置播放声音的类型
     * @param licenseFile 离线合成鉴权文件，没有则传null
     * @return 离线语音合成接口
     */
    public ITts initLocalTts(Context context, int streamType, String pid, String key,
                             String apiKey, String secretkey, String appId,
                             String licenseFile) {
        // Initializes the SDK's shared TtsWrapper and then returns its base TTS, so every overload
        // returns the engine held by that one wrapper.
        TtsWrapper ttsWrapper = dcsSdkImpl.getTtsWrapper();
        ttsWrapper.init(context, streamType, pid, key, apiKey, secretkey,
                appId, licenseFile);
        return ttsWrapper.getBaseTts();
    }

    /**
     * 设置BDuss
     *
     * @param bduss bduss
     */
    public void setBDuss(String bduss) {
        // Only a non-empty value that differs from the current HttpConfig.BDUSS does anything.
        // Setting the same value again causes no reconnect.
        if (!TextUtils.isEmpty(bduss) && !HttpConfig.BDUSS.equals(bduss)) {
            HttpConfig.setBDUSS(bduss);
            // Persisted under "dueros_bduss" in the app's preferences, alongside the in-memory
            // HttpConfig value.
            PreferenceUtil.put(SystemServiceManager.getAppContext(),
                    "dueros_bduss", bduss);
            // The connection is ended and then started, so it reopens with the new BDUSS.
            getDcsClient().endConnect();
            getDcsClient().startConnect();
        }
    }

    /**
     * 设置云端播放的音频流类型
     *
     * @param speakerStreamType 音频流类型
     */
    public void setSpeakerStreamType(int speakerStreamType) {
        // Delegates the stream type to the SDK with no validation here.
        dcsSdkImpl.setSpeakerStreamType(speakerStreamType);
    }

    /**
     * 设置云端播放的音频用途，api 21以下不支持
     *
     * @param speakerUsage 音频用途
     */
    public void setSpeakerUsage(int speakerUsage) {
        // Below API 21, the call is logged as a warning and ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.wc("setSpeakerUsage is not supported below api 21");
            return;
        }
        dcsSdkImpl.setSpeakerUsage(speakerUsage);
    }

    /**
     * 获取到Token
     *
     * @param accessTokenInfo 刷新后的token信息
     * @param clientId        拓展参数里的client_id
     */
    public void refreshTokenSuccess(HashMap<String, String> accessTokenInfo, String clientId) {
        // Token info and client id are stored before the access token is checked, so they are
        // saved even when the refresh yields no token.
        new SimpleAccessTokenManager().storeTokenInfo(accessTokenInfo);
        OauthSPUtil.put(SystemServiceManager.getAppContext(), "client_id", clientId);
        String accessToken = accessTokenInfo.get("access_token");
        // An empty access_token logs an error and stops before HttpConfig is updated or the
        // connection is started.
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.ecf("accessToken", "accessToken is null.");
            return;
        }
        HttpConfig.setAccessToken(accessToken);
        // Starts the connection with the new token; unlike setBDuss, endConnect is not called
        // first.
        getDcsClient().startConnect();
    }

    /**
     * 获取DialogRequestId
     *
     * @return 当前DialogRequestId
     */
    public String getActiveDialogRequestId() {
        // Read from the process-wide DialogRequestIdHandler singleton rather than from the SDK
        // instance.
        return DialogRequestIdHandler.getInstance().getActiveDialogRequestId();
    }

    /**
     * 主动打断Directive
     */
    public void interruptCurrentActiveDialogRequestId() {
        // The active id is interrupted once immediately and again in the cancel callback. That
        // way, whichever id is active once the voice request has finished cancelling is also
        // interrupted.
        DialogRequestIdHandler.getInstance().interruptCurrentActiveDialogRequestId();
        dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(true,
                new IVoiceRequestListener() {
                    @Override
                    public void onSucceed() {
                        DialogRequestIdHandler.getInstance().interruptCurrentActiveDialogRequestId();
                    }
                });
    }

    /**
     * 设置不依赖链接
     */
    public void setNotRelyOnConn() {
        // Clears a global flag, and no method in this class sets it back to true.
        DcsGlobalConfig.isRelyOnConnection = false;
    }

    /**
     * 设置用户设备的启用状态
     *
     * @param userDeviceMap 设备列表及要更改的状态
     */
    public void setUserDeviceEnabled(HashMap<String, Boolean> userDeviceMap,
                                     IUserDeviceListener listener) {
        // Both user-device methods delegate to the FollowUpManager singleton and report back
        // through the listener.
        FollowUpManager.getInstance().setFollowUpEnabled(userDeviceMap, listener);
    }

    /**
     * 获取用户设备状态
     *
     * @param changedDeviceIdList 设备列表
     */
    public void getUserDeviceStatus(ArrayList<String> changedDeviceIdList,
                                    IUserDeviceListener listener) {
        FollowUpManager.getInstance().getFollowUpStatus(changedDeviceIdList, listener);
    }

    /**
     * 设置多通道播放策略
     *
     * @param iMultiChannelStrategy 多通道播放策略接口
     */
    public void setMultiChannelStrategy(IMultiChannelStrategy iMultiChannelStrategy) {
        // The strategy is installed on the framework's multi-channel player, the same player that
        // the stop, pause and resume methods above drive.
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.setMultiChannelStrategy(iMultiChannelStrategy);
    }

    /**
     * 新增一个播放通道
     *
     * @param mediaPlayer 播放器
     * @param channelName 通道名称
     * @param priority    优先级
     * @return 新增的播放通道
     */
    public IChannelMediaPlayer addNewChannel(IMediaPlayer mediaPlayer, String channelName, int priority) {
        // Returns the channel object that the multi-channel player creates for the given player,
        // name and priority.
        return dcsSdkImpl.getFramework().multiChannelMediaPlayer.addNewChannel(mediaPlayer, channelName, priority);
    }

    /**
     * 手动解开等待渲染完成的指令队列阻塞
     *
     * @param radioToken token
     */
    public void setRenderFinish(String radioToken) {
        // An empty token is logged and ignored. The framework and its dispatcher are null-checked
        // before unblocking.
        if (TextUtils.isEmpty(radioToken)) {
            LogUtil.ic("setRenderFinish token is null!");
            return;
        }
        DcsFramework framework = dcsSdkImpl.getFramework();
        if (framework != null && framework.dcsResponseDispatcher != null) {
            framework.dcsResponseDispatcher.unBlockWaitRenderFinish(radioToken);
        }
    }

    /**
     * 设置HTTP请求错误的回调
     *
     * @param httpRequestErrorCallback 回调
     */
    public void setHttpRequestErrorCallback(HttpRequestErrorCallback httpRequestErrorCallback) {
        // Sets the callback on the HttpManager singleton, so it applies process-wide rather than
        // to this SDK instance.
        HttpManager.getInstance().setHttpRequestErrorCallback(httpRequestErrorCallback);
    }

    /**
     * 设置音色
     *
     * @param vid 音色vid
     */
    public void setVoiceIdInVoiceOutputClientContext(int vid) {
        BaseDeviceModule deviceModule = dcsSdkImpl.getFramework()
                .getDeviceModule("ai.dueros.device_interface.voice_output");
        // A missing voice_output module leaves the voice id unchanged; a module of another type
        // fails the cast.
        if (deviceModule != null) {
            ((VoiceOutputDeviceModule) deviceModule).setVoiceId(vid);
        }
    }

    /**
     * 手动解阻塞DialogId下的指令
     */
    public void unBlockDirectiveDispatcher() {
        DcsFramework framework = dcsSdkImpl.getFramework();
        // pollSpeak is called on the dispatcher before unBlockWithDialogIdThread. Unlike
        // setRenderFinish, neither the framework nor the dispatcher is null-checked here.
        framework.dcsResponseDispatcher.pollSpeak();
        framework.dcsResponseDispatcher.unBlockWithDialogIdThread();
    }
}
