/*
 * Alternates wake-word listening with voice requests: finishing wake-up initialisation starts
 * listening, a detected wake word begins a voice request with VAD on, the request's start stops
 * listening and its end restarts it. Every action is skipped when the SDK reference is null.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.IDcsSdk;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.framework.internalapi.IInteractionStrategy;
import com.baidu.duer.kitt.WakeUpWord;

public class DefaultInteractionStrategy implements IInteractionStrategy {
    private static final String TAG = "DefaultStrategy";

    private DcsSdkImpl mDcsSdk;

    /**
     * The cast requires a DcsSdkImpl; any other IDcsSdk makes the constructor throw
     * ClassCastException.
     */
    public DefaultInteractionStrategy(IDcsSdk dcsSdk) {
        this.mDcsSdk = (DcsSdkImpl) dcsSdk;
    }

    @Override
    public void onInitWakeUpFinished() {
        startWakeup();
    }

    @Override
    public void onWakeUpFinished(WakeUpWord wakeUpWord) {
        beginVoiceRequest(wakeUpWord, true);
    }

    @Override
    public void onVoiceRequestStart() {
        if (null != mDcsSdk) {
            // 语音请求时，停止唤醒监听
            mDcsSdk.stopWakeup(null);
        }
    }

    @Override
    public void onVoiceRequestFinished() {
        // 语音请求结束后，开始唤醒监听
        startWakeup();
    }


    private void beginVoiceRequest(final WakeUpWord wakeUpWord, final boolean vad) {
        if (null != mDcsSdk) {
            // The new request begins only inside the cancel callback's onSucceed, so it never
            // starts while the previous request is still active; if onSucceed is not called, no
            // request starts.
            mDcsSdk.getVoiceRequest().cancelVoiceRequest(new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    VoiceRequest voiceRequest = (VoiceRequest) mDcsSdk.getVoiceRequest();
                    voiceRequest.beginVoiceRequest(wakeUpWord, vad);
                }
            });
        }
    }

    private void startWakeup() {
        if (null != mDcsSdk) {
            mDcsSdk.startWakeup();
        }
    }
}
