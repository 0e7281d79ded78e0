package com.baidu.duer.dcs.api.wakeup;

/**
 * 唤醒停止后回调
 */
public interface IStopWakeupListener {
    void onStopWakeup();
}
