package com.baidu.duer.offlineasr.listener;

import com.baidu.duer.offlineasr.bean.RecogResult;

/**
 * 识别回调接口。
 */
public interface IRecogListener {

    /**
     * 准备完毕，可以开始语音识别。
     */
    void onAsrReady();

    /**
     * 检测到用户开始说话。
     */
    void onAsrBegin();

    /**
     * 检测到用户说话结束。
     */
    void onAsrEnd();

    /**
     * 临时识别结果。
     *
     * @param results      - 临时识别结果
     * @param recogResults - 完整的结果信息
     */
    void onAsrPartialResult(String[] results, RecogResult recogResults);

    /**
     * 最终识别结果。
     *
     * @param results - 最终识别结果
     * @param recogResult - 完整的最终结果信息
     */
    void onAsrFinalResult(String[] results, RecogResult recogResult);

    /**
     * 识别结束
     *
     * @param recogResult 识别结果信息
     */
    void onAsrFinish(RecogResult recogResult);

    /**
     * 长语音识别结束。
     */
    void onAsrLongFinish();

    /**
     * 识别错误
     *
     * @param errorCode        错误码
     * @param errorMessage     错误消息
     * @param descMessage      更详细的错误信息
     */
    void onAsrFinishError(int errorCode, String errorMessage, String descMessage);

    /**
     * 识别音量变化回调。
     *
     * @param volumePercent 当前音量百分比
     * @param volume        当前音量绝对值
     */
    void onAsrVolume(int volumePercent, int volume);

    /**
     * 提供原始音频数据。
     *
     * @param data 音频数据
     * @param offset 音频数据offset
     * @param length 音频数据长度
     */
    void onAsrAudio(byte[] data, int offset, int length);

    /**
     * 识别退出。
     */
    void onAsrExit();
    /**
     * 识别取消。
     */
    void onAsrCancel();
    /**
     * 在线语义。
     *
     * @param nluResult 语义结果
     */
    void onAsrOnlineNluResult(String nluResult);

    /**
     * 离线资源加载成功
     */
    void onOfflineLoaded();

    /**
     * 离线资源卸载成功
     */
    void onOfflineUnLoaded();


}
