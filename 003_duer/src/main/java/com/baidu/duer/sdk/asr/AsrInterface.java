/*
 * Declares the contract a speech recognition backend must meet. It reports whether it is usable
 * and whether offline recognition is supported, accepts audio chunks tagged with a sentence id,
 * and starts, stops or cancels recording under an AsrParam that picks online, offline or
 * offline-first mode. Callers register an IAsrVoiceInputListener for recording and result events,
 * and an IOfflineAsrListener that receives an OfflineEvent kind with a JSON payload.
 */
package com.baidu.duer.sdk.asr;

import com.baidu.duer.sdk.CommonInterface;

import org.json.JSONObject;

public interface AsrInterface extends CommonInterface {
    //如果整合了语音识别(ASR)就用这个类名
    String CLASSIMPLNAME = "com.baidu.duer.sdk.asr.AsrImpl";
    //如果没有整合语音识别(NULL)的默认Asr类名
    String CLASSDEFAULTNAME = "com.baidu.duer.sdk.asr.NullAsrImpl";

    @Override
    void destory();

    @Override
    boolean isAvailable();

    /**
     * 设备是否支持离线语音模块
     *
     * @return
     */
    boolean isSupportOfflineAsr();

    /**
     * 写入音频数据
     *
     * @param audioDate
     * @param length
     */
    boolean writeAudioByte(byte[] audioDate, int length, int sentence_id);

    /**
     * 获取当前Asr模式：离线，在线，优先离线
     *
     * @return
     */
    AsrMode getCurrentAsrMode();

    /**
     * 注册离线语音的listerner
     *
     * @param asrStatusCallback
     * @return
     */
    boolean registOfflineListener(IOfflineAsrListener asrStatusCallback);

    /**
     * 注册SDK的录音监听事件
     *
     * @param asrStatusCallback
     * @return
     */
    boolean registAsrVoiceInputListener(IAsrVoiceInputListener asrStatusCallback);

    /**
     * 开始录音
     *
     * @param asrParam
     */
    boolean startRecord(AsrParam asrParam);

    /**
     * 停止录音
     *
     * @return
     */
    boolean stopRecord();

    /**
     * 取消录音
     *
     * @return
     */
    boolean cancelRecord();

    /**
     * Per-recording options handed to startRecord; a fresh instance asks for plain online
     * recognition with no offline slots, which is also what AsrOneRecSession falls back to on
     * reset.
     */
    public class AsrParam {
        public AsrMode asrMode = AsrMode.ASR_MODE_ONLINE;
        /**
         * Stays null unless set; the fields are public, so callers may assign them directly
         * instead of using the setters.
         */
        public JSONObject offlineAsrSlots = null;

        public AsrMode getAsrMode() {
            return asrMode;
        }

        public void setAsrMode(AsrMode asrMode) {
            this.asrMode = asrMode;
        }

        public JSONObject getOfflineAsrSlots() {
            return offlineAsrSlots;
        }

        public void setOfflineAsrSlots(JSONObject offlineAsrSlots) {
            this.offlineAsrSlots = offlineAsrSlots;
        }
    }

    /**
     * 识别模式
     */
    enum AsrMode {
        /**
         * 在线识别模式
         */
        ASR_MODE_ONLINE,
        /**
         * 离线识别模式
         */
        ASR_MODE_OFFLINE,
        /**
         * 优先识别离线模式
         */
        ASR_MODE_OFFLINE_PRIORITY,
    }


    /**
     * NullAsrImpl relays the SDK's voice input module events to this listener one-to-one, with the
     * same status code or error text.
     */
    interface IAsrVoiceInputListener {
        /**
         * 开始录音
         */
        void onStartRecord();

        /**
         * 录音完成
         */
        void onFinishRecord();

        /**
         * 识别完成
         */
        void onSucceed(int resultCode);

        /**
         * 识别失败
         *
         * @param cause
         */
        void onFailed(String cause);
    }

    /**
     * 离线识别的回调接口
     */
    public interface IOfflineAsrListener {
        /**
         * The meaning of info depends on kind, so a handler must switch on kind before reading it.
         */
        void onEvent(OfflineEvent kind, JSONObject info);
    }

    /**
     * 离线识别状态码
     */
    public enum OfflineEvent {
        /**
         * 引擎加载资源完成, ready事件
         */
        READY,
        /**
         * 识别完成,返回识别结果
         */
        FINISH,
        /**
         * 识别报错,携带错误码信息
         */
        ERROR,
        /**
         * 引擎关闭,释放资源
         */
        EXIT,
    }


}
