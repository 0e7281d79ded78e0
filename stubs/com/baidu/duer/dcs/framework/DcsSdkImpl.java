package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.OnInitListener;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;

/**
 * PLACEHOLDER, not a stand-in: lets DcsSdkBuilder and DefaultInteractionStrategy build until the
 * 001 framework/DcsSdkImpl joins the build (it waits for the device modules, TTS, wake-up and CES).
 * Delete this file in the same change that deletes the 001 DcsSdkImpl exclude line of pom.xml.
 */
public class DcsSdkImpl implements IDcsSdk {

    public DcsSdkImpl(DcsSdkBuilder builder) {
        throw new UnsupportedOperationException("DcsSdkImpl is not built yet");
    }

    @Override
    public void run(OnInitListener initListener) {
    }

    @Override
    public void release() {
    }

    @Override
    public IVoiceRequest getVoiceRequest() {
        return null;
    }

    @Override
    public void addConnectionStatusListener(IConnectionStatusListener listener) {
    }

    @Override
    public void removeConnectionStatusListener(IConnectionStatusListener listener) {
    }

    @Override
    public void putDeviceModule(BaseDeviceModule module) {
    }

    public void startWakeup() {
    }

    public void stopWakeup(IStopWakeupListener stopWakeupListener) {
    }
}
