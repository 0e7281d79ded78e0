package com.baidu.duer.dcs.api;

/**
 * SDK 对外接口
 */
public interface IDcsSdk {
    void run(OnInitListener initListener);

    void release();

    IVoiceRequest getVoiceRequest();

    void addConnectionStatusListener(IConnectionStatusListener listener);

    void removeConnectionStatusListener(IConnectionStatusListener listener);

    void putDeviceModule(BaseDeviceModule module);
}
