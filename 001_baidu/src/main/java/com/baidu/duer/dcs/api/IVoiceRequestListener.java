package com.baidu.duer.dcs.api;

/**
 * 请求操作完成
 */
public interface IVoiceRequestListener {
    void onSucceed();
}
