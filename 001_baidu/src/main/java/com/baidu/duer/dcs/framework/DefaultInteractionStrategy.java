/*
 * Drives the cycle between wake-up listening and voice requests. Listening starts when wake-up
 * initialisation finishes and again whenever a voice request finishes, and it stops when a request
 * starts. A detected wake-up word cancels any current request and then opens a new one.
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
     * Any IDcsSdk that is not a DcsSdkImpl makes this cast throw ClassCastException. A null sdk
     * passes the cast, and the null checks then turn every callback into a no-op.
     */
    public DefaultInteractionStrategy(IDcsSdk sdk) {
        mDcsSdk = (DcsSdkImpl) sdk;
    }

    @Override
    public void onInitWakeUpFinished() {
        startWakeup();
    }

    @Override
    public void onWakeUpFinished(final WakeUpWord wakeUpWord) {
        beginVoiceRequest(wakeUpWord, true);
    }

    @Override
    public void onVoiceRequestStart() {
        if (mDcsSdk != null) {
            mDcsSdk.stopWakeup(null);
        }
    }

    @Override
    public void onVoiceRequestFinished() {
        startWakeup();
    }

    private void beginVoiceRequest(final WakeUpWord wakeUpWord, final boolean fromWakeUp) {
        if (mDcsSdk != null) {
            // The new request is started only in onSucceed, after the cancel reports success. If
            // the cancel never succeeds, no request starts for this wake-up word.
            mDcsSdk.getVoiceRequest().cancelVoiceRequest(false, new IVoiceRequestListener() {
                @Override
                public void onSucceed() {
                    VoiceRequest request = (VoiceRequest) mDcsSdk.getVoiceRequest();
                    request.start(wakeUpWord, fromWakeUp);
                }
            });
        }
    }

    private void startWakeup() {
        if (mDcsSdk != null) {
            mDcsSdk.startWakeup();
        }
    }
}
