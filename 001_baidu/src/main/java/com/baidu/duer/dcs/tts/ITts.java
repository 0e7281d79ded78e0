package com.baidu.duer.dcs.tts;

/**
 * Tts接口
 */

public interface ITts {

    /**
     * Callbacks for one speak call. TtsImpl routes them by a per-request id, so speaking with a
     * null listener produces no callbacks.
     */
    public interface TtsListener {
        /**
         * TTS播报开始
         */
        void onTtsStart();

        /**
         * TTS播报进度变化
         *
         * @param currentPosition 当前播报的句子在文本中的位置
         * @see ITts#speak(String, ITts.TtsListener)
         */
        void onTtsProgressChanged(int currentPosition);

        /**
         * TTS播报结束
         */
        void onTtsFinish();

        /**
         * TTS播报错误回调接口
         *
         * @param errorDescription 错误信息
         */
        void onTtsError(String errorDescription);
    }

    /**
     * Callbacks for TtsImpl.tts, which delivers synthesized audio bytes instead of playing them.
     * Listeners still pending when stop is called receive onSpeechSynthesizerStop.
     */
    public interface TtsSynthesizeListener {
        /**
         * TTS合成开始回调
         */
        void onSynthesizeStart();

        /**
         * 合成数据回调
         *
         * @param data 合成数据
         * @param size 数据长度
         */
        void onSynthesizeDataArrived(byte[] data, int size);

        /**
         * TTS合成完成回调接口
         */
        void onSynthesizeFinish();

        /**
         * TTS合成错误回调接口
         *
         * @param errorDescription 错误信息
         */
        void onTtsError(String errorDescription);

        /**
         * TTS停止时的回调
         */
        void onSpeechSynthesizerStop();
    }

    /**
     * tts播报接口
     *
     * @param script   文本内容
     * @param listener 播报回调，可以是null
     */
    void speak(String script, TtsListener listener);

    /**
     * 停止播报
     */
    void stop();

    /**
     * 暂停播报
     */
    void pause();

    /**
     * 恢复播报
     */
    void resume();

    /**
     * 设置播报音量
     *
     * @param volume 音量
     */
    void setVolume(float volume);

    /**
     * 释放资源
     */
    void release();
}
