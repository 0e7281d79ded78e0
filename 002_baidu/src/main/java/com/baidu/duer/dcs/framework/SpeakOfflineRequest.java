/*
 * Speaks a text query offline by building a voice-output Speak directive locally, handing it to
 * the response dispatcher, and then synthesizing audio for it through TtsToSpeekDirectiveData. The
 * directive's url and the synthesis call share one random UUID, which ties the audio data sent to
 * the dispatcher to that directive. Mark-progress bodies produced during synthesis go to the same
 * dispatcher, while stop and release are passed on to the synthesizer.
 */
package com.baidu.duer.dcs.framework;

import android.text.TextUtils;

import com.baidu.duer.dcs.tts.TtsToSpeekDirectiveData;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.UUID;

public class SpeakOfflineRequest {
    private static final String TAG = "SpeakOfflineRequest";
    private IDcsResponseDispatcher dcsResponseDispatcher;
    private TtsToSpeekDirectiveData ttsToSpeekDirectiveData;
    private TtsToSpeekDirectiveData.IDecodeListener decodeListener;
    public SpeakOfflineRequest(IDcsResponseDispatcher dcsResponseDispatcher, TtsToSpeekDirectiveData.IDecodeListener iDecodeListener) {
        this.dcsResponseDispatcher = dcsResponseDispatcher;
        this.decodeListener = iDecodeListener;
        ttsToSpeekDirectiveData = new TtsToSpeekDirectiveData();
    }
    public void speakOfflineQuery(String query){
        // A null or empty query produces no directive and no synthesis.
        if(TextUtils.isEmpty(query)){
            return;
        }
        DialogRequestIdHeader header = new DialogRequestIdHeader("ai.dueros.device_interface.voice_output", ApiConstants.Directives.Speak.NAME, null);
        SpeakPayload speakPayload = new SpeakPayload();
        // The same uuid is set as the url here and passed to tts below, so the directive and its
        // synthesized audio carry one identifier.
        String uuid = UUID.randomUUID().toString();
        speakPayload.url = uuid;
        speakPayload.format = "AUDIO_MPEG";
        // The token is a second, separate UUID, which is also passed to tts.
        speakPayload.token = UUID.randomUUID().toString();
        speakPayload.content = query;
        speakPayload.subContentsInCharacters = null;
        Directive speakDirective = new Directive();
        speakDirective.header = header;
        speakDirective.payload = speakPayload;
        speakDirective.fillJsonObjectDirective();
        DcsResponseBody speakResBody = new DcsResponseBody();
        speakResBody.setDirective(speakDirective);
        LogUtil.ic(TAG,"add responseBody "+speakDirective.toString());
        // The directive is dispatched before tts is called, so it reaches the dispatcher ahead of
        // any audio data or mark-progress body produced for it.
        dcsResponseDispatcher.onResponseBody(speakResBody);
        // Audio chunks are forwarded to onAudioData and mark-progress bodies to onResponseBody,
        // and the constructor's decode listener is passed through unchanged.
        ttsToSpeekDirectiveData.tts(false,"","", query, uuid, speakPayload.token, speakPayload.subContentsInCharacters,
                null, new TtsToSpeekDirectiveData.AudioDataListener() {

                    @Override
                    public void onAudioData(AudioData audioData) {
                        dcsResponseDispatcher.onAudioData(audioData);
                    }
                }, new TtsToSpeekDirectiveData.MarkProgressDirectiveListener() {
                    @Override
                    public void onMarkProgressDirective(DcsResponseBody body) {
                        if (dcsResponseDispatcher != null) {
                            dcsResponseDispatcher.onResponseBody(body);
                        }
                    }
                },decodeListener);
    }
    /**
     * Stops only the synthesizer; nothing is sent to the dispatcher.
     */
    public void stop(){
        ttsToSpeekDirectiveData.stop();
    }
    /**
     * Frees the synthesizer, which is created in the constructor and used by every
     * speakOfflineQuery call.
     */
    public void release(){
        if(ttsToSpeekDirectiveData != null){
            ttsToSpeekDirectiveData.release();
        }
    }
}
