/*
 * Builds a Speak directive locally from plain text and feeds it, together with its synthesized
 * audio, to a response dispatcher. speakOfflineQuery first picks a dialog request id and
 * dispatches the directive through onResponseBody, then starts synthesis through
 * TtsToSpeakDirectiveData. The random id stored in the payload url is also passed on as the id of
 * the AudioData stream, so one id names both the directive and its audio. Progress directives
 * produced during synthesis go to the same dispatcher. stop halts synthesis.
 */
package com.baidu.duer.dcs.tts;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.UUID;

public class SpeakOfflineRequest {
    private static final String TAG = "SpeakOfflineRequest";
    private IDcsResponseDispatcher dcsResponseDispatcher;
    private TtsToSpeakDirectiveData ttsToSpeakDirectiveData;
    private String dialogRequestId;
    private TtsToSpeakDirectiveData.IDecodeListener decodeListener;

    public SpeakOfflineRequest(TtsToSpeakDirectiveData ttsToSpeakDirectiveData, IDcsResponseDispatcher dcsResponseDispatcher, TtsToSpeakDirectiveData.IDecodeListener decodeListener) {
        this.ttsToSpeakDirectiveData = ttsToSpeakDirectiveData;
        this.dcsResponseDispatcher = dcsResponseDispatcher;
        this.decodeListener = decodeListener;
    }

    /**
     * When isDialogRequestIdChanged is true, a new active dialog request id is always created;
     * when false, the active id is reused and a new one is created only if none exists. Null or
     * empty text sends nothing and starts no synthesis.
     */
    public void speakOfflineQuery(String text, boolean isDialogRequestIdChanged) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (isDialogRequestIdChanged) {
            dialogRequestId = DialogRequestIdHandler.getInstance()
                    .createActiveDialogRequestId();
        } else {
            dialogRequestId = DialogRequestIdHandler.getInstance()
                    .getActiveDialogRequestId();
            if (TextUtils.isEmpty(dialogRequestId)) {
                dialogRequestId = DialogRequestIdHandler.getInstance()
                        .createActiveDialogRequestId();
            }
        }
        DialogRequestIdHeader header = new DialogRequestIdHeader("ai.dueros.device_interface.voice_output", "Speak",
                dialogRequestId);
        SpeakPayload payload = new SpeakPayload();
        // Two separate random UUIDs are drawn: this one names the audio stream, and the token
        // below is what the progress directives carry.
        String speekCid = UUID.randomUUID().toString();
        payload.url = speekCid;
        payload.format = "AUDIO_MPEG";
        payload.token = UUID.randomUUID().toString();
        payload.content = text;
        payload.subContentsInCharacters = null;
        Directive directive = new Directive();
        directive.header = header;
        directive.payload = payload;
        directive.fillJsonObjectDirective();
        DcsResponseBody responseBody = new DcsResponseBody();
        responseBody.setDirective(directive);
        LogUtil.ic(TAG, "add responseBody " + directive.toString());
        // The directive is dispatched before synthesis starts, so the dispatcher has the Speak
        // before any AudioData with the same id arrives.
        dcsResponseDispatcher.onResponseBody(responseBody);
        // Statistics are turned off, with an empty event name and message id, and null engine
        // parameters are passed on to updateParams.
        ttsToSpeakDirectiveData.tts(false, "", "", text, speekCid, payload.token, payload.subContentsInCharacters, null, new TtsToSpeakDirectiveData.AudioDataListener() {
            @Override
            public void onAudioData(AudioData audioData) {
                dcsResponseDispatcher.onAudioData(audioData);
            }
        }, new TtsToSpeakDirectiveData.MarkProgressDirectiveListener() {
            @Override
            public void onMarkProgressDirective(DcsResponseBody responseBody) {
                if (dcsResponseDispatcher != null) {
                    dcsResponseDispatcher.onResponseBody(responseBody);
                }
            }
        },decodeListener);
    }


    public void stop() {
        ttsToSpeakDirectiveData.stop();
        dialogRequestId = null;
    }

    public void release() {
        if (ttsToSpeakDirectiveData != null) {
            ttsToSpeakDirectiveData.release();
        }
    }
}
