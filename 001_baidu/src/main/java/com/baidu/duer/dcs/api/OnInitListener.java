package com.baidu.duer.dcs.api;

/**
 * SDK 初始化完成（已连接）
 */
public interface OnInitListener {
    void onInit();
}
