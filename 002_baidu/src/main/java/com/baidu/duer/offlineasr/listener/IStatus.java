package com.baidu.duer.offlineasr.listener;

/**
 * 识别回调事件的状态
 */
public interface IStatus {

    /**
     * These are handler message codes. STATUS_WAITING_READY is set locally between start() and the
     * ready callback.
     */
    int STATUS_NONE = 2; // 引擎空闲
    int STATUS_ASR_LOADED = 20; // 离线引擎加载完成
    int STATUS_READY = 3; // 引擎就绪，可以开始说话
    int STATUS_ASR_BEGIN = 4; // 检测到语音起点
    int STATUS_ASR_END = 5; // 检测到语音终点
    int STATUS_FINISHED = 6; // 识别结束
    int STATUS_FINISHED_ERROR = 7; // 识别错误
    int STATUS_ASR_CANCEL = 12; // 识别取消

    int STATUS_STOPPED = 10; // 停止

    int STATUS_WAITING_READY = 8001; // 引擎初始化完毕,等待ready回调开始识别

    int WHAT_MESSAGE_STATUS = 9001;

    int STATUS_PARTIAL_RESULT = 8;// 临时识别回调

    int STATUS_FINAL_RESULT = 9;// 识别回调

    int STATUS_FINAL_RAW_RESULT = 11;
}
