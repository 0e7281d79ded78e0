/*
 * Wraps one process-wide speech synthesizer engine. init copies the authentication, voice and
 * audio settings from a TtsParam into the engine, chooses mixed or online mode, and registers this
 * object as the engine's listener. speak and tts tag each request that has a listener with a
 * random UUID and store the listener under it. The engine callbacks below look that id up to
 * notify the caller, and drop the entry when the request finishes or fails. The setters write each
 * change into the shared TtsParam and, once init has run, push it to the engine at once; after
 * release, getInstance builds a fresh object that needs init again.
 */
package com.baidu.duer.dcs.tts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TtsImpl implements ITts, SpeechSynthesizerListener {
    private static final String TAG = "TtsImpl";

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance; release sets it back to null.
     */
    private volatile static TtsImpl mInstance;

    public static TtsImpl getInstance() {
        if (mInstance == null) {
            synchronized (TtsImpl.class) {
                if (mInstance == null) {
                    mInstance = new TtsImpl();
                }
            }
        }
        return mInstance;
    }

    // 合成引擎
    private SpeechSynthesizer mSpeechSynthesizer;

    /**
     * Speech model file names that sit in the native library directory; init falls back to the
     * female one when TtsParam names no speech model file.
     */
    public static final String SPEECH_MODEL_NAME_FEMALE = "libbd_etts_speech_female.dat.so";

    public static final String SPEECH_MODEL_NAME_MALE = "libbd_etts_speech_male.dat.so";

    public static final String SPEECH_MODEL_NAME_YYJW = "libbd_etts_speech_yyjw.dat.so";

    public static final String SPEECH_MODEL_NAME_AS = "libbd_etts_speech_as.dat.so";

    public static final String SPEECH_MODEL_NAME_GEZI = "libbd_etts_speech_gezi.dat.so";

    /**
     * Default text model, resolved against nativeLibraryDir by init and loadSpeechModel when no
     * text model path is given.
     */
    private static final String TEXT_MODEL_NAME = "libbd_etts_text.dat.so";
    /**
     * Listeners for speak requests, keyed by the UUID passed to the engine as the utterance id; an
     * entry lives until onSpeechFinish or onError removes it, or stop or release clears it.
     */
    private Map<String, TtsListenerWithText> mListernerMap = new ConcurrentHashMap<>();
    /**
     * Listeners for tts (synthesize-only) requests, keyed the same way and removed by
     * onSynthesizeFinish or onError.
     */
    private Map<String, TtsSynthesizeListener> mTtsSynthesizeListenerMap = new ConcurrentHashMap<>();
    /**
     * Set by init before the engine is created, so it is filled whenever mSpeechSynthesizer is
     * non-null.
     */
    private String nativeLibraryDir;
    /**
     * The caller's own TtsParam object, not a copy, so the setters below also change the caller's
     * instance.
     */
    private TtsParam ttsParam;

    public void init(Context context, TtsParam ttsParam) {
        // A null param returns before the engine is created, so later speak, tts and setter calls
        // do nothing to any engine.
        if (ttsParam == null) {
            return;
        }
        // Needs at least one full credential pair. For example, an empty pid with apikey "a" and
        // secretkey "s" passes, but an empty key with an empty secretkey throws.
        if ((TextUtils.isEmpty(ttsParam.getPid()) || TextUtils.isEmpty(ttsParam.getKey())) &&
                (TextUtils.isEmpty(ttsParam.getApikey()) || TextUtils.isEmpty(ttsParam.getSecretkey()))) {
            throw new RuntimeException("Illegal TTS auth parameters");
        }

        this.ttsParam = ttsParam;

        LoggerProxy.printable(false);
        // 初始化
        Context appContext = context.getApplicationContext();
        // Must be computed before the model paths below, which are built from it.
        nativeLibraryDir = getNativeLibraryDir(appContext);

        // 初始化： 获取SpeechSynthesizer
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        LogUtil.dc(TAG, "packageName is " + appContext.getPackageName());
        mSpeechSynthesizer.setContext(appContext);
        // Routes every engine callback to the on* methods of this class, where the utterance id is
        // matched against the two listener maps.
        mSpeechSynthesizer.setSpeechSynthesizerListener(this);
        // Each credential is passed on only when it is non-empty, so whichever pair passed the
        // check above is the one the engine receives.
        if (!TextUtils.isEmpty(ttsParam.getPid())) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, ttsParam.getPid());
        }
        if (!TextUtils.isEmpty(ttsParam.getKey())) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_KEY, ttsParam.getKey());
        }
        if (!TextUtils.isEmpty(ttsParam.getApikey()) && !TextUtils.isEmpty(ttsParam.getSecretkey())) {
            mSpeechSynthesizer.setApiKey(ttsParam.getApikey(), ttsParam.getSecretkey());
        }
        if (!TextUtils.isEmpty(ttsParam.getAppId())) {
            mSpeechSynthesizer.setAppId(ttsParam.getAppId());
        }
        if (!TextUtils.isEmpty(ttsParam.getLicenseFile())) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, ttsParam.getLicenseFile());
        }
        mSpeechSynthesizer.setAudioStreamType(ttsParam.getAudioStreamType());
        // Pushes the seven voice and audio values before initTts, so the engine starts with them.
        applySpeechSynthesizer(mSpeechSynthesizer);
        // An appId or license file selects mixed mode with local model files. A default TtsParam
        // has both set, so it goes down this branch.
        if (!TextUtils.isEmpty(ttsParam.getAppId()) ||
                !TextUtils.isEmpty(ttsParam.getLicenseFile())) {
            // An empty text model path becomes nativeLibraryDir + "/" + TEXT_MODEL_NAME.
            if (TextUtils.isEmpty(ttsParam.getTextModelFile())) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, String.format("%s/%s", nativeLibraryDir, TEXT_MODEL_NAME));
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, ttsParam.getTextModelFile());
            }
            if (TextUtils.isEmpty(ttsParam.getSpeechModelFile())) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, String.format("%s/%s", nativeLibraryDir, SPEECH_MODEL_NAME_FEMALE));
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, ttsParam.getSpeechModelFile());
            }

            // Maps the TtsParam mode constants 0 to 3 onto the engine's mix-mode strings; any
            // other value gets the same value as mode 3.
            if (TtsParam.MIX_MODE_DEFAULT == ttsParam.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_NETWORK == ttsParam.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_SYNTHESIZE == ttsParam.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI == ttsParam.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
            }

            // The return code is only logged, so init returns normally whatever the engine
            // reports.
            int result = mSpeechSynthesizer.initTts(TtsMode.MIX);
            LogUtil.dc(TAG, "initTts, TtsMode.MIX: " + result);
        } else {
            int result = mSpeechSynthesizer.initTts(TtsMode.ONLINE);
            LogUtil.dc(TAG, "initTts, TtsMode.ONLINE: " + result);
        }
    }

    public TtsParam getTtsParam() {
        return ttsParam;
    }

    /**
     * Unlike the other setters, this one still updates a live engine when ttsParam is null.
     */
    public void setMixMode(int mixMode) {
        if (ttsParam != null) {
            ttsParam.setMixmode(mixMode);
        }
        // This default covers 3 and every out-of-range value, matching how init maps unknown
        // modes.
        String mixModeValue = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI;
        switch (mixMode) {
            case 0:
                mixModeValue = SpeechSynthesizer.MIX_MODE_DEFAULT;
                break;
            case 1:
                mixModeValue = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK;
                break;
            case 2:
                mixModeValue = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE;
                break;
            default:
                break;
        }
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, mixModeValue);
        }
    }
    /**
     * Does nothing before init. An empty text model path defaults to the bundled text model in
     * nativeLibraryDir, while the speech model path is passed through unchanged.
     */
    public void loadSpeechModel(String speechModelPath, String textModelPath) {
        if (mSpeechSynthesizer != null) {
            if (TextUtils.isEmpty(textModelPath)) {
                textModelPath = String.format("%s/%s", nativeLibraryDir, TEXT_MODEL_NAME);
            }
            int result = mSpeechSynthesizer.loadModel(speechModelPath, textModelPath);
            LogUtil.dc(TAG, "loadModel result: " + result + " path: " + speechModelPath);
        }
    }

    /**
     * Stores the value with no range check, then resends it to the engine as a decimal string.
     * setSpeed, setPitch, setSpeaker, setAue, setRate and setXml follow the same pattern.
     */
    public void setVolume(int volume) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setVolume(volume);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(ttsParam.getVolume()));
        }
    }

    public void setAudioStreamType(int audioStreamType) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setAudioStreamType(audioStreamType);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setAudioStreamType(ttsParam.getAudioStreamType());
        }
    }

    /**
     * An empty pid leaves the stored one in place, yet the stored value is still resent. For
     * example, setPid("") after init re-applies the pid init used. setKey, setAppId and
     * setLicenseFile behave alike.
     */
    public void setPid(String pid) {
        if (ttsParam == null) {
            return;
        }
        if (!TextUtils.isEmpty(pid)) {
            ttsParam.setPid(pid);
        }

        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, ttsParam.getPid());
        }
    }

    public void setKey(String key) {
        if (ttsParam == null) {
            return;
        }
        if (!TextUtils.isEmpty(key)) {
            ttsParam.setKey(key);
        }
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_KEY, ttsParam.getKey());
        }
    }

    /**
     * Both keys must be non-empty to replace the stored pair; otherwise the previous pair is
     * resent to the engine.
     */
    public void setApikeyAndSecretkey(String apikey, String secretkey) {
        if (ttsParam == null) {
            return;
        }
        if (!TextUtils.isEmpty(apikey) && !TextUtils.isEmpty(secretkey)) {
            ttsParam.setApikey(apikey);
            ttsParam.setSecretkey(secretkey);
        }
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setApiKey(ttsParam.getApikey(), ttsParam.getSecretkey());
        }
    }

    public void setAppId(String appId) {
        if (ttsParam == null) {
            return;
        }
        if (!TextUtils.isEmpty(appId)) {
            ttsParam.setAppId(appId);
        }
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setAppId(ttsParam.getAppId());
        }
    }

    public void setLicenseFile(String licenseFile) {
        if (ttsParam == null) {
            return;
        }
        if (!TextUtils.isEmpty(licenseFile)) {
            ttsParam.setLicenseFile(licenseFile);
        }
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, ttsParam.getLicenseFile());
        }
    }

    public void setSpeed(int speed) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setSpeed(speed);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(ttsParam.getSpeed()));
        }
    }

    public void setPitch(int pitch) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setPitch(pitch);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, String.valueOf(ttsParam.getPitch()));
        }
    }

    public void setSpeaker(int speaker) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setSpeaker(speaker);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(ttsParam.getSpeaker()));
        }
    }

    public void setAue(int aue) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setAue(aue);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE, String.valueOf(ttsParam.getAue()));
        }
    }

    public void setRate(int rate) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setRate(rate);
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE, String.valueOf(ttsParam.getRate()));
        }
    }

    public void setXml(int xml) {
        if (ttsParam == null) {
            return;
        }
        ttsParam.setXml(xml);
        if(mSpeechSynthesizer != null){
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_OPEN_XML, String.valueOf(ttsParam.getXml()));
        }
    }

    /**
     * Reads every value from ttsParam, so it relies on init having stored it first.
     */
    private void applySpeechSynthesizer(SpeechSynthesizer mSpeechSynthesizer) {
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(ttsParam.getSpeaker()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, String.valueOf(ttsParam.getPitch()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(ttsParam.getSpeed()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(ttsParam.getVolume()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE, String.valueOf(ttsParam.getAue()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE, String.valueOf(ttsParam.getRate()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_OPEN_XML, String.valueOf(ttsParam.getXml()));
    }

    @Override
    public void speak(String txt, TtsListener listener) {
        if (TextUtils.isEmpty(txt)) {
            return;
        }
        // Without a listener, the text is spoken with no utterance id and no callbacks reach a
        // caller. Without an engine, nothing happens.
        if (listener == null || mSpeechSynthesizer == null) {
            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.speak(txt);
            }
        } else {
            // A fresh UUID per request keeps concurrent requests from overwriting each other's map
            // entries.
            String speakTtsId = UUID.randomUUID().toString();
            mListernerMap.put(speakTtsId, new TtsListenerWithText(txt, listener));
            mSpeechSynthesizer.speak(txt, speakTtsId);
        }
    }

    /**
     * Unlike speak, nothing is synthesized at all when the listener is null, because the audio
     * reaches the caller only through that listener.
     */
    public void tts(String txt, TtsSynthesizeListener listener) {
        if (TextUtils.isEmpty(txt)) {
            return;
        }
        if (listener != null&&mSpeechSynthesizer!=null) {
            String ttsId = UUID.randomUUID().toString();
            mTtsSynthesizeListenerMap.put(ttsId, listener);
            mSpeechSynthesizer.synthesize(txt, ttsId);
        }
    }

    /**
     * Clearing both maps means callbacks that arrive later for stopped requests find no entry, so
     * their listeners are never notified.
     */
    public void stop() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }
        mListernerMap.clear();
        mTtsSynthesizeListenerMap.clear();
    }

    public void pause() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.pause();
        }
    }

    public void resume() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.resume();
        }
    }

    /**
     * Applies one gain to both channels of the engine output; unlike setVolume(int), it does not
     * touch ttsParam.
     */
    public void setVolume(float volume) {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.setStereoVolume(volume, volume);
        }
    }

    /**
     * After this, getInstance returns a new object whose engine is null until init is called
     * again.
     */
    public void release() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
            mSpeechSynthesizer.release();
        }
        mListernerMap.clear();
        mTtsSynthesizeListenerMap.clear();
        mInstance = null;
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {
        Log.i(TAG, "onSynthesizeStart() ttsId = " + utteranceId);
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
        LogUtil.ic(TAG, "onSynthesizeFinish() ttsId = " + utteranceId);
        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(utteranceId);
        if (listener != null) {
            listener.onSynthesizeFinish();
            // Removed only after notifying, so the listener gets onSynthesizeFinish exactly once
            // for each request.
            mTtsSynthesizeListenerMap.remove(utteranceId);
        }
    }

    /**
     * The entry is kept here because audio can arrive in several chunks before onSynthesizeFinish
     * removes it.
     */
    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int audioAnalysisStatus) {
        LogUtil.ic(TAG, "onSynthesizeDataArrived() ttsId = " + utteranceId);
        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(utteranceId);
        if (listener != null) {
            listener.onSynthesizeDataArrived(audioData, audioAnalysisStatus);
        }
    }

    /**
     * The entry stays in place so that onSpeechFinish or onError can still find it.
     */
    @Override
    public void onSpeechStart(String utteranceId) {
        LogUtil.ic(TAG, "onSpeechStart() ttsId = " + utteranceId);
        TtsListenerWithText ttsListenerWithText = mListernerMap.get(utteranceId);
        if (ttsListenerWithText != null) {
            TtsListener listener = ttsListenerWithText.getListener();
            if (listener != null) {
                listener.onTtsStart();
            }
        }
    }

    /**
     * Progress is only logged; no listener method receives it.
     */
    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        LogUtil.ic(TAG, "onSpeechProgressChanged() ttsId = " + utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        LogUtil.ic(TAG, "onSpeechFinish() ttsId = " + utteranceId);
        TtsListenerWithText ttsListenerWithText = mListernerMap.get(utteranceId);
        if (ttsListenerWithText != null) {
            TtsListener listener = ttsListenerWithText.getListener();
            if (listener != null) {
                listener.onTtsFinish();
            }
            mListernerMap.remove(utteranceId);
        }
    }

    /**
     * An id is checked against both maps, since a failure can come from either a speak or a tts
     * request.
     */
    @Override
    public void onError(String utteranceId, SpeechError speechError) {
        LogUtil.ic(TAG, "onError() ttsId = " + utteranceId + " speechError = " + speechError.toString());
        TtsListenerWithText ttsListenerWithText = mListernerMap.get(utteranceId);
        if (ttsListenerWithText != null) {
            TtsListener listener = ttsListenerWithText.getListener();
            if (listener != null) {
                listener.onTtsError(speechError.toString());
            }
            String text = ttsListenerWithText.getText();
            if (text == null) {
                text = "";
            }
            // Looks up the statistics component through the Router by its simple class name and
            // reports the failure along with the utterance id and error text.
            IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            statistics.reportError("", "", -1, "text to speak failure,ttsId = " + utteranceId +
                    " speechError = " + speechError.toString(), 105);
            mListernerMap.remove(utteranceId);
        }

        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(utteranceId);
        if (listener != null) {
            listener.onTtsError(speechError.toString());
            mTtsSynthesizeListenerMap.remove(utteranceId);
        }
    }

    /**
     * System apps and updated system apps look for native files in the fixed system library
     * directory; other apps use their own nativeLibraryDir, where init and loadSpeechModel expect
     * the model files.
     */
    private String getNativeLibraryDir(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        boolean isSystemApp = ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        boolean isSysUpdateApp = (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        if (isSystemApp || isSysUpdateApp) {
            return "/system/lib";
        }
        return info.nativeLibraryDir;
    }
}
