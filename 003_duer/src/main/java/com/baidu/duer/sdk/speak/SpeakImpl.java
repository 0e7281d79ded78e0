/*
 * Speech output that speaks text through a local synthesizer engine or hands it to the custom user
 * interaction module. The constructor starts engine setup on a worker thread and returns once that
 * thread holds mLock; play also takes mLock, so a speak request made during setup waits until
 * setup ends. Synthesizer callbacks update isSpeaking and isSynthesizing, which stopSpeak checks,
 * and forward speech start, finish and error to the single registered IspeakTxtListener. Voice
 * output module events reach the same listener, so it can hear start and finish from both sources.
 */
package com.baidu.duer.sdk.speak;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.dcs.util.NetWorkUtil;
import com.baidu.duer.sdk.DcsSDK;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.CountDownLatch;

public class SpeakImpl implements SpeakInterface {
    /**
     * Held by the setup thread for the whole of initTTSEngine and by play around each speak call,
     * so play cannot reach a half-built mSpeechSynthesizer.
     */
    final Object mLock = new Object();
    /**
     * Assigned in initTTSEngine; any earlier instance is paused, stopped and released before being
     * replaced.
     */
    private SpeechSynthesizer mSpeechSynthesizer;
    private static final String TAG = "SpeakImpl";
    /**
     * Model and license file names are joined to getNativeLibraryDir with "%s/%s", so for a system
     * app the text model path is "/system/lib/libbd_etts_text.dat.so".
     */
    private static final String SPEECH_FEMALE_MODEL_NAME = "libbd_etts_speech_female.dat.so";

    private static final String SPEECH_MALE_MODEL_NAME = "libbd_etts_speech_male.dat.so";

    private static final String TEXT_MODEL_NAME = "libbd_etts_text.dat.so";

    private static final String LICENSE_FILE_NAME = "liblicense-android-etts-dumisdk.dat.so";
    private static final String ENGLISH_SPEECH_FEMALE_MODEL_NAME = "libbd_etts_speech_female_en.dat.so";

    private static final String ENGLISH_SPEECH_MALE_MODEL_NAME = "libbd_etts_speech_male_en.dat.so";

    private static final String ENGLISH_TEXT_MODEL_NAME = "libbd_etts_text_en.dat.so";

    /**
     * Holds the speaker, pitch, speed, volume, stream type, mixmode and audio rate that
     * initTTSEngine passes to the engine.
     */
    private TTSInterface.TTSParam ttsParam;
    private boolean isSpeaking = false;
    private Context mContext;
    private IspeakTxtListener listener;

    public SpeakImpl(Context context) {
        // The field has no initialiser, so it is always null at this point and the engine always
        // starts from a default TTSParam.
        if (ttsParam == null) {
            ttsParam = new TTSInterface.TTSParam();
        }
        // Uses the context argument because mContext is not yet assigned; this returns as soon as
        // the worker holds mLock, before the engine is ready.
        initTTS(context, ttsParam, true);
        mContext = context;
        rigistTtsLisen();
    }

    /**
     * Each event reads the listener field when it fires, so a listener added later still gets the
     * voice output module's start and finish events.
     */
    private void rigistTtsLisen() {
        DcsSDK.getInstance().getVoiceOutputDeviceModule().addVoiceOutputListener(
                new VoiceOutputDeviceModule.IVoiceOutputListener() {

                    @Override
                    public void onVoiceOutputStarted() {
                        if (null != listener) {
                            listener.onSpeechStart();
                        }
                    }

                    @Override
                    public void onVoiceOutputFinished() {
                        if (null != listener) {
                            listener.onSpeechFinish();
                        }
                    }
                });

    }


    /**
     * Starts a worker thread that takes mLock and then counts down, and waits on the latch; engine
     * setup then continues on that thread while the caller goes on. The constructor always passes
     * true for isInitEngine.
     */
    private void initTTS(final Context context, final TTSInterface.TTSParam ttsParam,
                         final boolean isInitEngine) {

        // Counted down inside the synchronized block, so when await returns the worker already
        // owns mLock and any later play blocks until setup ends.
        final CountDownLatch countDownLock = new CountDownLatch(1);

        // The engine is set up on a worker thread; the caller only waits until it holds the lock
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    LogUtil.w(TAG, "TTSImpl-2-0-initTTS:" + System.currentTimeMillis());
                    countDownLock.countDown();
                    LogUtil.w(TAG, "TTSImpl-2-1-initTTS:" + System.currentTimeMillis());
                    if (isInitEngine) {
                        initTTSEngine(context, ttsParam);
                    }
                    LogUtil.w(TAG, "TTSImpl-3:" + System.currentTimeMillis());
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        try {
            // An interrupt ends the wait early; the stack trace is printed and the constructor
            // carries on.
            countDownLock.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread under mLock. Sets the callbacks and all parameters, then calls
     * initTts with TtsMode.MIX, then loads the English text and female speech models; the load
     * result is only logged.
     */
    private void initTTSEngine(Context context, TTSInterface.TTSParam ttsParam) {
        LogUtil.w(TAG, "initTTSEngine-1:" + System.currentTimeMillis());
        // A previous engine is torn down first so that only one instance is held by this object.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.pause();
            mSpeechSynthesizer.stop();
            mSpeechSynthesizer.release();
            mSpeechSynthesizer = null;
        }
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(context);
        // Callbacks set the flags read by stopSpeak and pass each event to a helper; only speech
        // start, speech finish and error reach the listener, while the synthesis and progress
        // events are only logged.
        mSpeechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            public void onSynthesizeStart(String utteranceId) {
                LogUtil.w(TAG, "onSynthesizeStart: " + System.currentTimeMillis());
                synthesizeStart(utteranceId);
                LogUtil.w(TAG, "tts start syc" + System.currentTimeMillis());
                // Read by stopSpeak together with isSpeaking, so a stop is sent while text is
                // still being synthesized, before playback begins.
                isSynthesizing = true;

            }

            public void onSynthesizeFinish(String utteranceId) {
                LogUtil.w(TAG, "onSynthesizeFinish:");
                synthesizeFinish(utteranceId);
                isSynthesizing = false;
                LogUtil.w(TAG, "tts finish syc" + System.currentTimeMillis());
            }

            public void onSynthesizeDataArrived(String utteranceId,
                                                byte[] audioData, int progress) {
                LogUtil.w(TAG, "onSynthesizeDataArrived:" + utteranceId + " " + audioData.length + " " + progress + " " + System.currentTimeMillis());
                synthesizeDataArrived(utteranceId, audioData, progress);
            }

            public void onSpeechStart(String utteranceId) {
                LogUtil.w(TAG, "onSpeechStart:" + utteranceId);
                speechStart(utteranceId);
                // isSpeaking becomes true on speech start and false on finish or error. stopSpeak
                // stops the engine while it or isSynthesizing is true.
                isSpeaking = true;
                LogUtil.w(TAG, "tts start speech" + System.currentTimeMillis());

            }

            public void onSpeechProgressChanged(String utteranceId, int progress) {
                LogUtil.w(TAG, "onSpeechProgressChanged: utteranceId=" + utteranceId + " progress=" + progress);
                speechProgressChanged(utteranceId, progress);

            }

            public void onSpeechFinish(String utteranceId) {
                LogUtil.w(TAG, "onSpeechFinish:" + utteranceId);
                isSpeaking = false;
                speechFinish(utteranceId);
                LogUtil.w(TAG, "tts finish speech" + System.currentTimeMillis());
            }

            public void onError(String utteranceId, SpeechError error) {
                isSpeaking = false;
                error(utteranceId, error);
                LogUtil.w(TAG, "onError:" + utteranceId + " " + error);
            }
        });
        String path = getNativeLibraryDir(context);
        File file = new File(path);
        if (file.exists()) {
            file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    Log.e(TAG, "BITCH " + pathname);
                    return false;
                }
            });
        }

        // Paths are rebuilt from getNativeLibraryDir for each parameter, so each model file
        // resolves to the same directory.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                String.format("%s/%s", getNativeLibraryDir(context), TEXT_MODEL_NAME));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                String.format("%s/%s", getNativeLibraryDir(context), SPEECH_FEMALE_MODEL_NAME));

        mSpeechSynthesizer.setAppId("YOUR_APP_ID");
        mSpeechSynthesizer
                .setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
        // The license file is set only when ttsParam reports pure offline use.
        if (ttsParam.isPureOffline()) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE,
                    String.format("%s/%s", getNativeLibraryDir(context), LICENSE_FILE_NAME));
        }

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "132");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, ttsParam.speeaker + "");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, ttsParam.pitch + "");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, ttsParam.speed + "");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, ttsParam.volume + "");

        // This fixed rate stays only when setTTSEngineAudioRate matches no case; for example
        // getAudioRate 10 keeps AMR 15K85, while 0 replaces it with BV 16K.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                SpeechSynthesizer.AUDIO_BITRATE_AMR_15K85);
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_OPEN_XML, "1");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_CUSTOM_SYNTH, "1");
        mSpeechSynthesizer.setAudioStreamType(ttsParam.getAudioStreamType());

        // Called after the setParam block above so that the audio rate switch can override the
        // fixed rate set there.
        setTTSEngineMixMode();
        setTTSEngineAudioRate();

        // Initialised only after every parameter is set; the English models are loaded afterwards.
        mSpeechSynthesizer.initTts(TtsMode.MIX);
        int nRet = mSpeechSynthesizer.loadEnglishModel(
                String.format("%s/%s", getNativeLibraryDir(context), ENGLISH_TEXT_MODEL_NAME),
                String.format("%s/%s", getNativeLibraryDir(context), ENGLISH_SPEECH_FEMALE_MODEL_NAME));
        LogUtil.w(TAG, "initTTSEngine-2:" + System.currentTimeMillis());
        LogUtil.w(TAG, "loadEnglishModel：" + nRet);
    }

    /**
     * Maps ttsParam.mixmode 0 to 3 onto the engine's mix modes; any other value, for example 7 or
     * -1, gets the same WIFI mode as 3.
     */
    private void setTTSEngineMixMode() {
        if (0 == ttsParam.mixmode) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                    SpeechSynthesizer.MIX_MODE_DEFAULT);
        } else if (1 == ttsParam.mixmode) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                    SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);
        } else if (2 == ttsParam.mixmode) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                    SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE);
        } else if (3 == ttsParam.mixmode) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                    SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
        } else {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                    SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
        }
    }


    /**
     * Maps getAudioRate codes 0 to 9 and 11 to 16 onto engine bitrates; code 10 or any other value
     * matches no case and leaves the rate set earlier in initTTSEngine.
     */
    private void setTTSEngineAudioRate() {
        switch (ttsParam.getAudioRate()) {
            case 0:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_BV_16K);
                break;

            case 1:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_AMR_6K6);
                break;

            case 2:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_AMR_8K85);
                break;

            case 3:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_12K65);
                break;

            case 4:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_14K25);
                break;

            case 5:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_15K85);
                break;

            case 6:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_18K25);
                break;

            case 7:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_19K85);
                break;
            case 8:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_23K05);
                break;

            case 9:
                mSpeechSynthesizer
                        .setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                                SpeechSynthesizer.AUDIO_BITRATE_AMR_23K85);
                break;

            case 11:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_8K);
                break;

            case 12:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_16K);
                break;
            case 13:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_18K);
                break;
            case 14:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_20K);
                break;
            case 15:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_24K);
                break;
            case 16:
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                        SpeechSynthesizer.AUDIO_BITRATE_OPUS_32K);
                break;
        }

    }

    /**
     * Blocks on mLock, so a call made during engine setup waits until setup finishes. Non-empty
     * text is spoken with the utterance id; empty text goes to the one-argument speak, which
     * speakTxt never reaches because it returns early on empty text. Returns the engine's code
     * unchanged.
     */
    private int play(String textString, String utteranceId) {
        LogUtil.w(TAG, "play:" + textString);
        LogUtil.w("AsrTime", "tts_start_play:" + System.currentTimeMillis());
        int result = 0;
        synchronized (mLock) {
            LogUtil.w(TAG, "play mLock play");
            if (!TextUtils.isEmpty(textString)) {
                result = mSpeechSynthesizer.speak(textString, utteranceId);
            } else {
                result = mSpeechSynthesizer.speak(textString);
            }
        }
        return result;
    }


    /**
     * The synthesis and progress hooks only log; none of them reach the listener.
     */
    private void synthesizeStart(String utteranceId) {
        LogUtil.w(TAG, "synthesizeStart: utteranceId=" + utteranceId);

    }


    private void synthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
        LogUtil.w(TAG, "synthesizeDataArrived: utteranceId=" + utteranceId + " progress="
                + progress);

    }


    private void synthesizeFinish(String utteranceId) {
        LogUtil.w(TAG, "synthesizeFinish: utteranceId=" + utteranceId);
    }


    /**
     * Forwards to the listener only when one is set; otherwise the event is only logged.
     */
    private void speechStart(String utteranceId) {
        LogUtil.w(TAG, "speechStart: utteranceId=" + utteranceId);
        if (null != listener) {
            listener.onSpeechStart();
        }
    }


    private void speechProgressChanged(String utteranceId, int progress) {
        LogUtil.w(TAG, "onSpeechProgressChanged: utteranceId=" + utteranceId + " progress="
                + progress);
    }


    private void speechFinish(String utteranceId) {
        LogUtil.w(TAG, "speechFinish: utteranceId=" + utteranceId);
        if (null != listener) {
            listener.onSpeechFinish();
        }
    }


    /**
     * The code is always RESULT_CODE_ERROR; the message is the SpeechError text, or "null" when
     * the engine passed no error object.
     */
    private void error(String utteranceId, SpeechError error) {
        LogUtil.w(TAG, "error: utteranceId=" + utteranceId + " error=" + (error == null ? "null"
                : error.toString()));
        if (null != listener) {
            listener.onError(SpeakTxtResultCode.RESULT_CODE_ERROR,
                    error == null ? "null" : error.toString());
        }
    }

    @Override
    public void destory() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isOfflineAvailable() {
        // True because initTTSEngine sets up a local engine, which speakTxt uses when there is no
        // network.
        return true;
    }

    @Override
    public void addTTSStateListener(IspeakTxtListener ttsListener) {
        listener = ttsListener;
    }


    /**
     * Empty or null text is rejected at once with RESULT_CODE_ERROR. MIX_MODE_MIXTURE_NETWORK
     * always uses the local engine; MIX_MODE_DEFAULT forwards to the custom user interaction
     * module when online and uses the local engine when offline; any other mode does nothing.
     */
    @Override
    public void speakTxt(String speakTxt,
                         SpeakTxtMixMode speakTxtMixMode) {
        int playResult = 0;
        LogUtil.i(TAG, "speakTxt:" + speakTxt + " mixmode:" + speakTxtMixMode);
        if (TextUtils.isEmpty(speakTxt)) {
            if (listener != null) {
                listener.onError(SpeakTxtResultCode.RESULT_CODE_ERROR, "NO_OFFLINEENGINE");
            }
            return;
        }
        boolean isNetWork = NetWorkUtil.isNetworkConnected(mContext);
        switch (speakTxtMixMode) {
            case MIX_MODE_MIXTURE_NETWORK:
                // The current time in milliseconds, as a decimal string, becomes the utterance id
                // passed to the engine.
                playResult = play(speakTxt, System.currentTimeMillis() + "");
                LogUtil.i(TAG, "playResult:" + playResult);
                break;

            case MIX_MODE_DEFAULT:

                if (isNetWork) {
                    DcsSDK.getInstance().getCustomUserInteractionDeviceModule()
                            .speakRequested(speakTxt);
                } else {
                    playResult = play(speakTxt, System.currentTimeMillis() + "");
                    LogUtil.i(TAG, "playResult:" + playResult);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void stopSpeak() {
        LogUtil.i(TAG, "stopSpeak:");
        // The local engine is stopped only while it reports speaking or synthesizing. The voice
        // input module is always told to stop.
        if (isSpeaking || isSynthesizing) {
            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.stop();
                LogUtil.i(TAG, "stopSpeak sucess:");
            }
        }
        DcsSDK.getInstance().getVoiceInputDeviceModule().stopSpeaker();
    }

    /**
     * Apps flagged as system or updated system packages read from the fixed "/system/lib"
     * directory; all others use their own nativeLibraryDir. "/system/lib" has no trailing slash,
     * matching the "%s/%s" joins.
     */
    private String getNativeLibraryDir(Context context) {
        final ApplicationInfo info = context.getApplicationInfo();
        final boolean isSystemPackage = (((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
        if (isSystemPackage) {
            return "/system/lib";
        } else {
            return info.nativeLibraryDir;
        }
    }

    /**
     * Set true on synthesis start and false on synthesis finish; unlike isSpeaking, onError does
     * not change it.
     */
    private boolean isSynthesizing = false;
}
