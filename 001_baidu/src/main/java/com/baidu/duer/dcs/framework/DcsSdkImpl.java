/*
 * Builds and wires the voice SDK runtime. The constructor sets up the CES context, then the
 * framework, the link-specific client and audio input, then the built-in device modules and the
 * voice request. Three seconds later it sets up file logging and, if enabled, CrabLite reporting.
 * The link type from the build config decides which client and audio input are made and which link
 * label goes into global config. Listeners bridge voice requests, voice output, audio playback and
 * wakeup events into shared state: the dialog state, the dispatcher's dependent queue, wakeup
 * sensitivity and the isAsring flag. Errors are funneled through fireOnError to the registered
 * error listeners on the main thread.
 */
package com.baidu.duer.dcs.framework;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.crabsdk.lite.CrabLite;
import com.baidu.duer.dcs.BuildConfig;
import com.baidu.duer.dcs.androidsystemimpl.MainLooperHandler;
import com.baidu.duer.dcs.androidsystemimpl.alert.AlertMediaPlayerImpl;
import com.baidu.duer.dcs.androidsystemimpl.audioinput.AudioInputImpl;
import com.baidu.duer.dcs.androidsystemimpl.player.AudioStreamPlayer;
import com.baidu.duer.dcs.androidsystemimpl.player.SpeakerMediaPlayer;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IFinishedDirectiveListener;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.OnInitListener;
import com.baidu.duer.dcs.api.config.DcsValues;
import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.api.wakeup.IWakeupProvider;
import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.CESImpl;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.devicemodule.alerts.AlertsDeviceModule;
import com.baidu.duer.dcs.devicemodule.audioplayer.AudioPlayerDeviceModule;
import com.baidu.duer.dcs.devicemodule.httprequest.HttpRequestDeviceModule;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.speakcontroller.SpeakerControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.message.ExceptionEncounteredPayload;
import com.baidu.duer.dcs.devicemodule.system.message.SetEndPointPayload;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.framework.ces.CESContextImpl;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.framework.internalapi.IInteractionStrategy;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.framework.smarthome.ISmartHomeManager;
import com.baidu.duer.dcs.framework.smarthome.SmartHomeManagerImpl;
import com.baidu.duer.dcs.framework.upload.contact.ContactUploadImpl;
import com.baidu.duer.dcs.framework.upload.contact.IUpload;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.statistics.DCSStatisticsImpl;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.tts.TtsToSpeekDirectiveData;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.PayloadConfig;
import com.baidu.duer.dcs.util.message.ThrowExceptionPayload;
import com.baidu.duer.dcs.util.util.AudioCompressConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.DcsNetProxy;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.dcs.util.util.PropUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;
import com.baidu.duer.dcs.util.util.SpeedLogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.wakeup.WakeupAgent;
import com.baidu.duer.kitt.WakeUpWord;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK主类
 */
public class DcsSdkImpl implements IDcsSdk {
    /**
     * Also used as the default tag of the log and speed-log files set up after the delay.
     */
    private static final String TAG = "DcsSdk";

    /**
     * Key handed to CrabLite.init in initCrab, together with the fixed package name and version
     * strings.
     */
    private static final String CRAB_APP_KEY = "YOUR_CRAB_APP_KEY";
    /**
     * Delay before the deferred setup in initDelay runs: 3 * 1000 = 3000 ms after construction.
     */
    private static final long INIT_DELAY_TIME = 3 * 1000L;
    /**
     * Period of the CrabLite appLife timer: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, with the
     * first call fired at once.
     */
    private static final long CRAB_APPLIFE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * 资源与组件.
     */
    private Context context;

    /**
     * Source of the config provider, recorder, media players, OAuth and wakeup provider.
     * getClientId, getFrom and getOauth tolerate it being null.
     */
    private DcsSdkBuilder builder;

    /**
     * Holds the message sender, multi-channel player, dialog request id handler and response
     * dispatcher that the internal provider and every built-in module share.
     */
    private DcsFramework dcsFramework;

    /**
     * Built from BuildConfig.LINK_TYPE. It makes the client and audio inputs, and its type is
     * checked again when switching between near and far recognition.
     */
    private LinkFactory linkFactory;

    /**
     * Handed at build time to the voice input, voice output and voice request objects.
     * switchAsrToNear and switchAsrToFar may replace it and pass the new one to the voice request
     * and voice input module.
     */
    private BaseAudioInput audioInput;

    /**
     * Wraps the builder's recorder. Near mode disables and releases it, far mode and initWakeUp
     * set its wake-always flag, and uninitWakeUp releases it.
     */
    private AudioRecorderManager audioRecorderManager;

    private AudioPlayerDeviceModule audioPlayerDeviceModule;

    private TextInputDeviceModule textInputDeviceModule;

    private VoiceOutputDeviceModule voiceOutputDeviceModule;

    private VoiceInputDeviceModule voiceInputDeviceModule;

    private VoiceRequest voiceRequest;

    /**
     * Speaker output channel taken from the internal provider; it is deactivated whenever a voice
     * request reports an error.
     */
    private IChannelMediaPlayer voiceOutputMediaPlayer;

    /**
     * Created only when the wakeup provider enables the warning, so it stays null otherwise and
     * the wakeup player listener methods below do nothing.
     */
    private IMediaPlayer wakeupMediaPlayer;

    private SpeakOfflineRequest speakOfflineRequest;

    private SystemDeviceModule systemDeviceModule;

    private AbsDcsClient dcsClient;

    public InternalApi internal;

    /**
     * Wraps the framework's sender, player, id handler and dispatcher. It is built before
     * addBuildInModules, which reads all of them back from it.
     */
    public DcsInternalProviderImpl internalProvider;

    private IUpload upload;

    /**
     * Null when the builder supplies none; instanceWakeupAgent then never creates an agent.
     */
    private IWakeupProvider wakeupProvider;

    /**
     * Listener of the most recent login call, reused for the automatic re-login when a voice
     * request fails with TOKEN_IS_EMPTY.
     */
    private ILoginListener loginListener;

    private Handler mainHandler;

    /**
     * Copy-on-write so listeners can be added or removed while onError or the text-error runnable
     * is iterating.
     */
    private List<IErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts at 1. run treats modes 2 and 3 as not needing to wait for a CONNECTED status before
     * onInit.
     */
    private int asrMode = 1;

    /**
     * Set to a DefaultInteractionStrategy in initialize. setInteractionStrategy can replace it or
     * set it to null, which is why every use checks for null.
     */
    private IInteractionStrategy interactionStrategy;

    /**
     * Keeps login from starting a second token request while one is pending; each OAuth callback
     * clears it.
     */
    private boolean isLoging;

    /**
     * Created lazily by instanceWakeupAgent. switchAsrToNear sets it to null, and uninitWakeUp
     * sets it to null once stopping finishes.
     */
    private WakeupAgent wakeupAgent;

    private CESContextImpl mCESContextImpl;

    /**
     * True from onRequestStart until onRequestEnd or onRequestError. It decides whether
     * onRequestEnd notifies the strategy and which type statisticWakeUp reports.
     */
    private boolean isAsring = false;

    private ISmartHomeManager smartHomeManager;

    /**
     * Repeating CrabLite appLife timer, created in initCrab and cancelled in release.
     */
    private Timer crabTimer;

    public SpeakerControllerDeviceModule speakerControllerDeviceModule;

    public PlaybackControllerDeviceModule playbackControllerDeviceModule;

    /**
     * Registered on the client in initDcsClient and removed in release, so the same instance must
     * be kept for removal to match.
     */
    private final AbsDcsClient.AudioExceptionListener audioExceptionListener
            = new AbsDcsClient.AudioExceptionListener() {
        @Override
        public void onAudioException(String message) {
            handleDecodeError(message);
        }
    };

    /**
     * Order matters: CES first, then buildComponents creates the framework, link factory, audio
     * input and client that initialize needs for the internal provider, modules and voice request.
     * The deferred setup is queued last.
     */
    public DcsSdkImpl(DcsSdkBuilder builder) {
        context = SystemServiceManager.getAppContext();
        // Bound to the main looper, so fireOnError, the text-error listener and the delayed setup
        // all run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.builder = builder;

        initCes();
        buildComponents();
        initialize();
        initDelay();
    }

    /**
     * Defers log, speed-log and CrabLite setup by INIT_DELAY_TIME. release removes this runnable
     * if it has not run yet, so a quick release skips it.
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

    public void addNearAsrEndListener(INearAsrEndListener listener) {
        voiceRequest.addNearAsrEndListener(listener);
    }

    public void removeNearAsrEndListener(INearAsrEndListener listener) {
        voiceRequest.removeNearAsrEndListener(listener);
    }

    /**
     * Moves to near-field recognition: the voice request and voice input module get an input
     * reading the given recorder. The recorder manager is then disabled, stopped and released, and
     * the wakeup agent reference is dropped.
     */
    public void switchAsrToNear(BaseAudioRecorder audioRecorder) {
        LogUtil.dc(TAG, "switchAsrToNear");
        voiceRequest.setNearAsr(true);
        // With the ACL link the existing audio input is kept, now hearing the given recorder, and
        // only built when missing. Other link types build a new input from it on every switch.
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL) {
            if (audioInput == null) {
                audioInput = linkFactory.getAudioInput(audioRecorder);
            } else if (audioInput instanceof AudioInputImpl) {
                ((AudioInputImpl) audioInput).setAudioRecorder(audioRecorder);
            }
        } else {
            audioInput = linkFactory.getAudioInput(audioRecorder);
        }

        // Only the voice request and the voice input module receive the possibly new input here.
        voiceRequest.setAudioInput(audioInput);
        voiceInputDeviceModule.setAudioInput(audioInput);
        audioRecorderManager.setAudioRecorder(audioRecorder);
        // The manager gets the new recorder first and is then disabled, stopped and released, in
        // that order.
        audioRecorderManager.setRecordEnable(false);
        audioRecorderManager.stopRecord();
        audioRecorderManager.release();
        // Only the reference is cleared. A later initWakeUp or getWakeupAgent builds a fresh agent
        // through instanceWakeupAgent.
        wakeupAgent = null;
    }

    /**
     * Handles the input the same way as switchAsrToNear, but leaves the recorder manager running.
     * It restores the manager's wake-always flag from the provider and keeps the current wakeup
     * agent.
     */
    public void switchAsrToFar(BaseAudioRecorder audioRecorder) {
        LogUtil.dc(TAG, "switchAsrToFar");
        voiceRequest.setNearAsr(false);
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL) {
            if (audioInput == null) {
                audioInput = linkFactory.getAudioInput(audioRecorder);
            } else if (audioInput instanceof AudioInputImpl) {
                ((AudioInputImpl) audioInput).setAudioRecorder(audioRecorder);
            }
        } else {
            audioInput = linkFactory.getAudioInput(audioRecorder);
        }
        voiceRequest.setAudioInput(audioInput);
        voiceInputDeviceModule.setAudioInput(audioInput);
        audioRecorderManager.setAudioRecorder(audioRecorder);
        // Without a wakeup provider the manager's wake-always flag keeps whatever value it had.
        if (wakeupProvider != null) {
            audioRecorderManager.setWakeAlways(wakeupProvider.wakeAlways());
        }
    }

    /**
     * Copies proxy settings into the global DcsNetProxy fields before any client exists. It then
     * builds the framework and its dispatcher, the link factory, audio input, recorder manager and
     * client. Finally it registers the client, statistics and CES components with the Router under
     * their simple class names.
     */
    private void buildComponents() {
        SdkConfigProvider sdkConfigProvider = builder.getSdkConfigProvider();
        if (sdkConfigProvider != null) {
            HttpProxy proxy = sdkConfigProvider.httpProxy();
            if (proxy != null) {
                DcsNetProxy.proxyIp = proxy.proxyIp;
                DcsNetProxy.proxyPort = proxy.proxyPort;
                DcsNetProxy.isIgnoreCertificateError = proxy.isIgnoreCertificateError;
            }
        }
        dcsFramework = new DcsFramework();
        // The dispatcher is created here so initialize can pass dcsFramework.dcsResponseDispatcher
        // to the internal provider.
        dcsFramework.createResponseDispatcher();
        BaseAudioRecorder audioRecorder = builder.getAudioRecorder();

        linkFactory = new LinkFactory(BuildConfig.LINK_TYPE);
        // Link label written to global config: ACL and PUFFER get their own labels, and any other
        // link type falls back to the DCS label.
        if (linkFactory.getLinkType() == LinkFactory.LinkType.ACL) {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_acl";
        } else if (linkFactory.getLinkType() == LinkFactory.LinkType.PUFFER) {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_puffer";
        } else {
            DcsGlobalConfig.sLinkType = "android_sdk_v3_dcs";
        }
        LogUtil.dcf(TAG, "linkFactory:" + linkFactory.getLinkType());
        audioInput = linkFactory.getAudioInput(audioRecorder);
        audioRecorderManager = new AudioRecorderManager(audioRecorder);
        // Global compression settings: isDcs is true only for the DCS link, and the compress flag
        // comes from the config provider.
        AudioCompressConfig.isDcs = (linkFactory.getLinkType() == LinkFactory.LinkType.DCS);
        AudioCompressConfig.setCompress(builder.getSdkConfigProvider().compressPCM());
        // initDcsClient throws a RuntimeException when the factory yields no client, which aborts
        // construction.
        dcsClient = initDcsClient();
        // connectionStatusListener is registered here and removes itself on the first CONNECTED
        // status, or in run for ASR modes 2 and 3.
        dcsClient.addConnectStatusListener(connectionStatusListener);

        // Components are keyed by simple class name; release, login, initStatistics and
        // statisticWakeUp look them up by the same keys.
        Router.instance().addComponent(AbsDcsClient.class.getSimpleName(), dcsClient);
        Router.instance().addComponent(IDCSStatistics.class.getSimpleName(), new DCSStatisticsImpl());
        Router.instance().addComponent(ICES.class.getSimpleName(), new CESImpl());
    }

    /**
     * Configures CrabLite for the fixed package name, using the client id as app id and the device
     * unique id as uid. It then calls appLife at once and every CRAB_APPLIFE_INTERVAL on a Timer
     * thread, which release cancels.
     */
    private void initCrab() {
        String packageName = "com.baidu.duer.dcs";
        String appVersionName = "1.6.3.0";
        String appVersionCode = "17";
        LogUtil.ic(TAG, "versionName:" + appVersionName);
        LogUtil.ic(TAG, "versionCode:" + appVersionCode);
        LogUtil.ic(TAG, "CPU_ABI:" + Build.CPU_ABI);
        CrabLite.init(context, CRAB_APP_KEY, packageName, appVersionName, appVersionCode);
        CrabLite.setCollectScreenshot(packageName, false);
        CrabLite.setDebugMode(packageName, false);
        CrabLite.setSendPrivacyInformation(packageName, true);
        CrabLite.setUploadCrashOnlyWifi(packageName, false);
        CrabLite.setUploadLimitOfSameCrashInOneday(packageName, -1);
        CrabLite.setAppId(packageName, getClientId());
        CrabLite.setUid(packageName, CommonUtil.getDeviceUniqueID());
        crabTimer = new Timer();
        crabTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CrabLite.appLife("com.baidu.duer.dcs");
            }
        }, 0, CRAB_APPLIFE_INTERVAL);
    }

    /**
     * Runs first in the constructor. The CES context gets this SDK instance, and release calls
     * CES.release only when CES reports it is not already released.
     */
    private void initCes() {
        mCESContextImpl = new CESContextImpl(this);
        CES.init(context, mCESContextImpl);
    }

    /**
     * Logs go to DCS/Logs on external storage when it is mounted, otherwise under the app's data
     * directory. Settings are 10 files of 1024 * 1024 bytes each, with a flush count of 5. The log
     * and audio properties are read once LogUtil is initialized.
     */
    private void initLog() {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/DCS/Logs";
        } else {
            path = "/data/data/" + context.getPackageName() + "/DCS/Logs";
        }
        LogUtil.Builder builder = new LogUtil.Builder()
                .setExtraFilePath(path)
                .setFileNum(10)
                .setFlushCount(5)
                .setDefaultTag(DcsSdkImpl.TAG).setFileSize(1024 * 1024);
        LogUtil.init(builder);
        PropUtil.readLogProp();
        PropUtil.readAudioProp();
    }

    /**
     * Does nothing unless SpeedInfoUtil.OPEN. Otherwise it logs to the console and to DCS/Info, in
     * 2 files of 10 * 1024 * 1024 bytes, at level 2 with a flush count of 0.
     */
    private void initSpeedLog() {
        if (!SpeedInfoUtil.OPEN) {
            return;
        }
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/DCS/Info";
        } else {
            path = "/data/data/" + context.getPackageName() + "/DCS/Info";
        }
        SpeedLogUtil.Builder builder = new SpeedLogUtil.Builder()
                .setEnableLogToConsole(true)
                .setEnableLogToFile(true)
                .setExtraFilePath(path)
                .setFileNum(2)
                .setFlushCount(0)
                .setDefaultTag(DcsSdkImpl.TAG)
                .setLogLevel(2)
                .setFileSize(10 * 1024 * 1024);
        SpeedLogUtil.init(builder);
    }

    /**
     * The link factory builds the client from the builder, framework and audio input. The audio
     * exception listener is attached, and the client is given to the framework, which release and
     * the connection listener methods read back through getDcsClient.
     */
    private AbsDcsClient initDcsClient() {
        AbsDcsClient client = linkFactory.getDcsClient(builder, dcsFramework, audioInput);
        if (client == null) {
            LogUtil.ecf(TAG, "initDcsClient dcsClient is null !");
            throw new RuntimeException("your link type is not correct.");
        }
        client.addAudioExceptionListener(audioExceptionListener);
        dcsFramework.setDcsClient(client);
        return client;
    }

    /**
     * Must run after buildComponents. The internal provider wraps framework parts,
     * addBuildInModules needs the provider and audio input, and the voice request is given to
     * voiceInputDeviceModule only after that module exists.
     */
    private void initialize() {
        internalProvider = new DcsInternalProviderImpl(
                dcsFramework.messageSender,
                dcsFramework.multiChannelMediaPlayer,
                dcsFramework.dialogRequestIdHandler,
                dcsFramework.dcsResponseDispatcher);

        internal = new InternalApi(this);
        addBuildInModules();
        // Built after addBuildInModules. The voice output listener there reads the voiceRequest
        // field only when it is called, so it sees this instance.
        voiceRequest = new VoiceRequest(audioRecorderManager, dcsFramework, audioInput, asrMode,
                builder.getFrom(), getClientId(), linkFactory.getLinkType());
        // Bridges voice request life-cycle events to the interaction strategy, error listeners and
        // the system module's user-activity hook.
        voiceRequest.setStateListener(new VoiceRequest.StateListener() {
            @Override
            public void onRequestStart() {
                isAsring = true;
                if (interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestStart();
                }

                //capture user activity
                systemDeviceModule.getProvider().userActivity();
            }

            @Override
            public void onRequestEnd() {
                // The strategy hears of the finish only if a start was seen, so a second end
                // callback does not notify it again.
                if (isAsring && interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestFinished();
                }
                isAsring = false;
            }

            @Override
            public void onRequestError(DcsErrorCode errorCode) {
                // Cleared before the error is fired, so a wakeup during error handling is reported
                // as type 2 by statisticWakeUp.
                isAsring = false;
                fireOnError(errorCode);

                voiceOutputMediaPlayer.setActive(false);
                if (interactionStrategy != null) {
                    interactionStrategy.onVoiceRequestFinished();
                }

                //token过期，自动刷新
                if (errorCode.subError == DcsErrorCode.TOKEN_IS_EMPTY) {
                    // Reuses the listener of the last login call. login returns at once if a token
                    // request is already pending.
                    login(loginListener);
                }

                //capture user activity
                systemDeviceModule.getProvider().userActivity();
            }
        });

        upload = new ContactUploadImpl();

        // Decode errors from offline speech share handleDecodeError with audio exceptions from the
        // client; a finished decode needs no action.
        speakOfflineRequest = new SpeakOfflineRequest(dcsFramework.dialogRequestIdHandler,
                internalProvider.getResponseDispatcher(), new TtsToSpeekDirectiveData.IDecodeListener() {
            @Override
            public void onDecodeError(String message) {
                handleDecodeError(message);
            }

            @Override
            public void onDecodeFinish() {

            }
        });
        wakeupProvider = builder.getWakeupProvider();

        smartHomeManager = new SmartHomeManagerImpl();

        // Default strategy; it gets this SDK instance and may be replaced later through
        // setInteractionStrategy.
        interactionStrategy = new DefaultInteractionStrategy(this);
        voiceInputDeviceModule.setVoiceRequest(voiceRequest);
    }

    public ISmartHomeManager getSmartHomeManager() {
        return smartHomeManager;
    }

    /**
     * Recovers from audio that cannot be decoded. It fires a decoder error and drops the pending
     * speak from the dispatcher. It then unblocks the dependent queue that onVoiceOutputStarted
     * blocked and resets voice output. The dialog returns to IDLE only if it was SPEAKING, and any
     * other state is left as it is.
     */
    private void handleDecodeError(String message) {
        LogUtil.dc(TAG, "onAudioException:" + message);
        DcsErrorCode errorCode = new DcsErrorCode();
        errorCode.decoderError(message);
        fireOnError(errorCode);
        dcsFramework.dcsResponseDispatcher.pollSpeak();
        dcsFramework.dcsResponseDispatcher.unBlockDependentQueue();
        voiceOutputDeviceModule.handleError();
        if (voiceRequest.getDialogState() == IDialogStateListener.DialogState.SPEAKING) {
            voiceRequest.setDialogState(IDialogStateListener.DialogState.IDLE);
        }
    }

    public SpeakOfflineRequest getSpeakOfflineRequest() {
        return speakOfflineRequest;
    }

    private OnInitListener initListener;

    /**
     * Saves the init listener for connectionStatusListener. In ASR mode 2 or 3 onInit fires at
     * once and the CONNECTED wait is dropped, but connecting still starts. In other modes onInit
     * fires on the first CONNECTED status.
     */
    @Override
    public void run(OnInitListener initListener) {
        this.initListener = initListener;
        if (asrMode == 2
                || asrMode == 3) {
            if (this.initListener != null) {
                this.initListener.onInit();
                this.initListener = null;
            }
            dcsClient.removeConnectStatusListeners(connectionStatusListener);
        }
        this.dcsClient.startConnect();
    }

    /**
     * Returns an empty string when the builder or config provider is missing. The value is used as
     * client id for statistics, CrabLite, OAuth storage and the text and voice modules.
     */
    public String getClientId() {
        if (builder == null || builder.getSdkConfigProvider() == null) {
            return "";
        }
        return builder.getSdkConfigProvider().clientId();
    }

    /**
     * Falls back to the android_sdk_v3 label when no builder exists.
     */
    public String getFrom() {
        if (builder == null) {
            return "android_sdk_v3";
        }
        return builder.getFrom();
    }

    /**
     * Tears down in order: error listeners and pending main-thread tasks, including the delayed
     * setup, then offline speech and the wakeup agent. Next come the voice request, the client
     * listener and the framework, then the recorder. After them the routed statistics and CES
     * components, global CES, the Router, logging, speed info and the CrabLite timer are released.
     */
    @Override
    public void release() {
        errorListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);

        if (speakOfflineRequest != null) {
            speakOfflineRequest.release();
        }

        //释放wakeup对象;
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(null);
            wakeupAgent.release();
        }
        voiceRequest.release();
        if (dcsFramework != null) {
            // Removes the same listener instance added in initDcsClient, before the framework is
            // released.
            dcsFramework.getDcsClient().removeAudioExceptionListener(audioExceptionListener);
            dcsFramework.release();
        }
        if (audioRecorderManager != null) {
            audioRecorderManager.release();
        }
        // Routed components are fetched and released before Router.instance().release() is called
        // at the end.
        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (statistics != null) {
            statistics.release();
        }
        ICES ces = (ICES) Router.instance().getComponent(ICES.class.getSimpleName());
        if (ces != null) {
            ces.release();
        }
        if (!CES.isReleased()) {
            CES.release();
        }
        Router.instance().release();
        LogUtil.release();
        if (SpeedInfoUtil.OPEN) {
            SpeedInfoUtil.getInstance().release();
        }
        if (crabTimer != null) {
            crabTimer.cancel();
            crabTimer = null;
        }
    }

    public DcsFramework getFramework() {
        return dcsFramework;
    }

    /**
     * May create the agent on demand. It is still null without a provider, or when the provider
     * does not wake always.
     */
    public WakeupAgent getWakeupAgent() {
        instanceWakeupAgent();
        return wakeupAgent;
    }

    public InternalApi getInternalApi() {
        return internal;
    }

    /**
     * Returns early when an agent already initialized successfully. Otherwise it creates an agent
     * if possible, initializes it, and syncs the recorder manager's wake-always flag with the
     * provider.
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
            audioRecorderManager.setWakeAlways(wakeupProvider.wakeAlways());
        }
    }

    /**
     * Builds the agent at most once, and only when a provider exists and wakeAlways() is true.
     * With warnings enabled, an AudioStreamPlayer of the provider's audio type becomes the warning
     * player, its volume clamped to [0, 1]: 1.4 gives 1 and -0.2 gives 0.
     */
    private void instanceWakeupAgent() {
        if (wakeupAgent == null && wakeupProvider != null) {
            if (wakeupProvider.wakeAlways()) {
                BaseWakeup wakeup = wakeupProvider.wakeupImpl();
                final boolean warningEnable = wakeupProvider.enableWarning();
                if (warningEnable) {
                    int type = wakeupProvider.audioType();
                    wakeupMediaPlayer = new AudioStreamPlayer(type);
                    float volume = Math.min(1f, Math.max(wakeupProvider.volume(), 0f));
                    wakeupMediaPlayer.setVolume(volume);
                }

                wakeupAgent = new WakeupAgent.Builder()
                        .baseWakeup(wakeup)
                        .mediaPlayer(wakeupMediaPlayer)
                        .wakeupProvider(wakeupProvider)
                        .build();
                // Routes wakeup events to the interaction strategy, input modules, statistics and
                // speed timing.
                wakeupAgent.addWakeupAgentListener(new IWakeupAgent.SimpleWakeUpAgentListener() {

                    @Override
                    public void onInitWakeUpSucceed() {
                        super.onInitWakeUpSucceed();
                        if (interactionStrategy != null) {
                            interactionStrategy.onInitWakeUpFinished();
                        }
                    }

                    @Override
                    public void onWakeupSucceed(WakeUpWord word) {
                        super.onWakeupSucceed(word);

                        // Pending dialog-deactivate runnables of both input modules are removed
                        // before the new wakeup is handled.
                        voiceInputDeviceModule.removeActiveRunnable();
                        textInputDeviceModule.removeActiveRunnable();

                        statisticWakeUp(word);

                        // Speed timing restarts on each wakeup: end closes the previous session,
                        // and start opens a new one stamped with wakeup_success.
                        SpeedInfoUtil.getInstance().end();
                        SpeedInfoUtil.getInstance().start();
                        SpeedInfoUtil.getInstance().addMessage("wakeup_success", System.currentTimeMillis());
                        voiceInputDeviceModule.setWakeUpInfo(word);
                        dcsFramework.multiChannelMediaPlayer.stopAll();
                        //判断是否支持oneshot
                        if (OneshotSwitch.isOneshot || !warningEnable) {
                            if (interactionStrategy != null) {
                                interactionStrategy.onWakeUpFinished(word);
                            }
                        }
                    }

                    @Override
                    public void onWarningCompleted() {
                        super.onWarningCompleted();
                        SpeedInfoUtil.getInstance().addMessage("wakeupwarning_completed", System.currentTimeMillis());
                        // Outside oneshot mode, the finished warning is what hands control to the
                        // strategy.
                        if (!OneshotSwitch.isOneshot) {
                            if (interactionStrategy != null) {
                                interactionStrategy.onWakeUpFinished(null);
                            }
                        }
                    }

                    @Override
                    public void onWarningError(String errorMsg, IMediaPlayer.ErrorType errorType) {
                        super.onWarningError(errorMsg, errorType);
                        LogUtil.ecf(TAG, "onWarningError-error:" + errorMsg);
                        // A failed warning ends the wakeup the same way a completed one does, so
                        // the strategy is not left waiting.
                        if (!OneshotSwitch.isOneshot) {
                            if (interactionStrategy != null) {
                                interactionStrategy.onWakeUpFinished(null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing, and never calls the listener, when no agent exists. Otherwise, once the agent
     * reports it has stopped, the agent is released and cleared. The recorder manager is then
     * disabled, stopped and released, and only after that is the caller's listener invoked.
     */
    public void uninitWakeUp(final IStopWakeupListener stopWakeupListener) {
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(new IStopWakeupListener() {
                @Override
                public void onStopWakeup() {
                    wakeupAgent.release();
                    wakeupAgent = null;
                    audioRecorderManager.setRecordEnable(false);
                    audioRecorderManager.stopRecord();
                    audioRecorderManager.release();
                    if (stopWakeupListener != null) {
                        stopWakeupListener.onStopWakeup();
                    }
                }
            });
        }
    }

    /**
     * Reports type 1 when the wakeup arrives during a running voice request and type 2 otherwise,
     * with the word, its oneshot flag and the current time.
     */
    private void statisticWakeUp(WakeUpWord word) {
        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (statistics != null) {
            int wakeUpType = 2;

            if (isAsring) {
                wakeUpType = 1;
            }
            statistics.reportWakeUp(word.getWord(), word.getOneshot(), wakeUpType, System.currentTimeMillis());
        }
    }

    /**
     * Starts only an agent that already exists, and never creates one, so initWakeUp or
     * getWakeupAgent must have run first.
     */
    public void startWakeup() {
        if (wakeupAgent != null && wakeupProvider != null && wakeupProvider.wakeAlways()) {
            wakeupAgent.startWakeUp();
        }
    }

    /**
     * With no agent the listener is never called.
     */
    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
        if (wakeupAgent != null) {
            wakeupAgent.stopWakeup(stopWakeupListener);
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

    @Override
    public void addConnectionStatusListener(IConnectionStatusListener listener) {
        // The listener is added to the client held by the framework, the same one built in
        // initDcsClient.
        dcsFramework.getDcsClient().addConnectStatusListener(listener);
    }

    @Override
    public void removeConnectionStatusListener(IConnectionStatusListener listener) {
        dcsFramework.getDcsClient().removeConnectStatusListeners(listener);
    }

    /**
     * One-shot: on the first CONNECTED status it fires and clears initListener, then unregisters
     * itself. Other statuses are ignored.
     */
    private IConnectionStatusListener connectionStatusListener = new IConnectionStatusListener() {

        @Override
        public void onConnectStatus(ConnectionStatus connectionStatus) {
            if (connectionStatus == ConnectionStatus.CONNECTED) {
                if (initListener != null) {
                    initListener.onInit();
                    initListener = null;
                }
                dcsClient.removeConnectStatusListeners(connectionStatusListener);
            }
        }
    };

    /**
     * Returns at once while a token request is pending. Otherwise it closes the connection and
     * asks the builder's OAuth for a token. On success the stored BDUSS is sent to HttpConfig, the
     * client id is saved, statistics are set up with the AUTO type and an install is reported. On
     * error or cancel the listener is told and a login error is fired.
     */
    public void login(final ILoginListener listener) {
        LogUtil.dc(TAG, "isLoging:" + isLoging);
        if (isLoging) {
            return;
        }
        isLoging = true;
        loginListener = listener;
        dcsClient.endConnect();
        builder.getOauth().getToken(new IOauth.IOauthCallback() {

            @Override
            public void onSucceed(String accessToken) {
                isLoging = false;
                // BDUSS is read from preferences and is empty if it was never stored.
                String bduss = (String) PreferenceUtil.get(context, "dueros_bduss", "");
                HttpConfig.setBDUSS(bduss);

                OauthSPUtil.put(context, "client_id", getClientId());
                LogUtil.dc(TAG, "login-onSucceed");
                // An empty token still clears isLoging and runs the statistics steps, but skips
                // HttpConfig and the listener.
                if (!TextUtils.isEmpty(accessToken)) {
                    LogUtil.dc(TAG, "login-onSucceed,accessToken received");
                    HttpConfig.setAccessToken(accessToken);
                    if (listener != null) {
                        listener.onSucceed(accessToken);
                    }
                }

                initStatistics(AsrType.AUTO);
                IDCSStatistics statistics = (IDCSStatistics) Router.instance()
                        .getComponent(IDCSStatistics.class.getSimpleName());
                if (statistics != null) {
                    statistics.reportInstall();
                }
            }

            @Override
            public void onError(final String errorMsg) {
                LogUtil.dc(TAG, "login-onError-errorMsg:" + errorMsg);
                if (listener != null) {
                    listener.onFailed(errorMsg);
                }

                // Cleared after the listener runs, so a login call made from inside onFailed
                // returns early.
                isLoging = false;
                DcsErrorCode errorCode = new DcsErrorCode();
                errorCode.loginError(errorMsg, DcsErrorCode.LOGIN_FAILED);
                fireOnError(errorCode);
            }

            @Override
            public void onCancel() {
                LogUtil.dc(TAG, "login-onCancel");
                if (listener != null) {
                    listener.onCancel();
                }

                isLoging = false;
                DcsErrorCode errorCode = new DcsErrorCode();
                errorCode.loginError("login-onCancel", DcsErrorCode.LOGIN_CANCEL);
                fireOnError(errorCode);
            }
        });
    }

    /**
     * Sets up the routed statistics component with from, client id, location and ASR type. Without
     * a location handler it sends an empty coordinate system and city, and 0.0 for longitude and
     * latitude.
     */
    private void initStatistics(AsrType type) {
        Location.LocationHandler locationHandler = dcsFramework.getLocation().getLocationHandler();
        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (statistics != null) {
            statistics.init(builder.getFrom(), getClientId());
            statistics.initLocation(locationHandler == null ? "" : locationHandler.getGeoCoordinateSystem().toString(),
                    locationHandler == null ? 0.0 : locationHandler.getLongitude(),
                    locationHandler == null ? 0.0 : locationHandler.getLatitude(),
                    locationHandler == null ? "" : locationHandler.getCity());
            statistics.initAsrType(type.getType());
        }
    }

    /**
     * Closes the connection, blanks the in-memory access token and clears all stored OAuth
     * preferences. onThrowException also calls it for unauthorized requests.
     */
    public void logout() {
        dcsClient.endConnect();
        HttpConfig.setAccessToken("");
        OauthSPUtil.clearAll(context);
    }

    /*********
     * register your own module with this SDK**
     */
    @Override
    public void putDeviceModule(BaseDeviceModule module) {
        // Registers the module under its namespace and adds its supported payloads to the global
        // PayloadConfig; null is ignored. Used for every built-in module and open to callers for
        // their own.
        if (module != null) {
            dcsFramework.putDeviceModule(module.getNameSpace(), module);
            PayloadConfig.getInstance().insertPayload(module.supportPayload());
        }
    }

    /**
     * add build in Module
     */
    private void addBuildInModules() {
        // Takes the players, sender, id handler and dispatcher from the internal provider, then
        // builds and registers the built-in modules in turn. Their listeners are wired into dialog
        // state, wakeup sensitivity, endpoints and error delivery.
        voiceOutputMediaPlayer = internalProvider.getVoiceOutputMediaPlayer(builder.getSpeakerMediaPlayer());
        final IChannelMediaPlayer dialogMediaPlayer = internalProvider.getDialogMediaPlayer();
        final IChannelMediaPlayer alertMediaPlayer = internalProvider.getAlertMediaPlayer();
        final IChannelMediaPlayer audioMediaPlayer = internalProvider.getAudioMediaPlayer(builder.getMediaPlayer());
        final IMessageSender messageSender = internalProvider.getMessageSender();
        final BaseMultiChannelMediaPlayer multiChannelMediaPlayer = internalProvider.getMultiChannelMediaPlayer();
        final DialogRequestIdHandler dialogRequestIdHandler = internalProvider.getDialogRequestIdHandler();
        final DcsResponseDispatcher responseDispatcher = internalProvider.getResponseDispatcher();
        // Shared by the voice and text input modules.
        MainLooperHandler mainLooperHandler = new MainLooperHandler(Looper.getMainLooper());
        voiceInputDeviceModule = new VoiceInputDeviceModule(dialogMediaPlayer, voiceOutputMediaPlayer, messageSender, audioInput,
                dialogRequestIdHandler, responseDispatcher, linkFactory.getLinkType(), mainLooperHandler);
        putDeviceModule(voiceInputDeviceModule);

        // Shared by both input modules; when it runs it deactivates the dialog channel.
        // onWakeupSucceed removes it again through each module's removeActiveRunnable.
        Runnable dialogDeactiveRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.dc(TAG, "run in delay");
                dialogMediaPlayer.setActive(false);
            }
        };
        voiceInputDeviceModule.setDialogDeactiveRunnable(dialogDeactiveRunnable);

        textInputDeviceModule = new TextInputDeviceModule(dialogMediaPlayer,
                voiceOutputMediaPlayer,
                messageSender,
                dialogRequestIdHandler,
                responseDispatcher,
                dcsFramework,
                builder.getFrom(),
                getClientId(),
                mainLooperHandler);
        // Text errors bypass fireOnError: they are always posted to the main thread and never
        // trigger the VOICE_REQUEST_EXCEPTION dialog reset.
        textInputDeviceModule.setOnTextRequestErrorListener(new TextInputDeviceModule.OnTextRequestErrorListener() {
            @Override
            public void onTextRequestError(final DcsErrorCode errorCode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IErrorListener listener : errorListeners) {
                            listener.onErrorCode(errorCode);
                        }
                    }
                });

            }
        });
        textInputDeviceModule.setDialogDeactiveRunnable(dialogDeactiveRunnable);
        putDeviceModule(textInputDeviceModule);

        voiceOutputDeviceModule = new VoiceOutputDeviceModule(audioInput, voiceOutputMediaPlayer, messageSender);
        // Ties speech playback to the dialog state and to the dispatcher's dependent queue.
        voiceOutputDeviceModule.addVoiceOutputListener(new VoiceOutputDeviceModule.IVoiceOutputListener() {
            @Override
            public void onVoiceOutputStarted() {
                LogUtil.dc(TAG, "onVoiceOutputStarted ok ");
                // Blocks the dependent queue while speech plays; onVoiceOutputFinished or
                // handleDecodeError unblocks it.
                responseDispatcher.blockDependentQueue();
                voiceRequest.setDialogState(IDialogStateListener.DialogState.SPEAKING);
            }

            @Override
            public void onVoiceOutputFinished() {
                LogUtil.dcf(TAG, "onVoiceOutputFinished ok ");
                // The dialog goes IDLE only when no further speak or listen is pending, and the
                // queue is unblocked either way.
                if (!responseDispatcher.hasSpeakOrListen()) {
                    LogUtil.dc(TAG, "speak or listen: ");
                    voiceRequest.setDialogState(IDialogStateListener.DialogState.IDLE);
                }
                responseDispatcher.unBlockDependentQueue();
            }

            @Override
            public void onVoiceOutputResume() {
                LogUtil.dc(TAG, "onVoiceOutputResume ok ");
                voiceRequest.setDialogState(IDialogStateListener.DialogState.SPEAKING);
            }

            @Override
            public void onVoiceOutputStop() {
                LogUtil.dc(TAG, "onVoiceOutputStop ok ");
            }
        });
        putDeviceModule(voiceOutputDeviceModule);

        // other internal modules
        putDeviceModule(new HttpRequestDeviceModule(messageSender));

        audioPlayerDeviceModule = new AudioPlayerDeviceModule(audioMediaPlayer, messageSender);
        // Wakeup sensitivity follows playback: on-playing values while audio plays, and normal
        // values again on pause, stop, completion or error.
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
            public void onError(String errorMsg, IMediaPlayer.ErrorType errorType) {
                super.onError(errorMsg, errorType);
                applyNormalWakeUpSensitivity();
            }
        });

        putDeviceModule(audioPlayerDeviceModule);

        systemDeviceModule = new SystemDeviceModule(messageSender);
        systemDeviceModule.addModuleListener(new SystemDeviceModule.IDeviceModuleListener() {

            // A non-empty endpoint sets the DCS endpoint. Otherwise, with no downParameter,
            // downStream and upStream set the DCS and ACL endpoints. With a downParameter, its
            // pidtype and ssl values and the stream URLs update the PUFFER settings. Unless a
            // parse error returns early, the client then reconnects.
            public void onSetEndpoint(SetEndPointPayload payload) {
                if (null != payload) {
                    String endPoint = payload.endpoint;
                    if (!TextUtils.isEmpty(endPoint)) {
                        HttpConfig.setDCSEndpoint(endPoint);
                    } else {
                        if (TextUtils.isEmpty(payload.downParameter)) {
                            String downName = payload.downStream;
                            String upName = payload.upStream;
                            if (!TextUtils.isEmpty(downName)) {
                                HttpConfig.setDCSEndpoint(downName);
                            }
                            if (!TextUtils.isEmpty(upName)) {
                                HttpConfig.setACLEndpoint(upName);
                            }
                        } else {
                            HashMap<String, String> hashMap = payload.getParamets(payload.downParameter);
                            String dcsUrl = payload.downStream;
                            String urlASR = payload.upStream;

                            String pidType = hashMap.get("pidtype");
                            String sslSocket = hashMap.get("ssl");

                            int type;

                            // A non-numeric pidtype or ssl returns early, so no URL changes and no
                            // reconnect happens. A bad pidtype also leaves ssl unchanged.
                            try {
                                if (pidType != null) {
                                    type = Integer.parseInt(pidType);
                                    HttpConfig.PUFFER_dcsLCPidType = type;
                                }
                            } catch (NumberFormatException NE) {
                                LogUtil.dc(TAG, "SetEndpoint NumberFormatException, pidtype = " + pidType);
                                return;
                            }

                            try {
                                if (sslSocket != null) {
                                    HttpConfig.PUFFER_isSslSocket = Integer.parseInt(sslSocket);
                                }
                            } catch (NumberFormatException NE) {
                                LogUtil.dc(TAG, "SetEndpoint sslsocket NumberFormatException ssl = " + sslSocket);
                                return;
                            }


                            if (!TextUtils.isEmpty(urlASR)) {
                                // The ASR URL gets /v2 appended, so an upStream of x becomes x/v2.
                                HttpConfig.PUFFER_ASR_URL = urlASR + "/v2";
                            }

                            if (!TextUtils.isEmpty(dcsUrl)) {
                                HttpConfig.PUFFER_dcsLCUrl = dcsUrl;
                            }
                        }
                    }
                    // Reconnects so the client uses the new endpoint settings.
                    dcsClient.endConnect();
                    dcsClient.startConnect();
                }
            }

            // Maps the five known server exception codes to request hints and fires them; an
            // unauthorized request logs out first. Any other code is only logged.
            @Override
            public void onThrowException(ThrowExceptionPayload payload) {
                LogUtil.dc(TAG, "onThrowException:" + payload.toString());
                if (payload.getCode() == ThrowExceptionPayload.Code.INVALID_REQUEST_EXCEPTION) {
                    DcsErrorCode errorCode = new DcsErrorCode();
                    errorCode.requestHint(payload.toString(), DcsErrorCode.INVALID_REQUEST);
                    fireOnError(errorCode);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.UNAUTHORIZED_REQUEST_EXCEPTION) {
                    logout();
                    DcsErrorCode errorCode = new DcsErrorCode();
                    errorCode.requestHint(payload.toString(), DcsErrorCode.UNAUTHORIZED_REQUEST);
                    fireOnError(errorCode);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.THROTTLING_EXCEPTION) {
                    DcsErrorCode errorCode = new DcsErrorCode();
                    errorCode.requestHint(payload.toString(), DcsErrorCode.THROTTLING_EXCEPTION);
                    fireOnError(errorCode);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.INTERNAL_SERVICE_EXCEPTION) {
                    DcsErrorCode errorCode = new DcsErrorCode();
                    errorCode.requestHint(payload.toString(), DcsErrorCode.INTERNAL_SERVICE_EXCEPTION);
                    fireOnError(errorCode);
                } else if (payload.getCode() == ThrowExceptionPayload.Code.NA) {
                    DcsErrorCode errorCode = new DcsErrorCode();
                    errorCode.requestHint(payload.toString(), DcsErrorCode.NA);
                    fireOnError(errorCode);
                }
            }

            @Override
            public void onExceptionEncountered(ExceptionEncounteredPayload payload) {
            }

            @Override
            public void onClosed() {
            }
        });
        putDeviceModule(systemDeviceModule);

        // Alerts combine the alert channel with an AlertMediaPlayerImpl; the start listener takes
        // no action.
        AlertsDeviceModule alertsDeviceModule = new AlertsDeviceModule(alertMediaPlayer,
                new AlertMediaPlayerImpl(),
                messageSender);
        alertsDeviceModule.addAlertListener(new AlertsDeviceModule.IAlertListener() {
            @Override
            public void onAlertStarted(String token) {
            }
        });
        putDeviceModule(alertsDeviceModule);

        playbackControllerDeviceModule = new PlaybackControllerDeviceModule(messageSender);
        putDeviceModule(playbackControllerDeviceModule);

        // The speaker controller module acts on the multi-channel player's own speaker controller.
        BaseMultiChannelMediaPlayer.ISpeakerController speakerController =
                multiChannelMediaPlayer.getSpeakerController();
        speakerControllerDeviceModule = new SpeakerControllerDeviceModule(speakerController, messageSender);
        putDeviceModule(speakerControllerDeviceModule);
    }

    /**
     * Does nothing without an agent. Each on-playing value from the agent's config is applied only
     * when it is non-null.
     */
    private void applyOnPlayingWakeUpSensitivity() {
        if (wakeupAgent != null) {
            String sensitivity = wakeupAgent.getWakeUpConfig().getOnPlayingSensitivity();
            String highSensitivity = wakeupAgent.getWakeUpConfig().getOnPlayingHighSensitivity();
            if (sensitivity != null) {
                wakeupAgent.getWakeUp().setSensitivity(sensitivity);
            }
            if (highSensitivity != null) {
                wakeupAgent.getWakeUp().setHighSensitivity(highSensitivity);
            }
        }
    }

    /**
     * Does nothing without an agent. The normal sensitivity comes from the provider's config and
     * is set unconditionally; the high sensitivity comes from the agent's config and is set only
     * when non-null.
     */
    private void applyNormalWakeUpSensitivity() {
        if (wakeupAgent != null) {
            String sensitivity = wakeupProvider.wakeUpConfig().getSensitivity();
            wakeupAgent.getWakeUp().setSensitivity(sensitivity);
            String highSensitivity = wakeupAgent.getWakeUpConfig().getHighSensitivity();
            if (highSensitivity != null) {
                wakeupAgent.getWakeUp().setHighSensitivity(highSensitivity);
            }
        }
    }

    /********************************************
     * otherMethod
     ********************************************/

    public void setAsrMode(int mode) {
        // The mode is stored here, in the global DcsValues and in the voice request. run reads the
        // local copy to decide whether to wait for CONNECTED.
        asrMode = mode;
        DcsValues.asrMode = asrMode;
        voiceRequest.setAsrMode(mode);
    }

    public void setInteractionStrategy(IInteractionStrategy strategy) {
        interactionStrategy = strategy;
    }

    public void setSpeakerStreamType(int streamType) {
        // Applies only when the builder's speaker player is a SpeakerMediaPlayer; any other player
        // ignores the stream type.
        IMediaPlayer speakerMediaPlayer = builder.getSpeakerMediaPlayer();
        if (speakerMediaPlayer instanceof SpeakerMediaPlayer) {
            ((SpeakerMediaPlayer) speakerMediaPlayer).setStreamType(streamType);
        }
    }

    public void setSpeakerUsage(int usage) {
        // Same SpeakerMediaPlayer check as the stream-type setter.
        IMediaPlayer speakerMediaPlayer = builder.getSpeakerMediaPlayer();
        if (speakerMediaPlayer instanceof SpeakerMediaPlayer) {
            ((SpeakerMediaPlayer) speakerMediaPlayer).setUsage(usage);
        }
    }

    public void setDebugBot(String botId) {
        // An empty or null bot id restores the default DCS and ACL hosts and clears the global
        // debug bot. Otherwise both endpoints move to the open hosts over https and the id is
        // stored globally.
        if (TextUtils.isEmpty(botId)) {
            HttpConfig.setDCSEndpoint("https://" + HttpConfig.DCS_HOST_DUEROS);
            HttpConfig.setACLEndpoint("https://" + HttpConfig.ACL_HOST_DUEROS);
            HttpConfig.globalDebugBotId = null;
        } else {
            HttpConfig.setDCSEndpoint("https://" + HttpConfig.DBP_HOST_DUEROS);
            HttpConfig.setACLEndpoint("https://" + HttpConfig.ACL_OPEN_HOST_DUEROS);
            HttpConfig.globalDebugBotId = botId;
        }
    }

    public void addErrorListener(IErrorListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !errorListeners.contains(listener)) {
            this.errorListeners.add(listener);
        }
    }

    public void removeErrorListener(IErrorListener listener) {
        // Null or unregistered listeners are ignored.
        if (listener != null && errorListeners.contains(listener)) {
            this.errorListeners.remove(listener);
        }
    }

    /**
     * fire error event
     *
     * @param errorCode
     */
    private void fireOnError(final DcsErrorCode errorCode) {
        // Delivers inline when already on the main thread, otherwise posts to mainHandler, so
        // listeners and the dialog reset always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onError(errorCode);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(errorCode);
                }
            });
        }
    }

    private void onError(DcsErrorCode errorCode) {
        LogUtil.ic("fireOnError,errorCode : ", errorCode.error);
        // Only a VOICE_REQUEST_EXCEPTION resets the dialog to IDLE before the listeners hear of
        // it; other codes just reach the listeners.
        if (errorCode.error == DcsErrorCode.VOICE_REQUEST_EXCEPTION) {
            voiceRequest.setDialogState(IDialogStateListener.DialogState.IDLE);
        }
        for (IErrorListener listener : errorListeners) {
            listener.onErrorCode(errorCode);
        }
    }

    public void addAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        audioPlayerDeviceModule.addAudioPlayListener(listener);
    }

    public void removeAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        audioPlayerDeviceModule.removeAudioPlayListener(listener);
    }

    public void addFinishedDirectiveListener(IFinishedDirectiveListener listener) {
        dcsFramework.addFinishedDirectiveListener(listener);
    }

    public void removeFinishedDirectiveListener(IFinishedDirectiveListener listener) {
        dcsFramework.removeFinishedDirectiveListener(listener);
    }

    public IOauth getOauth() {
        if (builder == null) {
            return null;
        }
        return builder.getOauth();
    }

    public boolean isTokenExpired() {
        // Missing entries default to an empty token and 0 for both times, which the check below
        // treats as expired.
        String token = (String) OauthSPUtil.get(context, "access_token", "");
        long expireTime = (Long) OauthSPUtil.get(context, "expires_in", 0L);
        long createtime = (Long) OauthSPUtil.get(context, "createTime", 0L);
        long expireAt = createtime + expireTime;
        long curTime = System.currentTimeMillis();
        // False only for a non-empty stored token whose createTime + expires_in is non-zero and
        // still in the future. E.g. createTime 1000 and expires_in 500 give false until
        // currentTimeMillis reaches 1500.
        return TextUtils.isEmpty(token) || expireAt == 0 || curTime >= expireAt;
    }

    public void addWakeUpMediaPlayerListener(IMediaPlayer.IMediaPlayerListener listener) {
        // Does nothing while no wakeup player exists, that is when warnings are off or the agent
        // has not been built.
        if (wakeupMediaPlayer != null) {
            wakeupMediaPlayer.addMediaPlayerListener(listener);
        }
    }

    public void removeListenerToWakeupMediaPlayerListener(IMediaPlayer.IMediaPlayerListener listener) {
        if (wakeupMediaPlayer != null) {
            wakeupMediaPlayer.removeMediaPlayerListener(listener);
        }
    }

    public void fireDialogState(IDialogStateListener.DialogState state) {
        // Lets outside code set the voice request's dialog state directly.
        voiceRequest.setDialogState(state);
    }
}
