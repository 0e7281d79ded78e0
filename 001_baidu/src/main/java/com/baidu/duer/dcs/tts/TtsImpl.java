/*
 * Wraps the SDK SpeechSynthesizer behind ITts as a lazily created singleton. init checks a
 * TtsParam, pushes its voice and auth settings into the synthesizer, and starts either the online
 * engine or the mixed engine. The setters later update both the stored TtsParam and the live
 * synthesizer. speak and tts tag each request with a random UUID and keep its listener in a
 * concurrent map. The synthesizer calls back into this object with that id, and the matching
 * listener is looked up, notified and removed on finish or error. Until init succeeds, the
 * synthesizer field stays null and speaking does nothing.
 */
package com.baidu.duer.dcs.tts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.util.FileCopy;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TTS
 */

public class TtsImpl implements ITts, SpeechSynthesizerListener {

    private static final String TAG = "TtsImpl";
    /**
     * 模型文件
     */
    public static final String SPEECH_MODEL_NAME_MALE = "libbd_etts_speech_male.dat.so";
    /**
     * Default speech model file name, which init joins to nativeLibraryDir when TtsParam has no
     * speech model path.
     */
    public static final String SPEECH_MODEL_NAME_FEMALE = "libbd_etts_speech_female.dat.so";
    public static final String SPEECH_MODEL_NAME_YYJW = "libbd_etts_speech_yyjw.dat.so";
    public static final String SPEECH_MODEL_NAME_AS = "libbd_etts_speech_as.dat.so";
    public static final String SPEECH_MODEL_NAME_GEZI = "libbd_etts_speech_gezi.dat.so";

    /**
     * Text model file name joined to nativeLibraryDir whenever no text model path is given, both
     * in init and in loadSpeechModel.
     */
    private static final String TEXT_MODEL_NAME = "libbd_etts_text.dat.so";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object;
     * release sets it back to null so the next getInstance creates a new one.
     */
    private static volatile TtsImpl mInstance;

    /**
     * Stays null until init passes its auth check, so every method that uses it checks for null
     * first and does nothing before init.
     */
    private SpeechSynthesizer mSpeechSynthesizer;
    /**
     * Requests from speak that carried a listener, keyed by the UUID handed to the synthesizer;
     * entries leave on finish, on error or when stop clears the map. ConcurrentHashMap lets
     * callbacks and speak/stop touch it without extra locking.
     */
    private Map<String, TtsRequest> mTtsRequestMap = new ConcurrentHashMap<>();
    /**
     * Listeners from tts, keyed by the UUID of each synthesize call; removed on finish or error,
     * and each one gets onSpeechSynthesizerStop before stop clears the map.
     */
    private Map<String, ITts.TtsSynthesizeListener> mTtsSynthesizeListenerMap = new ConcurrentHashMap<>();
    /**
     * The TtsParam passed to init, kept by reference and mutated by the setters; the parameter
     * setters from setVolume(int) through setXml return early while it is null, but setMixMode
     * still updates the synthesizer.
     */
    private TtsParam ttsParam;
    /**
     * Base directory for default model file paths, set by init from getNativeLibraryDir.
     */
    private String nativeLibraryDir;

    /**
     * The unsynchronized null test skips the lock once an instance exists; the second test inside
     * the lock stops two threads that both saw null from creating two instances.
     */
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

    /**
     * tts初始化
     */
    public void init(Context context, TtsParam param) {
        // A null param leaves the object uninitialised, so later speak and tts calls do nothing.
        if (param == null) {
            return;
        }

        // Throws only when all three auth options are incomplete: the pid/key pair, the
        // apikey/secretkey pair and appId. For example, pid set but key empty, with apikey and
        // appId empty, throws; appId alone passes.
        if ((TextUtils.isEmpty(param.getPid()) || TextUtils.isEmpty(param.getKey()))
                && (TextUtils.isEmpty(param.getApikey()) || TextUtils.isEmpty(param.getSecretkey()))
                && TextUtils.isEmpty(param.getAppId())) {
            throw new RuntimeException("Illegal TTS auth parameters");
        }

        // Stored before the synthesizer is configured because setLicenseFile, called further down
        // in mixed mode, returns early while ttsParam is null.
        ttsParam = param;

        LoggerProxy.printable(false); // 关闭SDK日志打印

        // The application context is kept instead of the caller's, so the long-lived singleton
        // does not hold a shorter-lived caller context.
        context = context.getApplicationContext();
        nativeLibraryDir = getNativeLibraryDir(context);

        // The SDK synthesizer is itself a shared instance; registering this object as its listener
        // routes every callback through the onSynthesize, onSpeech and onError methods below.
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();

        LogUtil.dc(TAG, "packageName is " + context.getPackageName());

        mSpeechSynthesizer.setContext(context);

        mSpeechSynthesizer.setSpeechSynthesizerListener(this);

        mSpeechSynthesizer.setAudioStreamType(param.getAudioStreamType());

        // 发音人
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(param.getSpeaker()));
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, String.valueOf(param.getPitch())); // 合成的语调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(param.getSpeed())); // 合成的语速
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(param.getVolume())); // 合成的音量

        // 设置合成的音频格式
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE, String.valueOf(param.getAue()));

        // 设置合成的音频采样率
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE, String.valueOf(param.getRate()));

        // 设置合成XML文本格式的开关
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_OPEN_XML, String.valueOf(param.getXml()));

        // 优先使用pid和key，否则使用apikey和secretkey
        if ((!TextUtils.isEmpty(param.getPid())) && (!TextUtils.isEmpty(param.getKey()))) {
            // pid/key wins over apikey/secretkey when both pairs are complete; if neither pair is
            // complete, no online credentials are set and only appId passed the check above.
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, param.getPid());
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_KEY, param.getKey());
        } else if ((!TextUtils.isEmpty(param.getApikey())) && (!TextUtils.isEmpty(param.getSecretkey()))) {
            mSpeechSynthesizer.setApiKey(param.getApikey(), param.getSecretkey());
        }

        // An empty appId selects the online-only engine; any appId switches to mixed mode, which
        // sets the license and both model files before initTts.
        if (TextUtils.isEmpty(param.getAppId())) {
            // 初始化tts在线引擎
            int result = mSpeechSynthesizer.initTts(TtsMode.ONLINE);
            // The initTts result code is only logged; init neither throws nor returns it.
            LogUtil.dc(TAG, "initTts, TtsMode.ONLINE: " + result);
        } else { // 设置了appId时使用混合合成
            mSpeechSynthesizer.setAppId(param.getAppId());
            // setLicenseFile may first copy an asset or res license into the app files directory
            // and then point the synthesizer at that copy.
            if (!TextUtils.isEmpty(param.getLicenseFile())) {
                setLicenseFile(param.getLicenseFile());
            }

            // With no text model path, the default resolves under the native library directory,
            // for example <nativeLibraryDir>/libbd_etts_text.dat.so.
            if (TextUtils.isEmpty(param.getTextModelFile())) {
                // 加载文本模型文件
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                        String.format("%s/%s", nativeLibraryDir, TEXT_MODEL_NAME));
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, param.getTextModelFile());
            }

            if (TextUtils.isEmpty(param.getSpeechModelFile())) {
                // 加载语音模型文件
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                        String.format("%s/%s", nativeLibraryDir, SPEECH_MODEL_NAME_FEMALE));
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, param.getSpeechModelFile());
            }

            // Maps TtsParam mix modes 0 to 3 onto the SDK constants; any other value falls through
            // to the last branch and gets the same constant as mode 3, matching setMixMode.
            if (TtsParam.MIX_MODE_DEFAULT == param.getMixmode()) { // 选择混合模式
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_NETWORK == param.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                        SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_SYNTHESIZE == param.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                        SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE);
            } else if (TtsParam.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI == param.getMixmode()) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                        SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE,
                        SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
            }

            // 初始化混合模式的合成引擎
            int result = mSpeechSynthesizer.initTts(TtsMode.MIX);
            LogUtil.dc(TAG, "initTts, TtsMode.MIX: " + result);
        }
    }

    /**
     * 获取tts播报参数
     *
     * @return tts播报参数
     */
    public TtsParam getTtsParam() {
        return ttsParam;
    }

    /**
     * 设置混合模式
     *
     * @param mixMode 0、1、2、3，其他值按3处理
     */
    public void setMixMode(int mixMode) {
        // Works even when ttsParam is null: the mode then goes only to the synthesizer, if it
        // exists.
        if (null != ttsParam) {
            ttsParam.setMixmode(mixMode);
        }

        String model;
        // Same mapping as init: 0, 1 and 2 map to their own SDK constants, and every other value,
        // for example 7, becomes the high-speed-synthesize-wifi mode.
        switch (mixMode) {
            case TtsParam.MIX_MODE_DEFAULT:
                model = SpeechSynthesizer.MIX_MODE_DEFAULT;
                break;
            case TtsParam.MIX_MODE_HIGH_SPEED_NETWORK:
                model = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK;
                break;
            case TtsParam.MIX_MODE_HIGH_SPEED_SYNTHESIZE:
                model = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE;
                break;
            default:
                model = SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI;
                break;
        }
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, model);
        }
    }

    /**
     * 加载语音合成模型
     *
     * @param speechName 语音合成模型的路径
     * @param textName   文本合成模型的路径，为空时使用默认文本模型
     */
    public void loadSpeechModel(String speechName, String textName) {
        if (null != mSpeechSynthesizer) {

            // An empty text path falls back to the default text model, so callers can switch only
            // the speech model. nativeLibraryDir is set here because mSpeechSynthesizer is
            // non-null only after init.
            if (TextUtils.isEmpty(textName)) {
                textName = String.format("%s/%s", nativeLibraryDir, TEXT_MODEL_NAME);
            }

            // The load result is only logged, not returned to the caller.
            int result = mSpeechSynthesizer.loadModel(speechName, textName);
            LogUtil.dc(TAG, "loadModel result: " + result + " path: " + speechName);
        }
    }

    /**
     * 设置播放音量
     *
     * @param volume 音量
     */
    public void setVolume(int volume) {
        // This int overload changes the PARAM_VOLUME synthesis parameter, whereas the ITts float
        // overload calls setStereoVolume.
        if (null == ttsParam) {
            return;
        }

        ttsParam.setVolume(volume);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(ttsParam.getVolume()));
        }
    }

    /**
     * 设置音频流类型，默认为3
     */
    public void setAudioStreamType(int audioStreamType) {
        if (null == ttsParam) {
            return;
        }

        // Applied through the synthesizer's own setAudioStreamType rather than setParam, like in
        // init.
        ttsParam.setAudioStreamType(audioStreamType);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setAudioStreamType(ttsParam.getAudioStreamType());
        }
    }

    /**
     * 设置pid
     */
    public void setPid(String pid) {
        if (null == ttsParam) {
            return;
        }

        // An empty pid keeps the stored one, but the stored pid is still re-sent, so an empty
        // argument just reapplies the current value.
        if (!TextUtils.isEmpty(pid)) {
            ttsParam.setPid(pid);
        }
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, ttsParam.getPid());
        }
    }

    /**
     * 设置key
     */
    public void setKey(String key) {
        if (null == ttsParam) {
            return;
        }

        // Same pattern as setPid: an empty key leaves the stored key unchanged and re-sends it.
        if (!TextUtils.isEmpty(key)) {
            ttsParam.setKey(key);
        }
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_KEY, ttsParam.getKey());
        }
    }

    /**
     * 设置Apikey 和 secretkey
     */
    public void setApikeyAndSecretkey(String apikey, String secretkey) {
        if (null == ttsParam) {
            return;
        }

        // Both values must be non-empty to replace the stored pair; otherwise the current pair,
        // empty strings by default, is passed to setApiKey again.
        if (!TextUtils.isEmpty(apikey) && !TextUtils.isEmpty(secretkey)) {
            ttsParam.setApikey(apikey);
            ttsParam.setSecretkey(secretkey);
        }
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setApiKey(ttsParam.getApikey(), ttsParam.getSecretkey());
        }
    }

    /**
     * 设置AppId
     */
    public void setAppId(String appId) {
        if (null == ttsParam) {
            return;
        }

        // An empty appId keeps the stored one; this method only passes the id to setAppId and does
        // not call initTts again.
        if (!TextUtils.isEmpty(appId)) {
            ttsParam.setAppId(appId);
        }
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setAppId(ttsParam.getAppId());
        }
    }

    /**
     * 设置离线授权文件，asset、assets、res协议的文件会先复制到本地目录
     *
     * @param path 离线授权文件路径
     */
    public void setLicenseFile(String path) {
        if (null == ttsParam || TextUtils.isEmpty(path)) {
            return;
        }

        // The raw path is stored first; for asset, assets or res paths it is replaced by the local
        // copy only if copying succeeds.
        ttsParam.setLicenseFile(path);

        Pattern p = Pattern.compile("(.*?)://(.*)");
        Matcher matcher = p.matcher(path);

        if (matcher.find()) {
            String protocol = matcher.group(1);
            // Protocol names are compared ignoring case; other protocols skip the copy and are
            // passed to the synthesizer as given.
            if (protocol.equalsIgnoreCase("asset") || protocol.equalsIgnoreCase("assets")
                    || protocol.equalsIgnoreCase("res")) {

                // The copy goes to <files dir>/ttslicense. An empty files dir or a failed copy
                // returns before the synthesizer is told anything, while ttsParam still holds the
                // original path.
                String cachePath = FileCopy.getFilesDir();
                if (TextUtils.isEmpty(cachePath)) {
                    return;
                }
                cachePath += "/ttslicense";
                if (FileCopy.copyFile(path, cachePath)) {
                    ttsParam.setLicenseFile(cachePath);
                } else {
                    return;
                }
            }
            if (null != mSpeechSynthesizer) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, ttsParam.getLicenseFile());
            }
        }
    }

    /**
     * 设置合成语速
     *
     * @param speed 语速
     */
    public void setSpeed(int speed) {
        if (null == ttsParam) {
            return;
        }

        // Like the numeric setters below, the value is stored first and the synthesizer then gets
        // the stored value as a string, so ttsParam and the engine stay in step.
        ttsParam.setSpeed(speed);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(ttsParam.getSpeed()));
        }
    }

    /**
     * 设置合成语调
     *
     * @param pitch 语调
     */
    public void setPitch(int pitch) {
        if (null == ttsParam) {
            return;
        }

        ttsParam.setPitch(pitch);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, String.valueOf(ttsParam.getPitch()));
        }
    }

    /**
     * 设置发音人
     *
     * @param speaker 发音人
     */
    public void setSpeaker(int speaker) {
        if (null == ttsParam) {
            return;
        }

        ttsParam.setSpeaker(speaker);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(ttsParam.getSpeaker())); // 合成的语音的声音发音人
        }
    }

    /**
     * 设置合成音频格式
     *
     * @param aue 音频格式
     */
    public void setAue(int aue) {
        if (null == ttsParam) {
            return;
        }

        ttsParam.setAue(aue);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE, String.valueOf(ttsParam.getAue())); // 合成的音频格式
        }
    }

    /**
     * 设置合成音频采样率
     *
     * @param rate 采样率
     */
    public void setRate(int rate) {
        if (null == ttsParam) {
            return;
        }

        ttsParam.setRate(rate);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE, String.valueOf(ttsParam.getRate())); // 合成的音频采样率
        }
    }

    /**
     * 设置是否开启XML格式
     *
     * @param xml XML文本格式开关
     */
    public void setXml(int xml) {
        if (null == ttsParam) {
            return;
        }

        ttsParam.setXml(xml);
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_OPEN_XML, String.valueOf(ttsParam.getXml())); // 合成XML文本格式的开关
        }
    }

    @Override
    public void speak(String script, TtsListener listener) {
        // Empty or null text is ignored without any callback.
        if (TextUtils.isEmpty(script)) {
            return;
        }

        if (null != mSpeechSynthesizer) {
            // Only requests with a listener get a UUID and a map entry; without one, the untagged
            // speak overload is used and its callbacks find no entry.
            if (null != listener) {
                // A random UUID per request lets overlapping utterances be routed back to their
                // own listener by the ttsId in each callback.
                String speechId = UUID.randomUUID().toString();
                mTtsRequestMap.put(speechId, new TtsRequest(script, listener));
                mSpeechSynthesizer.speak(script, speechId);
            } else {
                mSpeechSynthesizer.speak(script);
            }
        }
    }

    /**
     * Synthesizes text into audio data instead of playing it; the data reaches the listener
     * registered under a fresh UUID through onSynthesizeDataArrived. A null listener makes the
     * call do nothing.
     */
    public void tts(String script, TtsSynthesizeListener listener) {
        if (TextUtils.isEmpty(script)) {
            return;
        }

        if (null != listener && null != mSpeechSynthesizer) {
            String ttsId = UUID.randomUUID().toString();
            mTtsSynthesizeListenerMap.put(ttsId, listener);
            mSpeechSynthesizer.synthesize(script, ttsId);
        }
    }

    @Override
    public void stop() {
        // Stops the engine, then drops every speak listener without notifying it, while each
        // synthesize listener gets onSpeechSynthesizerStop before its map is cleared; callbacks
        // arriving later find no entry.
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.stop();
        }
        mTtsRequestMap.clear();
        for (TtsSynthesizeListener listener : mTtsSynthesizeListenerMap.values()) {
            if (listener != null) {
                listener.onSpeechSynthesizerStop();
            }
        }
        mTtsSynthesizeListenerMap.clear();
    }

    @Override
    public void pause() {
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.pause();
        }
    }

    @Override
    public void resume() {
        if (null != mSpeechSynthesizer) {
            mSpeechSynthesizer.resume();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (null != mSpeechSynthesizer) {
            // The same value is used for the left and right channels.
            mSpeechSynthesizer.setStereoVolume(volume, volume);
        }
    }

    @Override
    public void release() {
        if (null != mSpeechSynthesizer) {
            // stop runs before the SDK release so synthesize listeners are notified and both maps
            // cleared; clearing mInstance makes the next getInstance build a fresh object that
            // needs init again.
            stop();
            mSpeechSynthesizer.release();
        }
        mInstance = null;
    }

    @Override
    public void onSynthesizeStart(String ttsId) {
        LogUtil.dc(TAG, "onSynthesizeStart() ttsId = " + ttsId);
        // Looks up the id given to synthesize; ids from speak are not in this map, so speak
        // requests are ignored here.
        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(ttsId);
        if (listener != null) {
            listener.onSynthesizeStart();
        }
    }

    @Override
    public void onSynthesizeFinish(String ttsId) {
        LogUtil.ic(TAG, "onSynthesizeFinish() ttsId = " + ttsId);
        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(ttsId);
        if (listener != null) {
            listener.onSynthesizeFinish();
            // Removed only after onSynthesizeFinish, so data callbacks before it still reach the
            // listener.
            mTtsSynthesizeListenerMap.remove(ttsId);
        }
    }

    @Override
    public void onSynthesizeDataArrived(String ttsId, byte[] data, int dataLength) {
        LogUtil.dc(TAG, "onSynthesizeDataArrived() ttsId = " + ttsId);
        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(ttsId);
        if (listener != null) {
            listener.onSynthesizeDataArrived(data, dataLength);
        }
    }

    @Override
    public void onSpeechStart(String ttsId) {
        LogUtil.ic(TAG, "onSpeechStart() ttsId = " + ttsId);
        // Requests made without a listener have no entry and are skipped.
        TtsRequest request = mTtsRequestMap.get(ttsId);
        if (null != request) {
            TtsListener listener = request.getListener();
            if (null != listener) {
                listener.onTtsStart();
            }
        }
    }

    @Override
    public void onSpeechProgressChanged(String ttsId, int progress) {
        LogUtil.ic(TAG, "onSpeechProgressChanged() ttsId = " + ttsId);
    }

    @Override
    public void onSpeechFinish(String ttsId) {
        LogUtil.ic(TAG, "onSpeechFinish() ttsId = " + ttsId);
        TtsRequest request = mTtsRequestMap.get(ttsId);
        if (null != request) {
            TtsListener listener = request.getListener();
            if (null != listener) {
                listener.onTtsFinish();
            }
            // Removed after notifying, so this method delivers at most one onTtsFinish per id.
            mTtsRequestMap.remove(ttsId);
        }
    }

    @Override
    public void onError(String ttsId, SpeechError speechError) {
        LogUtil.ic(TAG, "onError() ttsId = " + ttsId + " speechError = " + speechError.toString());
        // Both maps are checked with the same id because an error can belong to either a speak
        // request or a tts request.
        TtsRequest request = mTtsRequestMap.get(ttsId);
        if (null != request) {
            TtsListener listener = request.getListener();
            if (null != listener) {
                listener.onTtsError(speechError.toString());
            }

            String refer = request.getText();
            if (refer == null) {
                refer = "";
            }

            // Each failed speak request is also reported through the statistics component that the
            // Router holds under IDCSStatistics's simple class name; the result is used without a
            // null check, so that component must be registered.
            IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(
                    IDCSStatistics.class.getSimpleName());
            statistics.reportError("", "", IDCSStatistics.HTTP_STATUS_FAILED, "text to speak failure,ttsId = " + ttsId
                    + " speechError = " + speechError.toString(), IDCSStatistics.EVENT_FLAG_TTS_FAILURE_105);
            mTtsRequestMap.remove(ttsId);
        }

        TtsSynthesizeListener listener = mTtsSynthesizeListenerMap.get(ttsId);
        if (listener != null) {
            // Synthesize listeners get the error text wrapped in a JSON object with a desc field,
            // for example {"desc":"..."}, whereas speak listeners get the plain text.
            JSONObject object = new JSONObject();
            try {
                object.put("desc", speechError.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onTtsError(object.toString());
            mTtsSynthesizeListenerMap.remove(ttsId);
        }
    }

    /**
     * 获取native库所在目录，系统应用使用/system/lib
     *
     * @param context 上下文
     * @return native库目录
     */
    private String getNativeLibraryDir(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Apps flagged as system or updated system apps are given /system/lib; every other app
        // uses the package's own nativeLibraryDir from ApplicationInfo.
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (info.flags & ApplicationInfo
                .FLAG_SYSTEM) != 0) {
            return "/system/lib";
        }

        return info.nativeLibraryDir;
    }
}
