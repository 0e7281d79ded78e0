/*
 * Exposes the SDK's operations as a thin layer over one DcsSdkImpl and its DcsFramework. Most
 * methods either look up a device module by its namespace string or read a framework field, then
 * forward the call, dropping null listeners and empty strings before they reach the SDK. Text,
 * speak and offline-speak requests share one order: stop current output, cancel the running voice
 * request, and send only inside that cancellation's success callback. Speaker control has three
 * levels of strength: stopSpeaker clears dispatch and stops players; interruptSpeaker pauses
 * alerts, drops pending input runnables and pauses players; pauseSpeaker adds a pause-all flag
 * that resumeSpeaker clears before looking for something to play.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IDirectiveIntercepter;
import com.baidu.duer.dcs.api.IFinishedDirectiveListener;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.ISwitchAsrNearFarListener;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.player.ITTSPositionInfoListener;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.ces.CESImpl;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.devicemodule.alerts.AlertsDeviceModule;
import com.baidu.duer.dcs.devicemodule.custominteraction.CustomUserInteractionDeviceModule;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.internalapi.IInteractionStrategy;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.smarthome.ISmartHomeManager;
import com.baidu.duer.dcs.framework.upload.contact.IUpload;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.tts.TtsImpl;
import com.baidu.duer.dcs.tts.TtsParam;
import com.baidu.duer.dcs.util.TtsInfoHelper;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.wakeup.WakeupAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *  对外输出的api
 */
public class InternalApi {
    /**
     * The SDK core that every method forwards to; it is set once in the constructor and never
     * replaced.
     */
    private final DcsSdkImpl dcsSdkImpl;

    public InternalApi(DcsSdkImpl dcsSdkImpl) {
        this.dcsSdkImpl = dcsSdkImpl;
    }

    /**
     * Null or empty text returns before anything is stopped. Otherwise output is stopped even if
     * the text-input module turns out to be missing, in which case nothing is sent.
     */
    public void sendQuery(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        stopSpeaker();

        final TextInputDeviceModule textInputModule = (TextInputDeviceModule) dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.text_input");
        if (textInputModule != null) {
            // The query is sent only from onSucceed, so it never reaches the server while the old
            // voice request is still being cancelled. IDLE is fired again after sending, on top of
            // the IDLE already fired by stopSpeaker.
            dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    textInputModule.sendTextInputEvent(text);
                    dcsSdkImpl.fireDialogState(IDialogStateListener.DialogState.IDLE);
                }
            });
        }
    }

    /**
     * Same stop-then-cancel-then-send order as sendQuery, but the text goes to the custom user
     * interaction module and no extra dialog state is fired after sending.
     */
    public void speakRequest(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        stopSpeaker();

        final CustomUserInteractionDeviceModule customModule = (CustomUserInteractionDeviceModule) dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.extensions.custom_user_interaction");
        if (customModule != null) {
            dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    customModule.speakRequested(text);
                }
            });
        }
    }

    /**
     * No device module is involved here: after cancellation succeeds, the text goes to the SDK's
     * offline speak request object.
     */
    public void speakOfflineRequest(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        stopSpeaker();
        dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
            @Override
            public void onSucceed() {
                dcsSdkImpl.getSpeakOfflineRequest().request(text);
            }
        });
    }

    /**
     * Stops all output and clears what is queued. It also always fires IDLE, even when nothing was
     * playing, so listeners see the same state after every stop.
     */
    public void stopSpeaker() {
        DcsFramework framework = dcsSdkImpl.getFramework();
        // The response queue is emptied before the players are stopped, so no queued response is
        // left waiting to be dispatched once playback has ended.
        framework.dcsResponseDispatcher.interruptDispatch(); //清空队列
        framework.multiChannelMediaPlayer.stopAll(); //停止所有声音
        SpeakOfflineRequest offlineRequest = dcsSdkImpl.getSpeakOfflineRequest();
        // The offline request may not exist, so it is stopped only when present.
        if (offlineRequest != null) {
            offlineRequest.stop();
        }
        dcsSdkImpl.fireDialogState(IDialogStateListener.DialogState.IDLE);
    }

    /**
     * Does everything interruptSpeaker does and then sets the player-wide pause flag. Only that
     * flag separates a pause from an interrupt, and resumeSpeaker is what clears it.
     */
    public void pauseSpeaker() {
        interruptSpeaker();
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.setPauseAll(true); //暂停播放所有声音
    }

    public void interruptSpeaker() {
        // Each lookup is checked with instanceof, so a missing module and a module of another type
        // are both skipped instead of throwing.
        BaseDeviceModule baseDeviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.alerts");
        AlertsDeviceModule alertsDeviceModule = null;
        if (baseDeviceModule instanceof AlertsDeviceModule) {
            alertsDeviceModule = (AlertsDeviceModule) baseDeviceModule;
        }

        if (alertsDeviceModule != null) {
            alertsDeviceModule.setPauseAll(true);
        }

        baseDeviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.voice_input");
        VoiceInputDeviceModule voiceInputDeviceModule = null;
        if (baseDeviceModule instanceof VoiceInputDeviceModule) {
            voiceInputDeviceModule = (VoiceInputDeviceModule) baseDeviceModule;
        }

        if (voiceInputDeviceModule != null) {
            // Pending active runnables are removed from both voice input and text input. Because
            // resumeSpeaker does not restore them, work scheduled by an interrupted input does not
            // come back on resume.
            voiceInputDeviceModule.removeActiveRunnable();
        }

        baseDeviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.text_input");
        TextInputDeviceModule textInputDeviceModule = null;
        if (baseDeviceModule instanceof TextInputDeviceModule) {
            textInputDeviceModule = (TextInputDeviceModule) baseDeviceModule;
        }

        if (textInputDeviceModule != null) {
            textInputDeviceModule.removeActiveRunnable();
        }

        // Players are paused only after alerts and inputs have been quieted.
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.pauseAll();
    }

    /**
     * Undoes the pause flags set by interruptSpeaker and pauseSpeaker, on alerts first and then on
     * players, and then asks the player to find something to play.
     */
    public void resumeSpeaker() {
        BaseDeviceModule baseDeviceModule = dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.alerts");
        AlertsDeviceModule alertsDeviceModule = null;
        if (baseDeviceModule instanceof AlertsDeviceModule) {
            alertsDeviceModule = (AlertsDeviceModule) baseDeviceModule;
        }

        if (alertsDeviceModule != null) {
            alertsDeviceModule.setPauseAll(false);
        }
        // The pause flag is cleared before findToPlay, so that search runs with pausing already
        // switched off.
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.setPauseAll(false);
        dcsSdkImpl.getFramework().multiChannelMediaPlayer.findToPlay();
    }

    public void updateOnlineTtsInfo(String accessToken, TtsOnlineInfo info, TtsInfoHelper.IUpdateTtsCallback callback) {
        // A new helper is created for each call, and the result arrives through the callback. It
        // sends the SDK's client id and the signed-in token (HttpConfig's).
        TtsInfoHelper helper = new TtsInfoHelper();
        helper.updateOnlineTtsInfo(dcsSdkImpl.getClientId(), info, callback);
    }

    public void stopWakeup(IStopWakeupListener listener) {
        dcsSdkImpl.stopWakeup(listener);
    }

    public void startWakeup() {
        dcsSdkImpl.startWakeup();
    }

    public AbsDcsClient getDcsClient() {
        return dcsSdkImpl.getFramework().getDcsClient();
    }

    public BaseAudioInput getAudioInput() {
        return dcsSdkImpl.getAudioInput();
    }

    /**
     * An empty or null namespace throws IllegalArgumentException rather than returning null. What
     * a non-empty namespace that is not registered returns is decided by the framework.
     */
    public BaseDeviceModule getDeviceModule(String nameSpace) {
        if (TextUtils.isEmpty(nameSpace)) {
            throw new IllegalArgumentException("namespace  is isEmpty");
        }
        return dcsSdkImpl.getFramework().getDeviceModule(nameSpace);
    }

    /**
     * Same empty-namespace rule as getDeviceModule.
     */
    public void removeDeviceModule(String nameSpace) {
        if (TextUtils.isEmpty(nameSpace)) {
            throw new IllegalArgumentException("namespace  is isEmpty");
        }
        dcsSdkImpl.getFramework().removeDeviceModule(nameSpace);
    }

    public IMessageSender getMessageSender() {
        return dcsSdkImpl.getFramework().messageSender;
    }

    public IWakeupAgent getWakeupAgent() {
        return dcsSdkImpl.getWakeupAgent();
    }

    /**
     * The module's volume is divided by 100 to give a fraction; for example, 65 becomes 0.65.
     */
    public float getCurrentVolume() {
        return dcsSdkImpl.speakerControllerDeviceModule.getVolume() / 100f;
    }

    /**
     * Both ends of the range are inclusive, so 0 and 1 pass, while -0.1 or 1.2 throw. The value is
     * passed to the module exactly as given.
     */
    public void setVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("volume must [0-1]");
        }

        dcsSdkImpl.speakerControllerDeviceModule.setVolume(volume);
    }

    /**
     * A null command is ignored and nothing is sent.
     */
    public void sendCommandIssuedEvent(PlaybackControllerDeviceModule.CommandIssued commandIssued) {
        if (commandIssued != null) {
            dcsSdkImpl.playbackControllerDeviceModule.handlePlaybackAction(commandIssued);
        }
    }

    /**
     * The ID comes from CommonUtil, not from the SDK instance, so it can be read without the
     * framework.
     */
    public String getDeviceID() {
        return CommonUtil.getDeviceUniqueID();
    }

    /**
     * There are two overloads: one takes a built Event and the other a raw JSON dialog request
     * body. Both go to the framework's sendEvent with the response callback.
     */
    public void postEvent(Event event, IResponseListener callback) {
        dcsSdkImpl.getFramework().sendEvent(event, callback);
    }

    public void postEvent(JSONObject dialogRequestBody, IResponseListener callback) {
        dcsSdkImpl.getFramework().sendEvent(dialogRequestBody, callback);
    }

    /**
     * Feeds the directive into the framework's core handling path, as if it had arrived from the
     * server.
     */
    public void handleDirective(Directive directive) {
        dcsSdkImpl.getFramework().handleDirectiveCore(directive);
    }

    /**
     * Null listeners are ignored. The same guard is used by every add/remove listener pair below.
     */
    public void addDirectiveReceivedListener(IDirectiveReceivedListener directiveReceivedListener) {
        if (directiveReceivedListener != null) {
            dcsSdkImpl.getFramework().addDirectiveReceivedListener(directiveReceivedListener);
        }

    }

    public void removeDirectiveReceivedListener(IDirectiveReceivedListener directiveReceivedListener) {
        if (directiveReceivedListener != null) {
            dcsSdkImpl.getFramework().removeDirectiveReceivedListener(directiveReceivedListener);
        }
    }

    /**
     * Unlike the listener methods, this one has no null check, so null is forwarded to the
     * framework as given.
     */
    public void setDirectiveIntercepter(IDirectiveIntercepter directiveIntercepter) {
        dcsSdkImpl.getFramework().setDirectiveIntercepter(directiveIntercepter);
    }

    public void addRequestBodySentListener(IDcsRequestBodySentListener requestBodySentListener) {
        if (requestBodySentListener != null) {
            dcsSdkImpl.getFramework().addRequestBodySentListener(requestBodySentListener);
        }
    }

    //移除标准事件发送监听
    public void removeRequestBodySentListener(IDcsRequestBodySentListener requestBodySentListener) {
        if (requestBodySentListener != null) {
            dcsSdkImpl.getFramework().removeRequestBodySentListener(requestBodySentListener);
        }
    }

    public Location.LocationHandler getLocationHandler() {
        return dcsSdkImpl.getFramework().getLocation().getLocationHandler();
    }

    /**
     * Registers the handler on the framework's Location. getLocationHandler reads the handler back
     * from the same object.
     */
    public void setLocationHandler(Location.LocationHandler handler) {
        dcsSdkImpl.getFramework().getLocation().registerLocationHandler(handler);
    }

    /**
     * Mode 4 is rejected with a RuntimeException. Every other int is forwarded without a range
     * check.
     */
    public void setAsrMode(int mode) {
        if (mode == 4) {
            throw new RuntimeException("not support , temp !");
        }
        dcsSdkImpl.setAsrMode(mode);
    }

    public void setInteractionStrategy(IInteractionStrategy interactionStrategy) {
        dcsSdkImpl.setInteractionStrategy(interactionStrategy);
    }

    public void initWakeUp() {
        dcsSdkImpl.initWakeUp();
    }

    public void uninitWakeUp(IStopWakeupListener listener) {
        dcsSdkImpl.uninitWakeUp(listener);
    }

    /**
     * The static switch is written first, so the setting is kept even when no wakeup agent exists
     * yet. A live agent is updated as well.
     */
    public void setSupportOneshot(boolean isOneShot) {
        OneshotSwitch.isOneshot = isOneShot;

        if (dcsSdkImpl != null && dcsSdkImpl.getWakeupAgent() != null) {
            dcsSdkImpl.getWakeupAgent().setSupportOneShot(isOneShot);
        }
    }

    /**
     * A null listener means login is not started at all.
     */
    public void login(ILoginListener loginListener) {
        if (loginListener != null) {
            dcsSdkImpl.login(loginListener);
        }
    }

    public IUpload getUpload() {
        return dcsSdkImpl.getUpload();
    }

    public ISmartHomeManager getSmartHomeManager() {
        return dcsSdkImpl.getSmartHomeManager();
    }

    /**
     * A null or empty bot name is ignored.
     */
    public void setDebugBot(String botName) {
        if (TextUtils.isEmpty(botName)) {
            return;
        }
        dcsSdkImpl.setDebugBot(botName);
    }

    public void addErrorListener(IErrorListener errorListener) {
        if (errorListener != null) {
            dcsSdkImpl.addErrorListener(errorListener);
        }
    }

    public void removeErrorListener(IErrorListener errorListener) {
        if (errorListener != null) {
            dcsSdkImpl.removeErrorListener(errorListener);
        }
    }


    public void logout() {
        dcsSdkImpl.logout();
    }

    public void addAudioPlayListener(IMediaPlayer.IMediaPlayerListener speakerListener) {
        if (speakerListener != null) {
            dcsSdkImpl.addAudioPlayListener(speakerListener);
        }
    }

    public void removeAudioPlayListener(IMediaPlayer.IMediaPlayerListener speakerListener) {
        if (speakerListener != null) {
            dcsSdkImpl.removeAudioPlayListener(speakerListener);
        }
    }

    public void addFinishedDirectiveListener(IFinishedDirectiveListener finishedDirectiveListener) {
        if (finishedDirectiveListener != null) {
            dcsSdkImpl.addFinishedDirectiveListener(finishedDirectiveListener);
        }
    }

    public void removeFinishedDirectiveListener(IFinishedDirectiveListener finishedDirectiveListener) {
        if (finishedDirectiveListener != null) {
            dcsSdkImpl.removeFinishedDirectiveListener(finishedDirectiveListener);
        }

    }

    /**
     * Returns the provider field of the SDK directly, without any lookup.
     */
    public IDcsInternalProvider getDcsInternalProvider() {
        return dcsSdkImpl.internalProvider;
    }

    /**
     * A null listener or a missing voice-output module both make this a no-op. The remove method
     * below follows the same rule.
     */
    public void addTTSPositionInfoListener(ITTSPositionInfoListener ttsPositionInfoListener) {
        if (ttsPositionInfoListener != null) {
            VoiceOutputDeviceModule module = (VoiceOutputDeviceModule) dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.voice_output");
            if (module != null) {
                module.addTTSPositionInfoListener(ttsPositionInfoListener);
            }
        }
    }

    public void removeTTSPositionInfoListener(ITTSPositionInfoListener ttsPositionInfoListener) {
        if (ttsPositionInfoListener != null) {
            VoiceOutputDeviceModule module = (VoiceOutputDeviceModule) dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.voice_output");
            if (module != null) {
                module.removeTTSPositionInfoListener(ttsPositionInfoListener);
            }
        }
    }

    /**
     * Leaving a multi-scene is done by having the system module send its exited event. If the
     * module is missing, nothing happens.
     */
    public void exitMultiScene() {
        SystemDeviceModule systemDeviceModule = (SystemDeviceModule) dcsSdkImpl.getFramework().getDeviceModule("ai.dueros.device_interface.system");
        if (systemDeviceModule != null) {
            systemDeviceModule.sendExitedEvent();
        }

    }

    public IOauth getOauth() {
        return dcsSdkImpl.getOauth();
    }

    /**
     * Logged in here simply means the SDK reports that its token has not expired.
     */
    public boolean isLogin() {
        return !dcsSdkImpl.isTokenExpired();
    }

    /**
     * The listener is attached in two places, every framework media player and the wakeup media
     * player. The remove method below detaches it from both, and the two must stay mirrored.
     */
    public void addListenerToAllMediaPlayer(IMediaPlayer.IMediaPlayerListener mediaPlayerListener) {
        if (mediaPlayerListener != null) {
            dcsSdkImpl.getFramework().multiChannelMediaPlayer.addListenerToAllMediaPlayer(mediaPlayerListener);
            dcsSdkImpl.addWakeUpMediaPlayerListener(mediaPlayerListener);
        }
    }

    public void removeListenerToAllMediaPlayer(IMediaPlayer.IMediaPlayerListener mediaPlayerListener) {
        if (mediaPlayerListener != null) {
            dcsSdkImpl.getFramework().multiChannelMediaPlayer.removeAllMediaPlayerListener(mediaPlayerListener);
            dcsSdkImpl.removeListenerToWakeupMediaPlayerListener(mediaPlayerListener);
        }
    }

    public void addNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        if (nearAsrEndListener != null) {
            dcsSdkImpl.addNearAsrEndListener(nearAsrEndListener);
        }
    }

    public void removeNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        if (nearAsrEndListener != null) {
            dcsSdkImpl.removeNearAsrEndListener(nearAsrEndListener);
        }
    }

    /**
     * With a wakeup agent the order is: stop wakeup, release the agent, cancel the voice request,
     * switch to near, then call onEnd. Without an agent, only the cancel, switch and onEnd steps
     * run.
     */
    public void switchAsrToNear(final BaseAudioRecorder recorder,
                                final ISwitchAsrNearFarListener listener) {
        final WakeupAgent wakeupAgent = (WakeupAgent) getWakeupAgent();
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(new IStopWakeupListener() {
                @Override
                public void onStopWakeup() {
                    // The agent is released only after the stop has been confirmed through the
                    // callback, and before the recorder is switched.
                    wakeupAgent.release();
                    dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                        @Override
                        public void onSucceed() {
                            dcsSdkImpl.switchAsrToNear(recorder);
                            if (listener != null) {
                                listener.onEnd();
                            }
                        }
                    });
                }
            });
        } else {
            dcsSdkImpl.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    dcsSdkImpl.switchAsrToNear(recorder);
                    if (listener != null) {
                        listener.onEnd();
                    }
                }
            });
        }

    }

    /**
     * Runs synchronously with no voice-request cancellation: it switches the recorder,
     * reinitialises wakeup, and calls onEnd as soon as initWakeUp returns.
     */
    public void switchAsrToFar(BaseAudioRecorder recorder, ISwitchAsrNearFarListener listener) {
        dcsSdkImpl.switchAsrToFar(recorder);
        initWakeUp();
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Delegates with appId and licenseFile set to null, so those two parameters are left unset.
     */
    public TtsImpl initLocalTts(Context context, String pid, String key,
                                String apiKey, String secretKey) {
        return initLocalTts(context, pid, key, apiKey, secretKey, null, null);
    }

    public TtsImpl initLocalTts(Context context, String pid, String key,
                                String apiKey, String secretKey, String appId, String licenseFile) {
        // Passes -1 for the stream type, which the full overload treats as not set.
        return initLocalTts(context, -1, pid, key, apiKey, secretKey, appId, licenseFile);
    }

    /**
     * Builds a TtsParam that holds only the non-empty strings, then initialises the object from
     * TtsImpl.getInstance() with it and returns that object.
     */
    public TtsImpl initLocalTts(Context context, int audioStreamType, String pid, String key,
                                String apiKey, String secretKey, String appId, String licenseFile) {
        TtsImpl tts = TtsImpl.getInstance();
        TtsParam ttsParam = new TtsParam();
        if (!TextUtils.isEmpty(pid)) {
            ttsParam.setPid(pid);
        }
        if (!TextUtils.isEmpty(key)) {
            ttsParam.setKey(key);
        }
        if (!TextUtils.isEmpty(apiKey)) {
            ttsParam.setApikey(apiKey);
        }
        if (!TextUtils.isEmpty(secretKey)) {
            ttsParam.setSecretkey(secretKey);
        }
        if (!TextUtils.isEmpty(appId)) {
            ttsParam.setAppId(appId);
        }
        if (!TextUtils.isEmpty(licenseFile)) {
            ttsParam.setLicenseFile(licenseFile);
        }
        // -1 means keep the param's default stream type; any other int is set as given.
        if (audioStreamType != -1) {
            ttsParam.setAudioStreamType(audioStreamType);
        }
        tts.init(context, ttsParam);
        return tts;
    }

    /**
     * Stored statically in HttpConfig, not on this instance.
     */
    public void setBDuss(String BDUSS) {
        HttpConfig.setBDUSS(BDUSS);
    }

    public void setSpeakerStreamType(int type) {
        dcsSdkImpl.setSpeakerStreamType(type);
    }

    /**
     * LOLLIPOP is API 21. Older devices only get a warning log and the usage is not applied.
     */
    public void setSpeakerUsage(int streamUsage) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.wc("setSpeakerUsage is not supported below api 21");
            return;
        }
        dcsSdkImpl.setSpeakerUsage(streamUsage);
    }

    /**
     * The statistics component is created lazily. The first call finds none registered under the
     * simple name of ICES, creates a CESImpl and registers it, and later calls return that same
     * registered instance.
     */
    public ICES getStatistics() {
        ICES ces = (ICES) Router.instance().getComponent(ICES.class.getSimpleName());
        if (ces == null) {
            ces = new CESImpl();
            Router.instance().addComponent(ICES.class.getSimpleName(), ces);
        }

        return ces;
    }

    /**
     * 刷新Token成功后调用
     */
    public void refreshTokenSuccess(HashMap<String, String> authResponse, String clientId) {
        // 保存Token信息
        SimpleAccessTokenManager tokenManger = new SimpleAccessTokenManager();
        // The full auth response and the client id are both stored before the access token is
        // checked, so they are saved even when the token is missing.
        tokenManger.storeTokenInfo(authResponse);
        // 存储 Client Id
        OauthSPUtil.put(SystemServiceManager.getAppContext(), "client_id", clientId);

        String accessToken = authResponse.get("access_token");
        // An empty access token is only logged, and no reconnect is made.
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.ecf("accessToken", "accessToken is null.");
        } else {
            // 设置AccessToken 到 HttpConfig
            HttpConfig.setAccessToken(accessToken);
            // 重新建立长连接
            getDcsClient().startConnect();
        }
    }

    /** 获取当前请求ID **/
    public String getActiveDialogRequestId() {
        // Reads the ID from the framework's dialog request ID handler.
        return dcsSdkImpl.getFramework().dialogRequestIdHandler.getActiveDialogRequestId();
    }

}
