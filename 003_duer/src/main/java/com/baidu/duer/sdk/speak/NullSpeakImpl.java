/*
 * Speech output with no local engine: every speakTxt call forwards the text to the custom user
 * interaction module, and onError reports NO_OFFLINEENGINE when the mode would need offline
 * synthesis. The constructor at once registers a voice output listener on DcsSDK that relays start
 * and finish events to the single IspeakTxtListener. Calling addTTSStateListener again replaces
 * the earlier listener.
 */
package com.baidu.duer.sdk.speak;

import android.content.Context;

import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.duer.dcs.util.NetWorkUtil;
import com.baidu.duer.sdk.DcsSDK;

public class NullSpeakImpl implements SpeakInterface {
    private static final String TAG = "NullSpeakImpl";
    /**
     * Null until addTTSStateListener is called, which is why every callback checks it first.
     */
    private IspeakTxtListener listener;
    private Context mContext;

    public NullSpeakImpl(Context context) {
        mContext = context;
        rigistTtsLisen();
    }

    /**
     * The anonymous listener reads the listener field each time an event fires, so a listener
     * added after construction still gets the events.
     */
    private void rigistTtsLisen() {
        DcsSDK.getInstance().getVoiceOutputDeviceModule().addVoiceOutputListener(
                new VoiceOutputDeviceModule.IVoiceOutputListener() {

                    @Override
                    public void onVoiceOutputStarted() {
                        if (null != listener) {
                            listener.onSpeechStart();
                        }
                    }

                    @Override
                    public void onVoiceOutputFinished() {
                        if (null != listener) {
                            listener.onSpeechFinish();
                        }
                    }
                });
    }

    @Override
    public void destory() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isOfflineAvailable() {
        // False because this class has no engine, which matches the NO_OFFLINEENGINE errors raised
        // in speakTxt.
        return false;
    }

    @Override
    public void addTTSStateListener(IspeakTxtListener ttsListener) {
        listener = ttsListener;
    }


    @Override
    public void speakTxt(String speakTxt,
                         SpeakTxtMixMode speakTxtMixMode) {
        LogUtil.i(TAG, "speakTxt:" + speakTxt + " mixmode:" + speakTxtMixMode);
        // speakRequested runs for every mode before the switch, so a MIX_MODE_MIXTURE_NETWORK call
        // has already forwarded the text when it reports NO_OFFLINEENGINE.
        DcsSDK.getInstance().getCustomUserInteractionDeviceModule().speakRequested(speakTxt);
        boolean isNetWork = NetWorkUtil.isNetworkConnected(mContext);
        switch (speakTxtMixMode) {
            case MIX_MODE_MIXTURE_NETWORK:
                // No offline engine is available here
                if (listener != null) {
                    listener.onError(SpeakTxtResultCode.RESULT_CODE_NO_OFFLINEENGINE,
                            "NO_OFFLINEENGINE");
                }
                break;
            case MIX_MODE_DEFAULT:
                // Online, the forward at the top is all. Without a network there is nothing left
                // to speak with, so the listener gets NO_OFFLINEENGINE.
                if (!isNetWork) {
                    if (listener != null) {
                        listener.onError(SpeakTxtResultCode.RESULT_CODE_NO_OFFLINEENGINE,
                                "NO_OFFLINEENGINE");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void stopSpeak() {
        // Stopping goes through the text input module here, not the voice input module that
        // SpeakImpl uses.
        DcsSDK.getInstance().getTextInputDeviceModule().stopSpeaker();
    }
}
