/*
 * Speaks text locally by making a Speak directive and then synthesizing audio, with both going
 * through the same response dispatcher. request builds the directive with a fresh dialog request
 * id and random speech id and token, and dispatches it. It then starts synthesis, and audio chunks
 * and mark-progress bodies are forwarded as they arrive. One TTS instance, created in the
 * constructor, serves every request until stop or release.
 */
package com.baidu.duer.dcs.framework;

import android.text.TextUtils;

import com.baidu.duer.dcs.tts.TtsToSpeekDirectiveData;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.UUID;

public class SpeakOfflineRequest {
    private IDcsResponseDispatcher responseDispatcher;
    private DialogRequestIdHandler requestIdHandler;
    private TtsToSpeekDirectiveData tts;
    private TtsToSpeekDirectiveData.IDecodeListener decodeListener;

    public SpeakOfflineRequest(DialogRequestIdHandler idHandler, IDcsResponseDispatcher responseDispatcher, TtsToSpeekDirectiveData.IDecodeListener decodeListener) {
        this.requestIdHandler = idHandler;
        this.responseDispatcher = responseDispatcher;
        this.decodeListener = decodeListener;
        // Created once and reused across requests; stop and release act on this same instance.
        tts = new TtsToSpeekDirectiveData();
    }

    public void request(String text) {
        // Null or empty text dispatches nothing and starts no synthesis.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        //组装数据
        String requestId = requestIdHandler.createActiveDialogRequestId();
        final DialogRequestIdHeader header = new DialogRequestIdHeader(
                "ai.dueros.device_interface.voice_output",
                ApiConstants.Directives.Speak.NAME,
                requestId);

        SpeakPayload payload = new SpeakPayload();
        // The same speechId is stored as the payload url and passed to tts below, so the directive
        // and the synthesized audio share one identifier.
        String speechId = UUID.randomUUID().toString();
        payload.url = speechId;
        payload.format = "AUDIO_MPEG";
        payload.token = UUID.randomUUID().toString();
        payload.content = text;
        // Left null and passed as null to tts as well.
        payload.subContentsInCharacters = null;

        Directive directive = new Directive();
        directive.header = header;
        directive.payload = payload;
        directive.fillJsonObjectDirective();

        //添加directive数据
        DcsResponseBody responseBody = new DcsResponseBody();
        responseBody.setDirective(directive);
        LogUtil.ic("SpeakOfflineRequest", "add responseBody " + directive.toString());
        // The directive is dispatched before the tts call, so the dispatcher receives it before
        // any audio or progress produced by that call.
        responseDispatcher.onResponseBody(responseBody);

        //播放音频和回传TTS进度
        tts.tts(false, "", "", text, speechId, payload.token, payload.subContentsInCharacters, null,
                new TtsToSpeekDirectiveData.AudioDataListener() {
                    @Override
                    public void onAudioData(AudioData audioData) {
                        responseDispatcher.onAudioData(audioData);
                    }
                },
                new TtsToSpeekDirectiveData.MarkProgressDirectiveListener() {
                    @Override
                    public void onMarkProgressDirective(DcsResponseBody responseBody) {
                        if (responseDispatcher != null) {
                            responseDispatcher.onResponseBody(responseBody);
                        }
                    }
                }, decodeListener);
    }

    /**
     * Stops the current synthesis while keeping the instance for later requests; release is the
     * teardown call.
     */
    public void stop() {
        tts.stop();
    }

    public void release(){
        if(tts != null){
            tts.release();
        }
    }
}
