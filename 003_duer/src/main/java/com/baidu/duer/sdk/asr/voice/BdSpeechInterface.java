/*
 * Declares the speech-recognition contract: a caller starts recognition with a VoiceParam and an
 * IVoiceEventListener, and the listener then receives VoiceResult objects whose status says which
 * stage each one reports. VoiceParam is a mutable settings holder whose field defaults give a
 * ready configuration: mic input, auto recording, voice-only results, online mode and a 16000
 * sample rate. In this document, BdSpeechRecognitionManager.startVoiceReco reads these fields to
 * build the engine's JSON start parameters. writeAudioByte only forwards audio when the active
 * VoiceParam uses INPUTBYTESTREAM. uninstallLoadOffline only sends an unload when it is given
 * NETWORKMODE_OFFLINE.
 */
package com.baidu.duer.sdk.asr.voice;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 语音相关接口
 */

public interface BdSpeechInterface {

    /**
     * 数据交互状态码
     */
    enum VoiceState {
        /**
         * A listener reads VoiceResult.getStatus() to tell which stage of a recognition session a
         * delivered result reports.
         */
        READY, // 录音准备完毕
        BEGIN, // 检测到用户说话
        PARTIAL, // 语音识别中间结果
        VOLUME,// 音量
        FINISH, // 语音识别最终结果
        REC_END, // 语音录制结束
        ERROR, // 错误 服务器或网络等问题
        EXIT,// 引擎退出
    }


    /**
     * 设备当前网络类型
     */
    enum NETWORKMODE {
        /**
         * In startVoiceReco, OFFLINE adds slot data, license, grammar, decoder, pid and nlu
         * settings, and sends an offline engine-load event before the start event. ONLINE adds
         * none of these.
         */
        NETWORKMODE_ONLINE, //可联网，默认在线方式
        NETWORKMODE_OFFLINE, // 离线模式
    }

    /**
     * 语音识别来源
     */
    enum VOICEMODE {
        TOUCH, //手动触发语音识别
        AUTO_REC, // 自动录音
    }


    /**
     * voice结果的反馈结果方式
     */
    enum VOICERESULTMODE {
        VOICE_ONLY, //语音识别结果在当前模块进行处理
        VOICE_INPUT, // 语音识别结果转换成文字，传递给输入模块
    }

    /**
     * 音频输入源
     */
    enum AUDIOINPUTMODE {
        /**
         * startVoiceReco picks the engine's "infile" from this value. INPUTFILE only takes effect
         * when audioInputFilePath is non-empty. INPUTBYTESTREAM is the only mode in which
         * writeAudioByte passes data on.
         */
        INPUTMIC, // 输入源为mic
        INPUTFILE, // 输入文件
        INPUTBYTESTREAM,// 输入音频流，由外部写入音频数据
    }


    /**
     * voice 配置类
     *
     */
    class VoiceParam {
        /**
         * Every field default below applies until a setter replaces it, so a freshly constructed
         * VoiceParam already describes an online, mic-fed, auto-recording session.
         */
        private AUDIOINPUTMODE audioInputMode = AUDIOINPUTMODE.INPUTMIC; //默认 mic
        /**
         * Only read in INPUTBYTESTREAM mode. An empty value makes startVoiceReco use its built-in
         * stream-factory string as "infile", and any other value is passed as "infile" instead.
         * startVoiceReco calls equals on this value, so it must not be set to null.
         */
        private String reflectPath = "";
        private byte[] audioInputByteArray;

        private String audioInputFilePath; // 音频的输入文件路径

        private VOICEMODE voiceMode = VOICEMODE.AUTO_REC; //默认自动语音识别模式
        private VOICERESULTMODE voiceResultMode = VOICERESULTMODE.VOICE_ONLY;

        private NETWORKMODE networkMode = NETWORKMODE.NETWORKMODE_ONLINE;
        /**
         * In offline mode, startVoiceReco reads two extras from this Intent. "slot-data" must be a
         * JSON object string, and "grammar" is a path that replaces the default grammar file.
         */
        private Intent offlineIntent;
        private String keyworld = ""; //唤醒词

        private String voiceSdkServerUrl; // sdk服务地址
        /**
         * Only read when voiceDebug is true. startVoiceReco parses it as JSON and copies its
         * "outfile" and "vad.endpoint-timeout" entries into the start parameters.
         */
        private String debugParam; // 调试参数（JSON字符串）

        /**
         * These credentials are used only when appid, app key and secret key are all non-empty. If
         * even one is missing, all three are ignored and the manifest meta-data is tried instead.
         */
        private String asrAppid; // 认证参数 （优先使用，没有的话，则使用manifest文件认证数据）
        private String asrAppKey; // 认证参数 (优先使用，没有的话，则使用manifest文件认证数据）
        private String asrSecretKey; // 认证参数 （优先使用，没有的话，则使用manifest文件认证数据）
        /**
         * Sent as "license-file-path" in offline mode. When it is empty, startVoiceReco uses the
         * bundled asset license path instead.
         */
        private String asrCertificate; // 语音授权文件
        /**
         * startVoiceReco sends "sample" only when this differs from 16000. For example, 8000 adds
         * "sample":8000, while the default 16000 adds nothing.
         */
        private int sampleRate = 16000;

        /**
         * Entries are copied into the start parameters near the end, so they override earlier keys
         * of the same name. Only String, Integer, Float (sent as double), JSONObject and JSONArray
         * values are copied. Other types, null values and empty keys are skipped.
         */
        private HashMap<String, Object> extraVoiceParamMap = new HashMap<String, Object>(); // 可传入的其他参数
        private HashMap<String, Object> extraDuerParamMap = new HashMap<String, Object>(); // 可传入定制化的参数

        /**
         * When true, startVoiceReco adds "log_level" 6, applies debugParam, and copies this flag
         * into the manager's static isVoiceDebug.
         */
        private boolean voiceDebug = false;

        private int asrPid; // 语音识别PID
        private String asrKey; // 语音识别key


        public VoiceParam() {

        }


        public AUDIOINPUTMODE getAudioInputMode() {
            return audioInputMode;
        }

        public void setAudioInputMode(AUDIOINPUTMODE audioInputMode) {
            this.audioInputMode = audioInputMode;
        }

        public String getAudioInputFilePath() {
            return audioInputFilePath;
        }

        public byte[] getAudioInputByteArray() {
            return audioInputByteArray;
        }

        public void setAudioInputByteArray(byte[] audilInputByteArray) {
            this.audioInputByteArray = audilInputByteArray;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void setAudioInputFilePath(String audioInputFilePath) {
            this.audioInputFilePath = audioInputFilePath;
        }

        public VOICEMODE getVoiceMode() {
            return voiceMode;
        }

        public void setVoiceMode(VOICEMODE voiceMode) {
            this.voiceMode = voiceMode;
        }

        public VOICERESULTMODE getVoiceResultMode() {
            return voiceResultMode;
        }

        public void setVoiceResultMode(VOICERESULTMODE voiceResultMode) {
            this.voiceResultMode = voiceResultMode;
        }

        public String getKeyworld() {
            return keyworld;
        }

        public void setKeyworld(String keyworld) {
            this.keyworld = keyworld;
        }

        public String getExtraParam() {
            return extraParam;
        }

        public void setExtraParam(String extraParam) {
            this.extraParam = extraParam;
        }

        private String extraParam;

        public String getVoiceSdkServerUrl() {
            return voiceSdkServerUrl;
        }

        public void setVoiceSdkServerUrl(String voiceSdkServerUrl) {
            this.voiceSdkServerUrl = voiceSdkServerUrl;
        }

        public NETWORKMODE getNetworkMode() {
            return networkMode;
        }

        public void setNetworkMode(NETWORKMODE networkMode) {
            this.networkMode = networkMode;
        }

        public Intent getOfflineIntent() {
            return offlineIntent;
        }

        public void setOfflineIntent(Intent offlineIntent) {
            this.offlineIntent = offlineIntent;
        }

        public String getDebugParam() {
            return debugParam;
        }

        public void setDebugParam(String debugParam) {
            this.debugParam = debugParam;
        }

        public String getAsrAppid() {
            return asrAppid;
        }

        public void setAsrAppid(String asrAppid) {
            this.asrAppid = asrAppid;
        }

        public String getAsrAppKey() {
            return asrAppKey;
        }

        public void setAsrAppKey(String asrAppKey) {
            this.asrAppKey = asrAppKey;
        }

        public String getAsrSecretKey() {
            return asrSecretKey;
        }

        public void setAsrSecretKey(String asrSecretKey) {
            this.asrSecretKey = asrSecretKey;
        }

        public String getAsrCertificate() {
            return asrCertificate;
        }

        public void setAsrCertificate(String asrCertificate) {
            this.asrCertificate = asrCertificate;
        }

        /**
         * Returns the held map itself, not a copy, so callers can add entries directly. A map that
         * is null or empty is skipped by startVoiceReco.
         */
        public HashMap<String, Object> getExtraVoiceParamMap() {
            return extraVoiceParamMap;
        }

        public void setExtraVoiceParamMap(HashMap<String, Object> extraVoiceParamMap) {
            this.extraVoiceParamMap = extraVoiceParamMap;
        }

        public HashMap<String, Object> getExtraDuerParamMap() {
            return extraDuerParamMap;
        }

        public void setExtraDuerParamMap(HashMap<String, Object> extraDuerParamMap) {
            this.extraDuerParamMap = extraDuerParamMap;
        }

        public int getAsrPid() {
            return asrPid;
        }

        public void setAsrPid(int asrPid) {
            this.asrPid = asrPid;
        }

        public String getAsrKey() {
            return asrKey;
        }

        public void setAsrKey(String asrKey) {
            this.asrKey = asrKey;
        }

        public boolean isVoiceDebug() {
            return voiceDebug;
        }

        public void setVoiceDebug(boolean voiceDebug) {
            this.voiceDebug = voiceDebug;
        }

        public String getReflectPath() {
            return reflectPath;
        }

        public void setReflectPath(String reflectPath) {
            this.reflectPath = reflectPath;
        }
    }


    /**
     * voice识别结果类
     *
     */
    class VoiceResult {
        /**
         * Stage of the session this result reports; it stays null until setStatus is called.
         */
        private VoiceState status;
        private String speakText;
        private String speechRawJson;
        private String speechId; // 语音的唯一识别id
        private int volume; // 音量大小


        // 错误信息
        private int errorCode = 0;
        private int subErrorCode = 0;
        private String errorDesc = "";


        /**
         * Defaults to online, so a result reports online unless this is set explicitly.
         */
        private NETWORKMODE netWorkMode = NETWORKMODE.NETWORKMODE_ONLINE;



        public VoiceState getStatus() {
            return status;
        }

        public void setStatus(VoiceState status) {
            this.status = status;
        }

        public String getSpeakText() {
            return speakText;
        }

        public void setSpeakText(String speakText) {
            this.speakText = speakText;
        }

        public String getSpeechRawJson() {
            return speechRawJson;
        }

        public void setSpeechRawJson(String speechRawJson) {
            this.speechRawJson = speechRawJson;
        }

        public String getSpeechId() {
            return speechId;
        }

        public void setSpeechId(String speechId) {
            this.speechId = speechId;
        }

        public int getVolume() {
            return volume;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getSubErrorCode() {
            return subErrorCode;
        }

        public void setSubErrorCode(int subErrorCode) {
            this.subErrorCode = subErrorCode;
        }

        public String getErrorDesc() {
            return errorDesc;
        }

        public void setErrorDesc(String errorDesc) {
            this.errorDesc = errorDesc;
        }


        public NETWORKMODE getNetWorkMode() {
            return netWorkMode;
        }

        public void setNetWorkMode(NETWORKMODE netWorkMode) {
            this.netWorkMode = netWorkMode;
        }


    }


    /**
     * voice回调接口，用于对识别事件结果的回调处理
     */
    interface IVoiceEventListener {
        /**
         * Called once for each delivered VoiceResult. The status field tells the receiver which of
         * the other fields to read.
         */
        void onVoiceEvent(VoiceResult voiceResult);
    }


    /**
     * The VoiceParam passed here is what writeAudioByte later checks to decide whether external
     * audio is accepted.
     */
    void startRecognition(Context context, VoiceParam voiceParam, IVoiceEventListener listener);

    void cancelRecognition(Context context);

    void recognitionFinish(Context context);

    /**
     * In the manager, this returns false unless the active parameters use INPUTBYTESTREAM and the
     * underlying write succeeds.
     */
    boolean writeAudioByte(byte[] data, int offset, int len);

    /**
     * Only NETWORKMODE_OFFLINE leads to an unload event in the manager; any other mode does
     * nothing.
     */
    void uninstallLoadOffline(NETWORKMODE mode);
}
