package com.baidu.duer.dcs.api;

/**
 * 远近场切换完成
 */
public interface ISwitchAsrNearFarListener {
    void onEnd();
}
