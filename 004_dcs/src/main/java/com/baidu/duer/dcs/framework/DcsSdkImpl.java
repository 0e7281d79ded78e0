/*
 * Assembles and runs the voice SDK's runtime: it links the network client, the audio input and
 * recorder, the device modules that handle server directives, the wake-up agent, login, and error
 * reporting. The constructor runs `initCes`, then `buildComponents` (link type, audio input,
 * framework, client), then `initialize` (provider, modules, voice request, listeners), and finally
 * posts logging and crash setup for three seconds later. `run` starts the connection. The init
 * listener fires once, either at the first CONNECTED status or at once for ASR modes 2 and 3.
 * Errors pass through `fireOnError` onto the main thread. Dialog state moves to SPEAKING or IDLE
 * from the voice-output, parse-end, error and decode-error callbacks, which share fields such as
 * `wakeupAgent`, `isAsring` and `isLoging`.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.androidsystemimpl.player.ConfigurableMediaPlayer;
import com.baidu.duer.dcs.androidsystemimpl.player.MediaPlayerImpl;
import com.baidu.duer.dcs.api.AbsDcsClient;
import com.baidu.duer.dcs.api.BaseAudioInput;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IOauth;
import com.baidu.duer.dcs.api.ISwitchAsrNearFarListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.api.OnInitListener;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.api.wakeup.IWakeupProvider;
import com.baidu.duer.dcs.api.wakeup.WakeUpWord;
import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.crab.CrabLiteManager;
import com.baidu.duer.dcs.devicemodule.alerts.AlertsDeviceModule;
import com.baidu.duer.dcs.devicemodule.audioplayer.AudioPlayerDeviceModule;
import com.baidu.duer.dcs.devicemodule.crablite.CrabLiteDeviceModule;
import com.baidu.duer.dcs.devicemodule.directive.InterDirectiveDeviceModule;
import com.baidu.duer.dcs.devicemodule.httprequest.HttpRequestDeviceModule;
import com.baidu.duer.dcs.devicemodule.notifications.PushServiceDeviceModule;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.speakcontroller.SpeakerControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.message.ExceptionEncounteredPayload;
import com.baidu.duer.dcs.devicemodule.system.message.SetEndPointPayload;
import com.baidu.duer.dcs.devicemodule.system.message.ThrowExceptionPayload;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.ces.CesContextImpl;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.internalapi.IInteractionStrategy;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.smarthome.ISmartHomeManager;
import com.baidu.duer.dcs.framework.smarthome.SmartHomeManagerImpl;
import com.baidu.duer.dcs.framework.upload.contact.IUpload;
import com.baidu.duer.dcs.framework.upload.contact.UploadImpl;
import com.baidu.duer.dcs.heartbeat.HeartBeat;
import com.baidu.duer.dcs.http.HttpManager;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.tts.SpeakOfflineRequest;
import com.baidu.duer.dcs.tts.TtsToSpeakDirectiveData;
import com.baidu.duer.dcs.tts.TtsWrapper;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.PayloadConfig;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.AudioCompressConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;
import com.baidu.duer.dcs.util.util.SpeedLogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.wakeup.WakeupAgent;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dcs sdk impl, it's entrance class of the dcs sdk
 */
@KeepClassAll
public class DcsSdkImpl implements IDcsSdk {
    private static final String TAG = "DcsSdk";
    /**
     * Delay in milliseconds before `initDelay`'s task runs on the main looper, so 3000 means three
     * seconds after construction.
     */
    private static final long INIT_DELAY_TIME = 3000;
    private VoiceInputDeviceModule voiceInputDeviceModule;
    private TextInputDeviceModule textInputDeviceModule;
    private SystemDeviceModule systemDeviceModule;
    private VoiceOutputDeviceModule voiceOutputDeviceModule;
    /**
     * A copy-on-write list, so `onError` and the text-request error path iterate over a snapshot,
     * and a listener that adds or removes listeners during dispatch does not break the loop.
     */
    private List<IErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private DcsFramework dcsFramework;
    private DcsSdkBuilder builder;
    private BaseAudioInput audioInput;
    private AudioRecorderManager audioRecorderManager;
    /**
     * Created in `initialize` before any module, because `addBuildInModules` takes its players,
     * sender, context and response dispatcher from this provider.
     */
    public DcsInternalProviderImpl internalProvider;
    private VoiceRequest voiceRequest;
    /**
     * The application context, read once at field initialization. CES setup, the crash manager and
     * the preference and OAuth stores use it.
     */
    private Context context = SystemServiceManager.getAppContext();
    private IUpload upload;
    /**
     * Bound to the main looper. Delayed init, decode-error handling, text error dispatch and
     * `runOnUiThread` posts all run here, and `release` drops every pending post at once.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinkFactory linkFactory;
    /**
     * Starts at 1. `run` only reports init before connecting when this is 2 or 3, and `setAsrMode`
     * copies new values into the global config and the voice request.
     */
    private int asrMode = 1;
    /**
     * True from the start of `login` until one of the OAuth callbacks runs. While it is set,
     * further `login` calls return at once.
     */
    private boolean isLoging;
    private AudioPlayerDeviceModule audioPlayerDeviceModule;
    /**
     * The last listener passed to `login`, kept so the voice request's error callback can start a
     * new login with it.
     */
    private ILoginListener loginListener;

    /**
     * Consumed once by `dispatchOnInit`, which nulls it after calling it, so later reconnections
     * do not report init again.
     */
    private OnInitListener initListener;
    private HeartBeat heartBeat;

    private WakeupAgent wakeupAgent;
    private IChannelMediaPlayer dialogMediaPlayer;
    private CrabLiteManager crabLiteManager;
    private AbsDcsClient dcsClient;
    private TtsWrapper ttsWrapper;
    private SpeakOfflineRequest speakOfflineRequest;
    private TtsToSpeakDirectiveData ttsToSpeakDirectiveData;
    private ICESContext cesContext;
    private IWakeupProvider wakeupProvider;
    /**
     * True between the voice request's `onBegin` and its `onEnd` or `onError`. `statisticWakeUp`
     * reads it to tell whether a wake-up interrupted a running request.
     */
    private boolean isAsring = false;
    public InternalApi internal;

    private IInteractionStrategy interactionStrategy;
    public SpeakerControllerDeviceModule speakerControllerDeviceModule;
    public PlaybackControllerDeviceModule playbackControllerDeviceModule;
    private ISmartHomeManager smartHomeManager;

    /**
     * Kept in a final field so that the same instance registered in `initDcsClient` can be removed
     * from the client in `release`. Audio exceptions go to `handleDecodeError`.
     */
    private final AbsDcsClient.AudioExceptionListener audioExceptionListener = new AbsDcsClient.AudioExceptionListener() {
        @Override
        public void onAudioException(String message) {
            handleDecodeError(message);
        }
    };

    /**
     * The order of these calls matters. `initialize` needs the framework and client that
     * `buildComponents` creates, and the delayed task reads `linkFactory` and the builder, so it
     * is scheduled last.
     */
    public DcsSdkImpl(DcsSdkBuilder builder) {
        this.builder = builder;
        initCes();
        buildComponents();
        initialize();
        initDelay();
    }

    /**
     * Defers file logging, speed logging and the optional crash manager to the main thread, three
     * seconds later. `release` cancels this task if it has not yet run.
     */
    private void initDelay() {
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                initLog();
                initSpeedLog();
                if (builder.isCrabEnable()) {
                    initCrab();
                }
            }
        }, INIT_DELAY_TIME);
    }

    /**
     * Delegates to the voice request, which `initialize` creates during construction, so it exists
     * whenever this can be called.
     */
    public void addNearAsrEndListener(INearAsrEndListener nearAsrEndListener) {
        voiceRequest.addNearAsrEndListener(nearAsrEndListener);
    }

    public void removeNearAsrEndListener(INearAsrEndListener nearAsrListener) {
        voiceRequest.removeNearAsrEndListener(nearAsrListener);
    }

    /**
     * 切换到普通的短音频
     */
    public void switchAsrToNear(final BaseAudioRecorder audioRecorder, final ISwitchAsrNearFarListener listener) {
        instanceWakeupAgent();
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(new IStopWakeupListener() {
                @Override
                public void onStopWakeup() {
                    // The agent is released inside the stop callback, so its release waits until
                    // wake-up has actually stopped.
                    wakeupAgent.release();
                    getVoiceRequest().cancelVoiceRequest(false, new IVoiceRequestListener() {
                        @Override
                        public void onSucceed() {
                            switchAsrToNear(audioRecorder);
                            wakeupAgent = null;
                            if (listener != null) {
                                listener.onEnd();
                            }
                        }
                    });
                }
            });
        } else {
            // The single-argument cancel overload is used here, unlike the two-argument call in
            // the wake-up branch.
            getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    switchAsrToNear(audioRecorder);
                    // The field is read when the cancel callback runs, not when the callback was
                    // registered, so any agent present by then is released and cleared.
                    if (wakeupAgent != null) {
                        wakeupAgent.release();
                        wakeupAgent = null;
                    }
                    if (listener != null) {
                        listener.onEnd();
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously: it installs far-mode input, then `initWakeUp`, which returns early if
     * the current agent already initialized, and then reports `onEnd`.
     */
    public void switchAsrToFar(BaseAudioRecorder audioRecorder, ISwitchAsrNearFarListener listener) {
        switchAsrToFar(audioRecorder);
        initWakeUp();
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * 切换到普通的短音频
     */
    public void switchAsrToNear(BaseAudioRecorder audioRecorder) {
        LogUtil.dc(TAG, "switchAsrToNear");
        voiceRequest.setCurrentNearMode(true);
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL
                || linkFactory.getLinkType() == LinkFactory.LinkType.DCS) {
            if (audioInput == null) {
                audioInput = linkFactory.createAudioInput(audioRecorder);
            }
        } else {
            audioInput = linkFactory.createAudioInput(audioRecorder);
        }
        voiceRequest.setAudioInput(audioInput);
        voiceInputDeviceModule.setAudioInput(audioInput);
        audioRecorderManager.setRecorder(audioRecorder);
        // Turns off wake-up recording, then stops and releases the recorder that the manager was
        // just given.
        audioRecorderManager.setEnableWakeUp(false);
        audioRecorderManager.stopRecord();
        audioRecorderManager.release();
    }

    /**
     * 切到长音频/低功耗
     */
    public void switchAsrToFar(BaseAudioRecorder audioRecorder) {
        LogUtil.dc(TAG, "switchAsrToFar");
        voiceRequest.setCurrentNearMode(false);
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL
                || linkFactory.getLinkType() == LinkFactory.LinkType.DCS) {
            if (audioInput == null) {
                audioInput = linkFactory.createAudioInput(audioRecorder);
            }
        } else {
            audioInput = linkFactory.createAudioInput(audioRecorder);
        }
        voiceRequest.setAudioInput(audioInput);
        voiceInputDeviceModule.setAudioInput(audioInput);
        audioRecorderManager.setRecorder(audioRecorder);
        if (wakeupProvider != null) {
            audioRecorderManager.enableWakeUpStartRecord(wakeupProvider.wakeAlways());
            voiceInputDeviceModule.setEnableWakeup(wakeupProvider.wakeAlways());
        }
    }

    /**
     * Releases and forgets the agent without calling `stopWakeup` first, unlike `unInitWakeUp`,
     * which waits for the stop callback.
     */
    public void releaseWakeupAgent() {
        if (wakeupAgent != null) {
            wakeupAgent.release();
            wakeupAgent = null;
        }
    }

    /**
     * 开始组装
     */
    private void buildComponents() {
        // The proxy settings are written to static fields of `HttpManager`, so they apply to HTTP
        // work in the whole process, not only to this instance.
        SdkConfigProvider sdkConfigProvider = builder.getSdkConfigProvider();
        if (sdkConfigProvider != null) {
            HttpProxy httpProxy = sdkConfigProvider.httpProxy();
            if (httpProxy != null) {
                HttpManager.proxyIp = httpProxy.proxyIp;
                HttpManager.proxyPort = httpProxy.proxyPort;
                HttpManager.isIgnoreCertificateError = httpProxy.isIgnoreCertificateError;
            }
        }
        ttsWrapper = new TtsWrapper();
        ttsToSpeakDirectiveData = new TtsToSpeakDirectiveData(ttsWrapper);

        BaseAudioRecorder audioRecorder = builder.getAudioRecorder();
        linkFactory = new LinkFactory();
        // Records the link type as a global string. For example, an ACL link stores
        // "android_sdk_v3_acl". Any type other than ACL or PUFFER falls through to the DCS string.
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL) {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_acl";
        } else if (linkFactory.getLinkType() == LinkFactory.LinkType.PUFFER) {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_puffer";
        } else {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_dcs";
        }
        LogUtil.dcf(TAG, "linkFactory:" + linkFactory.getLinkType());
        // The first audio input, built from the builder's recorder. The near and far switches may
        // later keep or replace it, depending on the link type.
        audioInput = linkFactory.createAudioInput(audioRecorder);

        audioRecorderManager = new AudioRecorderManager(audioRecorder);
        // Compression is flagged for DCS links, and PCM compression is set only when a config
        // provider exists.
        AudioCompressConfig.isDcs = linkFactory.getLinkType() == LinkFactory.LinkType.DCS;
        if (sdkConfigProvider != null) {
            AudioCompressConfig.setCompress(sdkConfigProvider.compressPCM());
        }
        // PUFFER links get no heartbeat. Every later use null-checks this field, and it is started
        // only after a successful login.
        if (linkFactory.getLinkType() != LinkFactory.LinkType.PUFFER) {
            heartBeat = new HeartBeat();
        }

        // The response dispatcher and message sender must exist before `initDcsClient`, which
        // passes the dispatcher to the link factory.
        dcsFramework = new DcsFramework();
        dcsFramework.createResponseDispatcher();
        dcsFramework.createMessageSender();
        dcsClient = initDcsClient();
        dcsFramework.setDcsClient(dcsClient);
    }

    /**
     * Runs from the delayed task. It builds the crash manager with fixed app identity strings, the
     * client id and the device's unique id, and logs the same values.
     */
    private void initCrab() {
        crabLiteManager = new CrabLiteManager(context);
        String appName = "com.baidu.duer.dcs";
        String appVersionName = "1.7.5.2-5700";
        String appVersionCode = "53";
        LogUtil.ic(TAG, "linkFactory:" + linkFactory.getLinkType());
        LogUtil.ic(TAG, "debug:false");
        LogUtil.ic(TAG, "versionName:" + appVersionName);
        LogUtil.ic(TAG, "versionCode:" + appVersionCode);
        LogUtil.ic(TAG, "CPU_ABI:" + Build.CPU_ABI);
        LogUtil.ic(TAG, "CommitID:faa431f");
        crabLiteManager.initCrab(appName, appVersionName, appVersionCode, false, getClientId(),
                CommonUtil.getDeviceUniqueID(), "faa431f");
    }

    /**
     * Runs first in the constructor and hands this instance to the CES context before any other
     * component exists.
     */
    private void initCes() {
        cesContext = new CesContextImpl(this);
        CES.init(context, cesContext);
    }

    /**
     * File logging keeps 10 files of at most 10485760 bytes each (10 MiB) and flushes every 5
     * entries. Debug output is off and the level comes from the global config.
     */
    private void initLog() {
        // 获取文件日志输出路径
        LogUtil.init(new LogUtil.Builder().setExtraFilePath(FileUtil.getDcsLogDirAbsolutePath())
                //保留文件个数
                .setFileNum(10)
                //每隔多少条log刷新一次
                .setFlushCount(5)
                //默认tag
                .setDefaultTag("DcsSdk")
                //日志文件限制size
                .setFileSize(10485760)
                // sdk日志开关
                .setDebug(false).setLogLevel(DcsGlobalConfig.LOG_LEVEL));
    }

    /**
     * Does nothing unless speed info is enabled. Otherwise it logs to the console and to 2 files
     * of 1 × 1024 × 1024 bytes (1 MiB) each, with a flush count of 0.
     */
    private void initSpeedLog() {
        if (!SpeedInfoUtil.OPEN) {
            return;
        }
        // 获取文件日志输出路径
        SpeedLogUtil.init(new SpeedLogUtil.Builder().setEnableLogToConsole(true)
                .setEnableLogToFile(true)
                .setExtraFilePath(FileUtil.getDcsSpeedLogDirAbsolutePath()).setFileNum(2).setFlushCount(0).setDefaultTag("DcsSdk")
                .setLogLevel(2)
                .setFileSize(1 * 1024 * 1024)
        );
    }

    /**
     * A null client from the factory throws, so the constructor fails instead of running without a
     * link. Both listener fields are already set when this runs, because field initializers
     * execute before the constructor body.
     */
    private AbsDcsClient initDcsClient() {
        AbsDcsClient client = linkFactory.createDcsClient(builder, dcsFramework.dcsResponseDispatcher,
                ttsToSpeakDirectiveData);
        if (client == null) {
            LogUtil.ecf(TAG, "initDcsClient dcsClient is null !");
            throw new RuntimeException("your link type is not correct.");
        }
        client.addAudioExceptionListener(audioExceptionListener);
        client.addConnectionStatusListener(connectionStatusListener);
        return client;
    }

    /**
     * Modules are added before the voice request exists. Module callbacks that use `voiceRequest`
     * read the field only when they fire, and the voice-input module receives the request at the
     * end of this method.
     */
    private void initialize() {
        internalProvider = new DcsInternalProviderImpl(dcsFramework.messageSender,
                dcsFramework.multiChannelMediaPlayer,
                dcsFramework.dcsResponseDispatcher);
        internal = new InternalApi(this);
        addBuildInModules();

        voiceRequest = new VoiceRequest(audioRecorderManager, dcsFramework, audioInput,
                asrMode, builder.getFrom(), getClientId(), linkFactory.getLinkType());
        voiceRequest.setVoiceRequestListener(new VoiceRequest.RequestListener() {
            @Override
            public void onBegin() {
                // Mirrors the agent's current wake-up status into the voice-input module, or
                // disables it when there is no agent.
                if (wakeupAgent != null) {
                    voiceInputDeviceModule.setEnableWakeup(wakeupAgent.getWakeUpStatus());
                } else {
                    voiceInputDeviceModule.setEnableWakeup(false);
                }
                isAsring = true;
                if (interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestStart();
                }
                systemDeviceModule.getProvider().userActivity();
            }

            @Override
            public void onEnd() {
                // `onError` already clears `isAsring` and reports the finish, so this guard keeps
                // a later `onEnd` from reporting the same finish a second time.
                if (isAsring && interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestFinished();
                }
                isAsring = false;
            }

            @Override
            public void onError(DcsErrorCode codeInfo) {
                isAsring = false;
                fireOnError(codeInfo);
                // Any sub-error except 3101 deactivates the dialog channel, and sub-error 10002
                // below starts a login with the stored listener. A login already in progress makes
                // that call return at once.
                if (codeInfo.subError != 3101) {
                    dialogMediaPlayer.setActive(false);
                }
                if (interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestFinished();
                }
                if (codeInfo.subError == 10002) {
                    login(loginListener);
                }
                systemDeviceModule.getProvider().userActivity();
            }
        });

        upload = new UploadImpl();
        // Decode errors from offline speech take the same path as audio exceptions from the
        // client.
        speakOfflineRequest = new SpeakOfflineRequest(ttsToSpeakDirectiveData, internalProvider.getResponseDispatcher(),
                new TtsToSpeakDirectiveData.IDecodeListener() {
                    @Override
                    public void onDecodeError(String error) {
                        handleDecodeError(error);
                    }

                    @Override
                    public void onDecodeFinish() {

                    }
                });
        // May be null. Every wake-up method checks it, and without it no wake-up agent is ever
        // created.
        wakeupProvider = builder.getWakeupProvider();
        smartHomeManager = new SmartHomeManagerImpl();

        // The default strategy, which `setInteractionStrategy` can replace. Later callbacks read
        // the field each time they run.
        interactionStrategy = new DefaultInteractionStrategy(this);
        voiceInputDeviceModule.setVoiceRequest(voiceRequest);
    }

    public ISmartHomeManager getSmartHomeManager() {
        return smartHomeManager;
    }

    /**
     * Posted to the main thread. Listeners get error 30000 with the message; because that call
     * runs on the main thread, it executes inline, before the dispatcher is touched. Then a
     * pending speak is polled, the dispatcher is unblocked, and voice output handles the error. If
     * the dialog was SPEAKING, it is forced to IDLE so it is not left speaking.
     */
    private void handleDecodeError(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.ec(TAG, "onAudioException:" + error);
                DcsErrorCode codeInfo = new DcsErrorCode(30000, error);
                fireOnError(codeInfo);
                dcsFramework.dcsResponseDispatcher.pollSpeak();
                dcsFramework.dcsResponseDispatcher.unBlockWithDialogIdThread();
                voiceOutputDeviceModule.handleError();
                LogUtil.ec(TAG, "voiceRequest.getCurrentDialogState:" + voiceRequest.getCurrentDialogState());
                if (voiceRequest.getCurrentDialogState() == IDialogStateListener.DialogState.SPEAKING) {
                    voiceRequest.fireDialogState(IDialogStateListener.DialogState.IDLE);
                }
            }
        });
    }

    public SpeakOfflineRequest getSpeakOfflineRequest() {
        return speakOfflineRequest;
    }

    /**
     * Modes 2 and 3 report init before the connection starts. Any other mode waits for the first
     * CONNECTED status. Calling `run` again stores a new listener, which can then fire once more.
     */
    @Override
    public void run(OnInitListener initListener) {
        this.initListener = initListener;
        if (asrMode == 2 || asrMode == 3) {
            // these modes report init without waiting for the connection
            dispatchOnInit();
        }
        dcsClient.startConnect();
    }

    private void dispatchOnInit() {
        if (initListener != null) {
            initListener.onInit();
            initListener = null;
        }
    }

    /**
     * Returns an empty id when either the builder or its config provider is missing, so callers
     * such as statistics and the crash setup always get a string.
     */
    public String getClientId() {
        if (builder == null || builder.getSdkConfigProvider() == null) {
            return "";
        }
        return builder.getSdkConfigProvider().clientId();
    }

    /**
     * Falls back to "android_sdk_v3" only when no builder is set.
     */
    public String getFrom() {
        if (builder == null) {
            return "android_sdk_v3";
        }
        return builder.getFrom();
    }

    public DcsSdkBuilder getBuilder() {
        if (builder == null) {
            return null;
        }
        return builder;
    }

    TtsWrapper getTtsWrapper() {
        return ttsWrapper;
    }

    /**
     * Clears error listeners and every pending main-thread post first, so queued error dispatches
     * and the delayed init do not run during teardown. The wake-up agent is stopped and released
     * but the field is not cleared. The client listener is removed before the client is released.
     * Tokens are reset, and CES is released only if it is still live.
     */
    @Override
    public void release() {
        LogUtil.ic(TAG, "release now!");
        if (crabLiteManager != null) {
            crabLiteManager.release();
        }
        errorListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
        speakOfflineRequest.release();
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(null);
            wakeupAgent.release();
        }
        voiceRequest.release();
        if (heartBeat != null) {
            heartBeat.release();
        }
        dcsClient.removeAudioExceptionListener(audioExceptionListener);
        dcsClient.release();
        dcsFramework.release();
        audioRecorderManager.release();
        HttpConfig.setAccessToken("");
        HttpConfig.setBDUSS("");
        if (!CES.isReleased()) {
            CES.release();
        }
        DcsGlobalConfig.puffer.clear();
        LogUtil.release();
        SpeedInfoUtil.getInstance().release();
    }

    public DcsFramework getFramework() {
        return dcsFramework;
    }

    /**
     * May create the agent as a side effect. Returns null when there is no provider or it does not
     * wake always.
     */
    public WakeupAgent getWakeupAgent() {
        instanceWakeupAgent();
        return wakeupAgent;
    }

    public InternalApi getInternalApi() {
        return internal;
    }

    /**
     * Returns early only when an agent exists and its init succeeded. Otherwise it creates and
     * initializes the agent if allowed. With a provider, it then sets wake-up recording to
     * `wakeAlways`, which turns it off when there is no agent.
     */
    public void initWakeUp() {
        if (wakeupAgent != null && wakeupAgent.isInitSuccess()) {
            LogUtil.dc(TAG, "switch-initWakeUp-return!");
            return;
        }
        instanceWakeupAgent();
        if (wakeupAgent != null) {
            wakeupAgent.initWakeUp();
        }
        if (wakeupProvider != null) {
            audioRecorderManager.enableWakeUpStartRecord(wakeupProvider.wakeAlways());
            if (voiceInputDeviceModule != null) {
                voiceInputDeviceModule.setEnableWakeup(wakeupProvider.wakeAlways());
            }
        }
    }

    /**
     * Does nothing if an agent exists or the provider does not wake always. The warning volume is
     * clamped to 0..1, so for example 1.4 becomes 1.0 and -0.2 becomes 0.0. The listener
     * registered here connects wake-up events to the strategy, the voice request and the modules.
     */
    private void instanceWakeupAgent() {// 根据WakeProvider创建WakeupAgent
        if (wakeupAgent != null) {
            return;
        }
        if (wakeupProvider == null || !wakeupProvider.wakeAlways()) {
            return;
        }
        BaseWakeup wakeup = wakeupProvider.wakeupImpl();
        int audioType = wakeupProvider.audioType();
        IMediaPlayer wakeupMediaPlayer = new MediaPlayerImpl(audioType);
        float warningVolume = wakeupProvider.volume();
        warningVolume = Math.min(1.0f, Math.max(warningVolume, 0.0f));
        wakeupMediaPlayer.setVolume(warningVolume);

        wakeupAgent = new WakeupAgent.Builder()
                .setWakeup(wakeup)
                .setMediaPlayer(wakeupMediaPlayer)
                .setWakeupProvider(wakeupProvider)
                .build();

        wakeupAgent.addWakeupAgentListener(new IWakeupAgent.SimpleWakeUpAgentListener() {
            @Override
            public void onInitWakeUpSucceed() {
                super.onInitWakeUpSucceed();
                if (interactionStrategy != null) {
                    interactionStrategy.onInitWakeUpFinished();
                }
            }

            @Override
            public void onWakeupSucceed(WakeUpWord wakeUpWord) {
                super.onWakeupSucceed(wakeUpWord);
                // Recorded before the cancel below, so the statistic still sees whether a request
                // was running.
                statisticWakeUp(wakeUpWord);

                // cancel the running request before the new dialog starts
                if (!voiceRequest.isCurrentNearMode()) {
                    voiceRequest.cancelVoiceRequest(false, null);
                }
                // Clears the same pending runnables that the listen-directive callback clears,
                // before the new dialog begins.
                voiceInputDeviceModule.removeActiveRunnable();
                voiceOutputDeviceModule.removeInactiveRunnable();
                textInputDeviceModule.removeActiveRunnable();

                // Ends any previous timing session and starts a new one, stamped with the wake-up
                // time.
                SpeedInfoUtil.getInstance().end();
                SpeedInfoUtil.getInstance().start();
                SpeedInfoUtil.getInstance().addMessage("wakeup_success", System.currentTimeMillis());

                // The word is marked unused before the voice-input module receives it.
                wakeUpWord.hasUsed = false;
                voiceInputDeviceModule.setWakeUpInfo(wakeUpWord);
                dcsFramework.multiChannelMediaPlayer.onWakeUp();
                // PUFFER links finish the wake-up here. On other links it finishes here only for
                // oneshot or when warning is disabled. Otherwise `onWarningCompleted` or
                // `onWarningError` finishes it with a null word, and both skip oneshot wake-ups to
                // avoid a second finish.
                if (linkFactory.getLinkType() == LinkFactory.LinkType.PUFFER) {
                    interactionStrategy.onWakeUpFinished(wakeUpWord);
                } else {
                    if (DcsGlobalConfig.isOneshot || !wakeupProvider.enableWarning()) {
                        // 如果是苟连按唤醒或者不开启wakewarning，需要手动调用onWakeUpFinished
                        if (interactionStrategy != null) {
                            interactionStrategy.onWakeUpFinished(wakeUpWord);
                        }
                    }
                }
            }

            @Override
            public void onWakeupFailed(DcsErrorCode codeInfo) {
                super.onWakeupFailed(codeInfo);
                // Any failure disables wake-up in the voice-input module. For error 80001, wake-up
                // is stopped, the agent is released and dropped, and `initWakeUp` builds a fresh
                // agent.
                voiceInputDeviceModule.setEnableWakeup(false);
                if (codeInfo.error == 80001) {// 唤醒引擎失效问题
                    stopWakeup(new IStopWakeupListener() {
                        @Override
                        public void onStopWakeup() {
                            wakeupAgent.release();
                            wakeupAgent = null;
                            initWakeUp();
                        }
                    });
                }
                // The error reaches listeners regardless of the restart, which finishes later in
                // its own callback.
                fireOnError(codeInfo);
            }

            @Override
            public void onWarningCompleted() {
                // Stamps the warning end for speed timing, then finishes the wake-up for
                // non-PUFFER, non-oneshot flows with no word.
                super.onWarningCompleted();
                SpeedInfoUtil.getInstance().addMessage("wakeupwarning_completed", System.currentTimeMillis());
                if (linkFactory.getLinkType() == LinkFactory.LinkType.PUFFER) {
                    // puffer already finished the wakeup in onWakeupSucceed
                } else {
                    // oneshot wakeups were already finished in onWakeupSucceed
                    if (!DcsGlobalConfig.isOneshot && interactionStrategy != null) {
                        interactionStrategy.onWakeUpFinished(null);
                    }
                }
            }

            @Override
            public void onWarningError(String message, IMediaPlayer.ErrorType errorType) {
                // A failed warning still finishes the wake-up, on the same rules as a completed
                // one, so the dialog does not stall.
                super.onWarningError(message, errorType);
                LogUtil.ecf(TAG, "onWarningError-error:" + message);
                if (linkFactory.getLinkType() == LinkFactory.LinkType.PUFFER) {
                    // puffer already finished the wakeup in onWakeupSucceed
                } else {
                    // oneshot wakeups were already finished in onWakeupSucceed
                    if (!DcsGlobalConfig.isOneshot && interactionStrategy != null) {
                        interactionStrategy.onWakeUpFinished(null);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no agent exists, and then the listener is never called. Otherwise, after
     * the stop completes, it releases the agent and disables wake-up in the module and the
     * recorder before notifying the listener.
     */
    public void unInitWakeUp(final IStopWakeupListener listener) {
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(new IStopWakeupListener() {
                @Override
                public void onStopWakeup() {
                    wakeupAgent.release();
                    wakeupAgent = null;
                    voiceInputDeviceModule.setEnableWakeup(false);
                    audioRecorderManager.setEnableWakeUp(false);
                    audioRecorderManager.stopRecord();
                    audioRecorderManager.release();
                    if (listener != null) {
                        listener.onStopWakeup();
                    }
                }
            });
        }
    }

    /**
     * Clears pending runnables in both input modules.
     */
    public void removeActiveRunnable() {
        voiceInputDeviceModule.removeActiveRunnable();
        textInputDeviceModule.removeActiveRunnable();
    }

    /**
     * Type 1 is reported when a voice request is in progress, 2 otherwise.
     */
    private void statisticWakeUp(WakeUpWord wakeUpWord) {
        int type = 2;
        if (isAsring) {
            type = 1;
        }
        DCSStatisticsImpl.getInstance().reportWakeUp(wakeUpWord.getWord(), wakeUpWord.getOneshot(), type, System.currentTimeMillis());
    }

    /**
     * Does not create the agent. If `initWakeUp` or `getWakeupAgent` has not produced one, this
     * returns without effect.
     */
    public void startWakeup() {
        if (wakeupAgent == null || wakeupProvider == null
                || !wakeupProvider.wakeAlways()) {
            return;
        }
        LogUtil.ic(TAG, "startWakeup now!");
        wakeupAgent.startWakeUp();
        voiceInputDeviceModule.setEnableWakeup(true);
    }

    /**
     * Does nothing, and never calls the listener, when no agent exists. Otherwise wake-up is
     * disabled in the module once the stop completes.
     */
    public void stopWakeup(final IStopWakeupListener stopWakeupListener) {
        if (wakeupAgent != null) {
            LogUtil.ic(TAG, "stopWakeup now!");
            wakeupAgent.stopWakeup(new IStopWakeupListener() {
                @Override
                public void onStopWakeup() {
                    voiceInputDeviceModule.setEnableWakeup(false);
                    if (stopWakeupListener != null) {
                        stopWakeupListener.onStopWakeup();
                    }
                }
            });
        }
    }

    @Override
    public IVoiceRequest getVoiceRequest() {
        return voiceRequest;
    }

    public BaseAudioInput getAudioInput() {
        return audioInput;
    }

    public IDcsInternalProvider getProvider() {
        return internalProvider;
    }

    public IUpload getUpload() {
        return upload;
    }

    /**
     * Listeners are held by the client, so they only receive status changes while that client
     * exists.
     */
    @Override
    public void addConnectionStatusListener(IConnectionStatusListener connectStatusListener) {
        dcsClient.addConnectionStatusListener(connectStatusListener);
    }

    /**
     * Every CONNECTED status sends a state-sync event, but `dispatchOnInit` only reaches the
     * listener on the first one. DISCONNECTED is only logged.
     */
    private IConnectionStatusListener connectionStatusListener = new IConnectionStatusListener() {
        @Override
        public void onConnectStatus(ConnectionStatus connectionStatus) {
            switch (connectionStatus) {
                case CONNECTED:
                    LogUtil.ic(TAG, "onConnected");
                    dispatchOnInit();
                    dcsFramework.getSystemDeviceModule().sendSynchronizeStateEvent();
                    break;
                case DISCONNECTED:
                    LogUtil.wc(TAG, "onUnconnected");
                    break;
            }
        }
    };

    @Override
    public void removeConnectionStatusListener(IConnectionStatusListener connectStatusListener) {
        dcsClient.removeConnectStatusListeners(connectStatusListener);
    }

    /**
     * Drops the connection before asking OAuth for a token. Every callback clears `isLoging`.
     * Cancel and failure report 20000 with sub-errors 20002 and 20001 respectively.
     */
    public void login(final ILoginListener loginListener) {
        LogUtil.dc(TAG, "isLoging:" + isLoging);
        if (isLoging) {
            return;
        }
        isLoging = true;
        this.loginListener = loginListener;
        dcsClient.endConnect();
        builder.getOauth().getToken(new IOauth.IOauthCallback() {
            @Override
            public void onCancel() {
                LogUtil.ec(TAG, "login-onCancel");
                if (loginListener != null) {
                    loginListener.onCancel();
                }
                isLoging = false;
                DcsErrorCode codeInfo = new DcsErrorCode(20000, 20002, "login-onCancel");
                fireOnError(codeInfo);
            }

            @Override
            public void onError(String errorMessage) {
                LogUtil.ec(TAG, "login-onError-errorMsg:" + errorMessage);
                if (loginListener != null) {
                    loginListener.onFailed(errorMessage);
                }
                isLoging = false;
                DcsErrorCode codeInfo = new DcsErrorCode(20000, 20001, errorMessage);
                fireOnError(codeInfo);
            }

            @Override
            public void onSucceed(final String token) {
                isLoging = false;
                // The stored BDUSS and client id are saved before the token check. An empty token
                // leaves the access token unset and the listener uncalled, but statistics, the
                // install report and the heartbeat still start.
                HttpConfig.setBDUSS((String) PreferenceUtil.get(context, "dueros_bduss", ""));
                OauthSPUtil.put(context, "client_id", getClientId());
                LogUtil.dc(TAG, "login-onSucceed");
                if (!TextUtils.isEmpty(token)) {
                    LogUtil.dc(TAG, "login-onSucceed,accessToken is not empty");
                    HttpConfig.setAccessToken(token);

                    if (loginListener != null) {
                        loginListener.onSucceed(token);
                    }
                }
                initStatistics(AsrType.AUTO);
                DCSStatisticsImpl.getInstance().reportInstall();
                if (heartBeat != null) {
                    heartBeat.start();
                }
            }
        });
    }

    /**
     * A null location handler reports an empty coordinate system and city with 0.0 longitude and
     * latitude.
     */
    private void initStatistics(AsrType asrType) {
        Location.LocationHandler handler = dcsFramework.getLocation().getLocationHandler();
        DCSStatisticsImpl.getInstance().init(builder.getFrom(), getClientId());
        DCSStatisticsImpl.getInstance().initLocation(handler == null ? "" : handler.getGeoCoordinateSystem().toString(),
                handler == null ? 0.0 : handler.getLongitude(), handler == null ? 0.0 : handler.getLatitude(),
                handler == null ? "" : handler.getCity());
        DCSStatisticsImpl.getInstance().initAsrType(asrType.getType());
    }

    /**
     * Ends the connection and clears both tokens. The OAuth store is also cleared when one is
     * configured.
     */
    public void logout() {
        dcsClient.endConnect();
        HttpConfig.setAccessToken("");
        HttpConfig.setBDUSS("");
        IOauth oauth = getOauth();
        if (oauth == null) {
            // pass
        } else {
            oauth.clearAccessToken();
        }
    }

    /**
     * Modules with no namespace are ignored. Otherwise the module is registered in the framework
     * under its namespace, and its supported payloads are added to the payload config.
     */
    @Override
    public void putDeviceModule(BaseDeviceModule deviceModule) {
        if (null == deviceModule || TextUtils.isEmpty(deviceModule.getNameSpace())) {
            return;
        }
        dcsFramework.putDeviceModule(deviceModule.getNameSpace(), deviceModule);
        PayloadConfig.getInstance().insertPayload(deviceModule.supportPayload());
    }

    /**
     * Players and the sender come from the internal provider. The voice-input and text-input
     * modules share one runnable that deactivates the dialog channel.
     */
    private void addBuildInModules() {
        dialogMediaPlayer = internalProvider.getDialogMediaPlayer();
        IChannelMediaPlayer speakerMediaPlayer
                = internalProvider.getSpeakerMediaPlayer(builder.getSpeakerMediaPlayer());
        IChannelMediaPlayer alertsMediaPlayer
                = internalProvider.getAlertsMediaPlayer();
        IChannelMediaPlayer audioPlayerMediaPlayer
                = internalProvider.getAudioPlayerMediaPlayer(builder.getMediaPlayer());

        IMessageSender sender = internalProvider.getMessageSender();
        DcsContext dcsContext = internalProvider.getDcsContext();
        final DcsResponseDispatcher responseDispatcher = internalProvider.getResponseDispatcher();
        voiceInputDeviceModule = new VoiceInputDeviceModule(dialogMediaPlayer, speakerMediaPlayer, sender, audioInput, responseDispatcher,
                linkFactory.getLinkType(), mainHandler, dcsFramework);
        putDeviceModule(voiceInputDeviceModule);

        // The voice-output and text-input fields are assigned later in this method, so the
        // callback checks both for null.
        voiceInputDeviceModule.setReceiveListenDirectives(new VoiceInputDeviceModule.IReceiveListenDirectives() {
            @Override
            public void onReceive() {
                LogUtil.dc(TAG, "onReceive...");
                voiceInputDeviceModule.removeActiveRunnable();
                if (voiceOutputDeviceModule != null) {
                    voiceOutputDeviceModule.removeInactiveRunnable();
                }
                if (textInputDeviceModule != null) {
                    textInputDeviceModule.removeActiveRunnable();
                }
            }
        });
        Runnable listenInactiveRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.dc(TAG, "dialogMediaPlayer run in delay");
                dialogMediaPlayer.setActive(false);
            }
        };
        voiceInputDeviceModule.setDialogDeActiveRunnable(listenInactiveRunnable);
        // 文本输入模块
        textInputDeviceModule = new TextInputDeviceModule(dialogMediaPlayer, speakerMediaPlayer, sender, responseDispatcher,
                dcsFramework, internal, builder.getFrom(), getClientId(), mainHandler);
        // Text errors are posted straight to the listeners and skip `onError`, so they never
        // trigger its forced IDLE state.
        textInputDeviceModule.setOnTextRequestErrorListener(new TextInputDeviceModule.OnTextRequestErrorListener() {
            @Override
            public void onTextRequestError(final DcsErrorCode codeInfo) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IErrorListener listener : errorListeners) {
                            listener.onErrorCode(codeInfo);
                        }
                    }
                });
            }
        });
        textInputDeviceModule.setDialogDeActiveRunnable(listenInactiveRunnable);
        putDeviceModule(textInputDeviceModule);
        //推送服务模块
        putDeviceModule(new PushServiceDeviceModule(sender));
        // 语音输出模块
        voiceOutputDeviceModule = new VoiceOutputDeviceModule(audioInput, speakerMediaPlayer, sender);
        voiceOutputDeviceModule.addVoiceOutputListener(new VoiceOutputDeviceModule.IVoiceOutputListener() {
            @Override
            public void onVoiceOutputStarted() {
                LogUtil.dc(TAG, "onVoiceOutputStarted ok ");
                // Blocks the dispatcher while speech plays and marks the dialog SPEAKING.
                // `onVoiceOutputFinished` unblocks it again.
                responseDispatcher.blockWithDialogIdThread();
                voiceRequest.fireDialogState(IDialogStateListener.DialogState.SPEAKING);
            }

            @Override
            public void onVoiceOutputFinished() {
                LogUtil.dc(TAG, "onVoiceOutputFinished ok ");
                // only go idle when nothing else speaks or listens in the active dialog
                if (!responseDispatcher.hasSpeakOrListen()
                        || !DialogRequestIdHandler.getInstance()
                        .isActiveDialogRequestId(DialogRequestIdHandler.getInstance().getActiveDialogRequestId())) {
                    LogUtil.dc(TAG, "no speak or listen or the current dialogRequestId is not active!");
                    voiceRequest.fireDialogState(IDialogStateListener.DialogState.IDLE);
                }
                responseDispatcher.unBlockWithDialogIdThread();
            }

            @Override
            public void onVoiceOutputResume() {
                LogUtil.dc(TAG, "onVoiceOutputResume ok ");
                voiceRequest.fireDialogState(IDialogStateListener.DialogState.SPEAKING);
            }

            @Override
            public void onVoiceOutputStop() {
                LogUtil.dc(TAG, "onVoiceOutputStop ok ");
            }
        });
        putDeviceModule(voiceOutputDeviceModule);
        // HTTP请求模块
        putDeviceModule(new HttpRequestDeviceModule(sender));
        audioPlayerDeviceModule = new AudioPlayerDeviceModule(audioPlayerMediaPlayer, sender, dcsFramework);
        // Playback uses the playing wake-up sensitivity, and pause, stop, completion or error
        // restore the normal one. Without an agent, both calls do nothing.
        audioPlayerDeviceModule.addAudioPlayListener(new IMediaPlayer.SimpleMediaPlayerListener() {
            @Override
            public void onPlaying() {
                super.onPlaying();
                applyOnPlayingWakeUpSensitivity();
            }

            @Override
            public void onPaused() {
                super.onPaused();
                applyNormalWakeUpSensitivity();
            }

            @Override
            public void onStopped() {
                super.onStopped();
                applyNormalWakeUpSensitivity();
            }

            @Override
            public void onCompletion() {
                super.onCompletion();
                applyNormalWakeUpSensitivity();
            }

            @Override
            public void onError(String message, IMediaPlayer.ErrorType errorType) {
                super.onError(message, errorType);
                applyNormalWakeUpSensitivity();
            }
        });
        putDeviceModule(audioPlayerDeviceModule);

        //系统请求模块
        systemDeviceModule = new SystemDeviceModule(sender);
        systemDeviceModule.setSynchronizeStateSn(builder.getSynchronizeStateSn());
        systemDeviceModule.addModuleListener(new SystemDeviceModule.IDeviceModuleListener() {
            @Override
            public void onSetEndpoint(SetEndPointPayload payload) {
                // A non-empty endpoint sets only the DCS endpoint. Without one and without down
                // parameters, the down host sets the DCS endpoint and the up host sets the ACL
                // endpoint. Otherwise the parameters configure PUFFER. Every path that finishes
                // reconnects the client below.
                if (null != payload) {
                    String endpoint = payload.endpoint;
                    if (!TextUtils.isEmpty(endpoint)) {
                        HttpConfig.setDCSEndpoint(endpoint);
                    } else {
                        if (TextUtils.isEmpty(payload.downParameter)) {
                            String ms3Host = payload.downStream;
                            String pufferHost = payload.upStream;
                            if (!TextUtils.isEmpty(ms3Host)) {//如果有ms3地址更新ms3
                                HttpConfig.setDCSEndpoint(ms3Host);
                            }
                            if (!TextUtils.isEmpty(pufferHost)) {
                                HttpConfig.setACLEndpoint(pufferHost);
                            }

                        } else {
                            // The parsed parameters may carry `pidtype` and `ssl` integers. If
                            // either fails to parse, the method returns without setting hosts or
                            // reconnecting. A `pidtype` already applied stays applied if `ssl`
                            // then fails, so a bad `ssl` value leaves only the first setting
                            // changed.
                            HashMap<String, String> paraMap = payload.getParamets(payload.downParameter);
                            String ms3Host = payload.downStream;
                            String pufferHost = payload.upStream;
                            String pidtype = paraMap.get("pidtype");
                            String ssl = paraMap.get("ssl");
                            if (pidtype != null) {
                                try {
                                    HttpConfig.PUFFER_dcsLCPidType = Integer.parseInt(pidtype);
                                } catch (NumberFormatException e) {
                                    LogUtil.ec(TAG, "SetEndpoint NumberFormatException, pidtype = " + pidtype);
                                    return;
                                }
                            }
                            if (ssl != null) {
                                try {
                                    HttpConfig.PUFFER_isSslSocket = Integer.parseInt(ssl);
                                } catch (NumberFormatException e) {
                                    LogUtil.ec(TAG, "SetEndpoint sslsocket NumberFormatException ssl = " + ssl);
                                    return;
                                }
                            }
                            if (!TextUtils.isEmpty(pufferHost)) {
                                HttpConfig.setPufferEndpoint(pufferHost);
                            }
                            if (!TextUtils.isEmpty(ms3Host)) {
                                HttpConfig.PUFFER_dcsLCUrl = ms3Host;
                            }

                        }
                    }

                    // Reconnects so the new endpoint settings take effect.
                    dcsClient.endConnect();
                    dcsClient.startConnect();
                }
            }

            @Override
            public void onThrowException(ThrowExceptionPayload payload) {
                LogUtil.ec(TAG, "onThrowException:" + payload.toString());
                // Maps server exception codes to error 40000 with sub-errors 40001 through 40005.
                // An unauthorized request also logs out first, and unmatched codes are only
                // logged.
                if (payload.getCode() == ThrowExceptionPayload.Code.INVALID_REQUEST_EXCEPTION) {
                    DcsErrorCode codeInfo = new DcsErrorCode(40000, 40001, payload.toString());
                    fireOnError(codeInfo);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.UNAUTHORIZED_REQUEST_EXCEPTION) {
                    logout();
                    DcsErrorCode codeInfo = new DcsErrorCode(40000, 40002, payload.toString());
                    fireOnError(codeInfo);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.THROTTLING_EXCEPTION) {
                    DcsErrorCode codeInfo = new DcsErrorCode(40000, 40003, payload.toString());
                    fireOnError(codeInfo);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.INTERNAL_SERVICE_EXCEPTION) {
                    DcsErrorCode codeInfo = new DcsErrorCode(40000, 40004, payload.toString());
                    fireOnError(codeInfo);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.NA) {
                    DcsErrorCode codeInfo = new DcsErrorCode(40000, 40005, payload.toString());
                    fireOnError(codeInfo);
                } else {
                    LogUtil.wc(TAG, "no match ThrowExceptionPayload Code with " + payload.getCode());
                }
            }

            @Override
            public void onExceptionEncountered(ExceptionEncounteredPayload payload) {
            }
        });
        putDeviceModule(systemDeviceModule);

        // 闹钟模块
        putDeviceModule(new AlertsDeviceModule(alertsMediaPlayer, sender));
        // Playback controller
        playbackControllerDeviceModule = new PlaybackControllerDeviceModule(sender);
        putDeviceModule(playbackControllerDeviceModule);
        // speaker controller
        DcsContext.IOperator operator = dcsContext.getOperator();
        speakerControllerDeviceModule = new SpeakerControllerDeviceModule(operator, sender);
        putDeviceModule(speakerControllerDeviceModule);

        // CrabLiteDeviceModule
        putDeviceModule(new CrabLiteDeviceModule(sender));


        InterDirectiveDeviceModule interDirectiveParser = new InterDirectiveDeviceModule();
        putDeviceModule(interDirectiveParser);
        // A parse that yields no speak or listen directive moves the dialog straight to IDLE.
        interDirectiveParser.setParseEndListener(new InterDirectiveDeviceModule.IParseEndListener() {
            @Override
            public void onParseEnd(boolean hasSpeakOrListen) {
                LogUtil.ic(TAG, "onParseEnd-hasSpeakOrListen:" + hasSpeakOrListen);
                if (!hasSpeakOrListen) {
                    voiceRequest.fireDialogState(IDialogStateListener.DialogState.IDLE);
                }
            }
        });

    }

    private void applyOnPlayingWakeUpSensitivity() {
        if (wakeupAgent != null) {
            wakeupAgent.applyOnPlayingWakeUpSensitivity();
        }
    }

    private void applyNormalWakeUpSensitivity() {
        if (wakeupAgent != null) {
            wakeupAgent.applyNormalWakeUpSensitivity();
        }
    }

    /**
     * The voice request must already exist, which the constructor ensures.
     */
    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
        DcsGlobalConfig.asrMode = asrMode;
        voiceRequest.setAsrMode(asrMode);
    }

    public void setInteractionStrategy(IInteractionStrategy interactionStrategy) {
        this.interactionStrategy = interactionStrategy;
    }

    /**
     * Only takes effect when the builder's speaker player is configurable. Otherwise the stream
     * type is ignored, and `setSpeakerUsage` follows the same rule.
     */
    public void setSpeakerStreamType(int type) {
        IMediaPlayer player = builder.getSpeakerMediaPlayer();
        if (player instanceof ConfigurableMediaPlayer) {
            ((ConfigurableMediaPlayer) player).setStreamType(type);
        }
    }

    public void setSpeakerUsage(int usage) {
        IMediaPlayer player = builder.getSpeakerMediaPlayer();
        if (player instanceof ConfigurableMediaPlayer) {
            ((ConfigurableMediaPlayer) player).setUsage(usage);
        }
    }

    /**
     * 通用错误回调
     */
    public void addErrorListener(IErrorListener listener) {
        // Ignores null and duplicate listeners, so each listener is notified at most once per
        // error.
        if (listener != null && !errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    public void removeErrorListener(IErrorListener listener) {
        if (listener != null && errorListeners.contains(listener)) {
            errorListeners.remove(listener);
        }
    }

    /**
     * Runs `onError` inline on the main thread, or posts it to the main thread from any other
     * thread.
     */
    private void fireOnError(final DcsErrorCode codeInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(codeInfo);
            }
        });
    }

    private void onError(DcsErrorCode codeInfo) {
        LogUtil.ic(TAG, codeInfo.toString());
        // Error 10000 forces the dialog to IDLE unless its sub-error is 7001, and then every
        // registered listener is notified.
        if (codeInfo.error == 10000 && codeInfo.subError != 7001) {
            voiceRequest.fireDialogState(IDialogStateListener.DialogState.IDLE);
        }
        for (IErrorListener listener : errorListeners) {
            listener.onErrorCode(codeInfo);
        }
    }

    /**
     * AudioPlayer相关监听
     */
    public void addAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        // Delegates to the audio player module, which `addBuildInModules` always creates.
        audioPlayerDeviceModule.addAudioPlayListener(listener);
    }

    public void removeAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        audioPlayerDeviceModule.removeAudioPlayListener(listener);
    }

    /**
     * 获取外部配置的oauth
     */
    public IOauth getOauth() {
        // Null without a builder. `logout` treats that as nothing to clear.
        if (builder == null) {
            return null;
        } else {
            return builder.getOauth();
        }
    }

    public boolean isValid() {
        // The stored expiry is compared directly with the current epoch milliseconds. For example,
        // with expires 1000 and now 2000 it returns false. An empty token or a zero expiry also
        // returns false.
        String accessToken = (String) OauthSPUtil.get(context, "access_token", "");
        long expires = (long) OauthSPUtil.get(context, "expires_in", 0l);
        if (TextUtils.isEmpty(accessToken) || expires == 0 || System.currentTimeMillis() >= expires) {
            return false;
        } else {
            return true;
        }
    }

    public void addWakeUpMediaPlayerListener(IMediaPlayer.IMediaPlayerListener mediaPlayerListener) {
        // Ignored when no agent exists. A recreated agent does not receive listeners added to the
        // previous one.
        if (wakeupAgent != null) {
            wakeupAgent.addWakeUpMediaPlayerListener(mediaPlayerListener);
        }
    }

    public void removeWakeupMediaPlayerListener(IMediaPlayer.IMediaPlayerListener mediaPlayerListener) {
        if (wakeupAgent != null) {
            wakeupAgent.removeWakeupMediaPlayerListener(mediaPlayerListener);
        }
    }

    /**
     * Marshals the state change onto the main thread through `runOnUiThread`.
     */
    public void fireDialogState(final IDialogStateListener.DialogState dialogState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voiceRequest.fireDialogState(dialogState);
            }
        });
    }

    /**
     * Compares the current looper with the main looper. A background thread posts the action to
     * run later, while the main thread runs it immediately, before this method returns.
     */
    public final void runOnUiThread(Runnable action) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(action);
        } else {
            action.run();
        }

    }
}
