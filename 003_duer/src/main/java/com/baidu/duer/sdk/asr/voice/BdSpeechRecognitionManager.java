/*
 * Singleton that drives the speech SDK's "asr" EventManager by sending named events with JSON
 * parameters. registerEventManagerListener creates the manager lazily and attaches a listener.
 * startVoiceReco turns a VoiceParam into start parameters, covering credentials, VAD mode, input
 * source, offline grammar, debug and extra options, then sends asr.start. speakTouchFinish,
 * cancelVoiceReco, startLoadOffline and uninstallLoadOffline send the matching stop, cancel and
 * offline load/unload events. mLock guards currentVoiceParam, which startVoiceReco sets, recordEnd
 * clears and writeAudioByte checks before forwarding bytes. Until registerEventManagerListener has
 * run, or after destoryEventManager, the manager field is null and the null-checked sends do
 * nothing.
 */
package com.baidu.duer.sdk.asr.voice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.util.CommonUtil;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.sdk.utils.SystemUtil;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BdSpeechRecognitionManager {

    static final String TAG = "BdSpeechImpl";

    /**
     * volatile is needed so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    static volatile BdSpeechRecognitionManager instance = null;

    /**
     * License path sent as "license-file-path" by startLoadOffline, and by startVoiceReco in
     * offline mode when no certificate is set.
     */
    private static final String VOICE_SERFILE_PATH = "assets://duervoice_license.txt";
    // 小度语音准入的pid
    public static final int XIAODU_VOICEDUER_PID = 708;

    public static final String ASR_STOP = "asr.stop";// 基础事件：停止录音，等待识别结果
    public static final String ASR_CANCEL = "asr.cancel"; // 基础事件：取消事件
    public static final String ASR_START = "asr.start"; // 基础事件：开始录音事件，启动识别引擎

    public static final String ASR_ENTER = "asr.enter";
    public static final String ASR_READY = "asr.ready";
    public static final String ASR_BEGIN = "asr.begin";
    public static final String ASR_VOLUME = "asr.volume";
    public static final String ASR_END = "asr.end";
    public static final String ASR_PARTIAL = "asr.partial";
    public static final String ASR_FINISH = "asr.finish";
    public static final String ASR_EXIT = "asr.exit";
    // 唤醒检测事件
    public static final String WP_START = "wp.start"; // 启动唤醒检测事件
    public static final String WP_STOP = "wp.stop"; // 停止唤醒检测事件
    public static final String WP_ENTER = "wp.enter";
    public static final String WP_DATA = "wp.data";
    public static final String WP_END = "wp.end";
    public static final String WP_EXIT = "wp.exit";

    public static final String SLOT_START = "slot.start";
    public static final String SLOT_FINISH = "slot.finish";

    /**
     * These are the two values startVoiceReco writes to "vad". voiceMode is compared with
     * VOICE_MODE_VAD only, so any other string, including null, takes the touch path.
     */
    public static final String VOICE_MODE_TOUCH = "touch";
    public static final String VOICE_MODE_VAD = "model-vad";


    /**
     * Static, and overwritten from the VoiceParam on every startVoiceReco call, so it reflects the
     * most recently started session.
     */
    public static boolean isVoiceDebug = false;
    /**
     * Guards currentVoiceParam so that startVoiceReco, recordEnd and writeAudioByte see a
     * consistent value.
     */
    private Object mLock = new Object();
    private Object mWakeLock = new Object();
    private BdSpeechInterface.VoiceParam currentVoiceParam;
    private BdSpeechInterface.VoiceParam currentWakeParam;

    /**
     * Created lazily by registerEventManagerListener and nulled by destoryEventManager. Every
     * method except startLoadOffline checks it for null before sending.
     */
    private EventManager mVoiceEventManager;

    private EventManager mWpEventManager;

    private EventManager mSlotEventManager;

    /**
     * Double-checked locking: the first null check avoids locking once the instance exists, and
     * the second stops two threads that both saw null from each creating one.
     */
    public static BdSpeechRecognitionManager getInstance() {
        if (instance == null) {
            synchronized (BdSpeechRecognitionManager.class) {
                if (instance == null) {
                    instance = new BdSpeechRecognitionManager();
                }
            }
        }
        return instance;
    }


    /**
     * 认证信息
     *
     * @param context
     * @param currentVoiceParam
     * @param params
     * @param jsonparams
     */
    private void setVoiceId(Context context, BdSpeechInterface.VoiceParam currentVoiceParam, HashMap params, JSONObject jsonparams) {
        // Writes credentials into whichever of params and jsonparams is non-null, with three
        // tiers. If all three VoiceParam values are set they are used. Otherwise manifest
        // meta-data is used if its id is nonzero and both keys are non-empty. Otherwise fixed
        // values are used. startVoiceReco passes a null map and its JSON object, so only the JSON
        // is filled.
        if (!TextUtils.isEmpty(currentVoiceParam.getAsrAppid())
                && !TextUtils.isEmpty(currentVoiceParam.getAsrAppKey())
                && !TextUtils.isEmpty(currentVoiceParam.getAsrSecretKey())) {
            if (params != null) {
                params.put(SpeechConstant.APP_ID, currentVoiceParam.getAsrAppid());
                params.put(SpeechConstant.APP_KEY, currentVoiceParam.getAsrAppKey());
                params.put(SpeechConstant.SECRET, currentVoiceParam.getAsrSecretKey());
            }
            if (jsonparams != null) {
                try {
                    jsonparams.put(SpeechConstant.APP_ID, currentVoiceParam.getAsrAppid());
                    jsonparams.put(SpeechConstant.APP_KEY, currentVoiceParam.getAsrAppKey());
                    jsonparams.put(SpeechConstant.SECRET, currentVoiceParam.getAsrSecretKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else { // 使用manifest声明的值
            // These defaults make the completeness check below fail, falling to the fixed values,
            // whenever the meta-data lookup throws (for example when metaData is null) or a key is
            // absent.
            int mAppId = 0;
            String mApiKey = "";
            String mSecretKey = "";
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.getInt returns 0 for a missing key or an entry not stored as an int,
                // which the check below treats as "no manifest id".
                mAppId = ai.metaData.getInt("com.baidu.speech.APP_ID");
                mApiKey = ai.metaData.getString("com.baidu.speech.API_KEY");
                mSecretKey = ai.metaData.getString("com.baidu.speech.SECRET_KEY");
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
            if (mAppId != 0 && !TextUtils.isEmpty(mApiKey) && !TextUtils.isEmpty(mSecretKey)) {
                if (params != null) {
                    // The integer id is turned into a string so both tiers put the same value type
                    // under APP_ID.
                    params.put(SpeechConstant.APP_ID, mAppId + "");
                    params.put(SpeechConstant.APP_KEY, mApiKey);
                    params.put(SpeechConstant.SECRET, mSecretKey);
                }
                if (jsonparams != null) {
                    try {
                        jsonparams.put(SpeechConstant.APP_ID, mAppId + "");
                        jsonparams.put(SpeechConstant.APP_KEY, mApiKey);
                        jsonparams.put(SpeechConstant.SECRET, mSecretKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // 默认的测试账户
                if (params != null) {
                    // Third tier: reached when neither VoiceParam nor the manifest supplies a
                    // complete credential set.
                    params.put(SpeechConstant.APP_ID, "YOUR_APP_ID");
                    params.put(SpeechConstant.APP_KEY, "YOUR_API_KEY");
                    params.put(SpeechConstant.SECRET, "YOUR_SECRET_KEY");
                }
                if (jsonparams != null) {
                    try {
                        jsonparams.put(SpeechConstant.APP_ID, "YOUR_APP_ID");
                        jsonparams.put(SpeechConstant.APP_KEY, "YOUR_API_KEY");
                        jsonparams.put(SpeechConstant.SECRET, "YOUR_SECRET_KEY");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * 初始化注册监听
     *
     */
    public void registerEventManagerListener(Context context, EventListener listener) {
        // Only the first call creates the manager. Unregistering before registering means passing
        // the same listener twice still leaves one registration.
        if (null == mVoiceEventManager) {
            mVoiceEventManager = EventManagerFactory.create(context, "asr", false);
        }
        // 避免重复注册
        mVoiceEventManager.unregisterListener(listener);
        mVoiceEventManager.registerListener(listener);
    }



    public void unRegisterEventManagerListener(EventListener listener) {
        if (mVoiceEventManager != null) {
            mVoiceEventManager.unregisterListener(listener);
        }
    }

    /**
     * 语音识别取消
     */
    public void cancelVoiceReco() {
        if (mVoiceEventManager != null) {
            JSONObject cancel_params = new JSONObject();
            // Sends "asr.cancel" with an empty JSON object "{}". Without a manager, nothing is
            // sent.
            mVoiceEventManager.send(ASR_CANCEL, cancel_params.toString(), null, 0, 0);                // 取消事件
        }
    }

    /**
     * Unregisters the listener and drops the manager reference, so the next
     * registerEventManagerListener call creates a new manager.
     */
    public void destoryEventManager(EventListener listener) {
        unRegisterEventManagerListener(listener);
        if (mVoiceEventManager != null) {
            mVoiceEventManager = null;
        }
    }

    /**
     * Once cleared, writeAudioByte returns false until the next startVoiceReco stores a new
     * VoiceParam.
     */
    public void recordEnd() {
        synchronized (mLock) {
            currentVoiceParam = null;
        }
    }

    public BdSpeechInterface.VoiceParam getCurrentVoiceParam() {
        return currentVoiceParam;
    }


    /**
     * Checks the mode and writes while holding mLock, so recordEnd or a new startVoiceReco cannot
     * swap the parameters mid-write. An exception from the write is swallowed and reported as
     * false.
     */
    public boolean writeAudioByte(byte[] data, int offset, int len) {
        boolean isWriteSucess = false;
        synchronized (mLock) {
            if (currentVoiceParam != null && currentVoiceParam.getAudioInputMode() == BdSpeechInterface.AUDIOINPUTMODE.INPUTBYTESTREAM) {
                try {
                    // 将参数填入audiomanager的write
                    isWriteSucess = BdSpeechAudioManager.getInstance().writeBytes(data, offset, len);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isWriteSucess;
    }


    /**
     * 发起语音识别
     *
     */
    public void startVoiceReco(Context context, String voiceMode, String keyword, BdSpeechInterface.VoiceParam currentVoiceParam) {

        // The outer catch means any exception aborts the method before "asr.start" is sent.
        // Examples are a null currentVoiceParam, which fails in setVoiceId, and malformed
        // slot-data JSON. The VoiceParam is stored first, though, so writeAudioByte can already
        // accept data.
        try {
            synchronized (mLock) {
                this.currentVoiceParam = currentVoiceParam;
            }

            JSONObject asrParams = new JSONObject();
            setVoiceId(context, currentVoiceParam, null, asrParams);
            asrParams.put("decoder-server.app", "com.baidu.robot");
            asrParams.put("decoder-server.uid", CommonUtil.getDeviceUniqueID());
            asrParams.put("decoder-server-fun.contact", true);      // 启动联系人识别
            asrParams.put("auth", false);
            asrParams.put("contact", true);

            if(!TextUtils.isEmpty(keyword)){
                asrParams.put("keyword", keyword);
            }
            if(currentVoiceParam.getSampleRate() != 16000){
                asrParams.put("sample", currentVoiceParam.getSampleRate()); // 音频采样率
            }
            // In VAD mode with a keyword, the end-point timeout starts at 1300. A debugParam
            // timeout or an extra-map entry with the same key replaces it later, because those are
            // put afterwards.
            if (VOICE_MODE_VAD.equals(voiceMode)) { //允许自动断句
                // 带唤醒词时设置尾点超时
                if (!TextUtils.isEmpty(keyword)) {
                    asrParams.put("vad.endpoint-timeout", 1300);
                }
                asrParams.put("vad", VOICE_MODE_VAD);
                asrParams.put("decoder-server-fun.early-return", true);
            } else {
                asrParams.put("vad", VOICE_MODE_TOUCH);
                asrParams.put("decoder-server-fun.early-return", false);
            }
            // mic和文件输入时inputMode为-1，外部音频流为1
            if(currentVoiceParam != null){
                if(currentVoiceParam.getAudioInputMode() == BdSpeechInterface.AUDIOINPUTMODE.INPUTMIC){
                    BdSpeechAudioManager.getInstance().setInputModeType(-1);
                }else if(currentVoiceParam.getAudioInputMode() == BdSpeechInterface.AUDIOINPUTMODE.INPUTFILE && !TextUtils.isEmpty(currentVoiceParam.getAudioInputFilePath())){
                    asrParams.put("infile", currentVoiceParam.getAudioInputFilePath());
                    BdSpeechAudioManager.getInstance().setInputModeType(-1);
                }else if(currentVoiceParam.getAudioInputMode() == BdSpeechInterface.AUDIOINPUTMODE.INPUTBYTESTREAM){
                    BdSpeechAudioManager.getInstance().setInputModeType(1); // 1 使用外部传入的音频流
                    // An empty reflectPath selects the fixed factory string naming
                    // BdSpeechAudioManager.createAudioInputStream as "infile"; any other value is
                    // used as given.
                    if(currentVoiceParam.getReflectPath().equals("")) {
                        asrParams.put("infile", "#com.baidu.duer.sdk.asr.voice.BdSpeechAudioManager.createAudioInputStream()");
                    }
                    else
                    {
                        asrParams.put("infile", currentVoiceParam.getReflectPath());
                    }
                }
            }
            // The offline load event carries only the parameters built so far. Debug options and
            // extra-map entries added below reach "asr.start" but never this load event.
            if (currentVoiceParam != null && currentVoiceParam.getNetworkMode() == BdSpeechInterface.NETWORKMODE.NETWORKMODE_OFFLINE) {
                JSONObject slotData = new JSONObject();
                // The extra is parsed with new JSONObject, so a non-JSON string throws and aborts
                // the whole start. If it is missing or empty, slot-data stays "{}".
                if(currentVoiceParam.getOfflineIntent()!= null && currentVoiceParam.getOfflineIntent().getExtras() != null)
                {
                    // 传入的Intent中的slot-data为字符串
                    String slotDataStr = currentVoiceParam.getOfflineIntent().getExtras().getString("slot-data");
                    if (!TextUtils.isEmpty(slotDataStr))
                    {
                        slotData = new JSONObject(slotDataStr);
                        asrParams.put("slot-data", slotData.toString());
                    }
                }
                // Puts the same key again: either the value just put or "{}".
                asrParams.put("slot-data", slotData.toString());
                if (!TextUtils.isEmpty(currentVoiceParam.getAsrCertificate())) {
                    asrParams.put("license-file-path", currentVoiceParam.getAsrCertificate());
                } else {
                    asrParams.put("license-file-path", VOICE_SERFILE_PATH);
                }

                // The default grammar is a file in the app's native library directory. A non-empty
                // "grammar" Intent extra replaces it.
                String grammerPath = String.format("%s/%s", SystemUtil.getNativeLibraryDir(context), "libbaidu_asr_offline_grammar.dat.so");
                if(currentVoiceParam.getOfflineIntent() != null && !TextUtils.isEmpty(currentVoiceParam.getOfflineIntent().getStringExtra("grammar"))){
                    grammerPath = currentVoiceParam.getOfflineIntent().getStringExtra("grammar");
                }
                asrParams.put("grammar", grammerPath);
                asrParams.put("decoder", 1);
                asrParams.put("pid", XIAODU_VOICEDUER_PID);
                asrParams.put("nlu", "enable"); // 开启语义理解
                if (mVoiceEventManager != null) {
                    mVoiceEventManager.send(SpeechConstant.ASR_KWS_LOAD_ENGINE, asrParams.toString(), null, 0, 0);
                }
            }

            // The inner try means malformed debugParam JSON only skips the debug options; the
            // start still proceeds.
            isVoiceDebug = currentVoiceParam.isVoiceDebug();
            if (isVoiceDebug) {
                try {
                    asrParams.put("log_level", 6);
                    String debug = currentVoiceParam.getDebugParam();
                    if (!TextUtils.isEmpty(debug)) {
                        JSONObject jsObject = new JSONObject(debug);
                        String offlinePcmPath = jsObject.optString("outfile");
                        if(!TextUtils.isEmpty(offlinePcmPath)){
                            asrParams.put("outfile", offlinePcmPath);
                        }
                        int timeout = -1;
                        // For example, debugParam {"outfile":"x.pcm","vad.endpoint-timeout":800}
                        // adds outfile "x.pcm" and changes a 1300 timeout to 800. A missing
                        // timeout key reads as -1 and is ignored.
                        timeout = jsObject.optInt("vad.endpoint-timeout", -1);
                        if (timeout != -1) {
                            asrParams.put("vad.endpoint-timeout", timeout);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Put after everything else except the log copy, so an entry can override any earlier
            // key, including credentials. For example, Integer 2000 under "vad.endpoint-timeout"
            // beats 1300. Long, Double and Boolean values fall through every branch and are
            // dropped.
            if (currentVoiceParam.getExtraVoiceParamMap() != null && currentVoiceParam.getExtraVoiceParamMap().size() > 0) {
                HashMap<String, Object> extraMap = currentVoiceParam.getExtraVoiceParamMap();
                Iterator iter = extraMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && value != null) {
                        if (value instanceof String) {
                            asrParams.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            asrParams.put(key, ((Integer) value).intValue());
                        } else if (value instanceof Float) {
                            asrParams.put(key, ((Float) value).doubleValue());
                        } else if (value instanceof JSONObject) {
                            asrParams.put(key, value);
                        } else if (value instanceof JSONArray) {
                            asrParams.put(key, value);
                        }
                    }
                }
            }
            // 日志中不输出认证密钥
            JSONObject logParams = new JSONObject(asrParams.toString());
            // Keys are removed from a separate copy, so asrParams still sends them. APP_ID remains
            // in the log.
            logParams.remove(SpeechConstant.APP_KEY);
            logParams.remove(SpeechConstant.SECRET);
            Log.e(TAG, "startVoiceReco：" + logParams.toString() + " " + System.currentTimeMillis());
            // Without a manager, the parameters are built and logged but nothing starts, even
            // though currentVoiceParam has already been set.
            if (mVoiceEventManager != null) {
                LogUtil.w(TAG, "start_asr_sdk ：" + System.currentTimeMillis());
                mVoiceEventManager.send(ASR_START, asrParams.toString(), null, 0, 0); //广播事件，开始识别，识别引擎接收到事件开始工作。
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 手动按钮触发，录音结束，等待云端识别
     */
    public void speakTouchFinish() {
        if (mVoiceEventManager != null) {
            JSONObject stopasrParams = new JSONObject();
            // Sends "asr.stop" with an empty JSON object, asking the engine to end recording and
            // return a result for the current session.
            mVoiceEventManager.send(ASR_STOP, stopasrParams.toString(), null, 0, 0); // 广播事件，停止识别，向识别引擎发出讲完了的信息。
        }
    }

    /**
     * @param context
     * @param mode
     * @param dataMap {
     *                "slot-data" : {
     *                "AppName": ["通讯录", "电话", "微信"],
     *                "CallPerson": ["张三", "李四"]
     *                }
     *                }
     */
    public void startLoadOffline(Context context, BdSpeechInterface.NETWORKMODE mode, JSONObject dataMap) {
        // Only OFFLINE mode builds and sends the load event. It always uses the asset license and
        // default grammar, and serializes the whole dataMap as the "slot-data" value. The log line
        // runs in any mode, and a thrown exception is only printed.
        try {
            if (BdSpeechInterface.NETWORKMODE.NETWORKMODE_OFFLINE == mode) {
                JSONObject asrParams = new JSONObject();
                String licensePath = VOICE_SERFILE_PATH;
                if (!TextUtils.isEmpty(licensePath)) {
                    asrParams.put("license-file-path", licensePath);
                }

                String grammerPath = String.format("%s/%s", SystemUtil.getNativeLibraryDir(context), "libbaidu_asr_offline_grammar.dat.so");
                if (!TextUtils.isEmpty(grammerPath)) {
                    asrParams.put("grammar", grammerPath);
                }

                asrParams.put("slot-data", dataMap.toString());
                asrParams.put("decoder", 1);

                mVoiceEventManager.send(SpeechConstant.ASR_KWS_LOAD_ENGINE, asrParams.toString(), null, 0, 0);
            }
            LogUtil.w(TAG, "install offline engine");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uninstallLoadOffline(BdSpeechInterface.NETWORKMODE mode) {
        LogUtil.w(TAG, "uninstall offline engine");
        // Logs first in every mode, but sends "asr.kws.unload"-style unload only for OFFLINE mode
        // when a manager exists.
        if (BdSpeechInterface.NETWORKMODE.NETWORKMODE_OFFLINE == mode && mVoiceEventManager != null) {
            JSONObject asrParams = new JSONObject();
            mVoiceEventManager.send(SpeechConstant.ASR_KWS_UNLOAD_ENGINE, asrParams.toString(), null, 0, 0);
        }
    }


}
