/*
 * Sends DCS requests through one EventTransport and turns the replies into directives and audio
 * for the response dispatcher. A ListenStarted event starts a streamed voice request, and its
 * recognizer callbacks drive the ASR state. Other events, and raw text, are posted, and their HTTP
 * responses go through a MultipartParser. Each request gets its own callback adapter, which
 * updates the shared flags isAsring, isCanceled and isFailed and the base-class
 * hasSpeakDirectve/hasListenDirective, reports to the IDCSStatistics component found through
 * Router, and notifies the caller's IResponseListener. Upload and download progress is relayed to
 * two listener lists. loadNetworkConfig links the speech library and DcsHttpManager to one
 * turbonet engine, and release tears the transport, listeners and DcsHttpManager down.
 */
package com.baidu.dcs.acl;

import android.text.TextUtils;

import com.baidu.dcs.acl.transport.EventTransport;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.config.DcsValues;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.basiclibs.turbonet.DcsHttpManager;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.BaseDcsClient;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.componentapi.MultipartParser;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.devicemodule.asr.AsrApiConstants;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.devicemodule.custominteraction.message.SpeakRequestedPayload;
import com.baidu.duer.dcs.util.devicemodule.textinput.TextInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.VoiceInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.Payload;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.speech.asr.SpeechEventManager;
import com.baidu.tts.client.SynthesizerTool;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice requests share the fixed id ASR_REQUEST_ID, and endRequest and cancelRequest recognise the
 * voice session only by that id. Other events get "". The isAsring, isCanceled, isFailed and
 * speak/listen flags are per client, so a new voice request resets state left by the previous one.
 */
public class ACLDcsClient extends BaseDcsClient {
    /**
     * The one transport used for voice, event and text requests; it is built from the sdk config
     * in the constructor and released in release.
     */
    private EventTransport upLink;
    private static final String ASR_REQUEST_ID = "ASR_REQUEST_ID";
    /**
     * Set when a ListenStarted request is sent and cleared on the last JSON result, voice start,
     * voice end or error. cancelRequest only cancels the transport while it is true, and non-final
     * recognition results are only forwarded while it is true.
     */
    private volatile boolean isAsring;
    /**
     * Set by cancelRequest. While it is set, the ASR callback skips the success statistic on a
     * response and the success notification on the last result.
     */
    private volatile boolean isCanceled;
    /**
     * Set by the ASR onError. Like isCanceled, it suppresses later success handling for that
     * request until the next ListenStarted clears it.
     */
    private volatile boolean isFailed;
    /**
     * Copy-on-write lists let the fire methods iterate while listeners are being added. These
     * lists are kept in addition to what the base-class add methods receive.
     */
    private List<AbsDcsClient.IVolumeListener> volumeListeners;
    private List<AbsDcsClient.IVoiceErrorListener> voiceErrorListeners;

    public ACLDcsClient(IDcsResponseDispatcher dcsResponseDispatcher, SdkConfigProvider sdkConfig,
                        IDecoder decoder) {
        super(dcsResponseDispatcher, decoder);
        upLink = new EventTransport(sdkConfig);
        // Both lists start empty and are only filled through addVolumeListener and
        // addVoiceErrorListener.
        volumeListeners = new CopyOnWriteArrayList<>();
        voiceErrorListeners = new CopyOnWriteArrayList<>();
        LogUtil.dc("BaseDcsClient", "DcsSdk-acl-speechv3.jar-SdkVersion:" +
                SpeechEventManager.getVersionCode());
        LogUtil.dc("BaseDcsClient", "DcsSdk-localtts.jar-SdkVersion:" +
                SynthesizerTool.getEngineVersion());
    }

    @Override
    public void loadNetworkConfig() {
        // 使用外部的turbonet
        SpeechEventManager.useExternalTurbonetEngine(true);
        // The next three steps run in this order so that DcsHttpManager gets the speech library's
        // turbonet params before getInstance runs, and the engine handed back to the speech
        // library is read only after that call.
        DcsHttpManager.setNetworkConfig(SpeechEventManager.getTurbonetParams());
        DcsHttpManager.getInstance();  // 初始化networkConfig参数
        SpeechEventManager.setTurbonetEngine(DcsHttpManager.mTurbonetEngine);  // reset turbonetEngine
        LogUtil.dc("BaseDcsClient", "loadNetworkConfig-end");
    }

    @Override
    public String sendRequest(DcsRequestBody dcsRequestBody, RequestAttachment attachment,
                            final IResponseListener listener) {
        Event event = dcsRequestBody.getEvent();
        Payload payload = event.getPayload();
        // When asrMode is 1 and no access token is set, nothing is sent and the listener gets
        // EVENT_TOKEN_ISNULL. A ListenStarted event still returns ASR_REQUEST_ID, so the caller's
        // later endRequest or cancelRequest takes the voice branch; for example, a TextInput event
        // here returns "".
        if (DcsValues.asrMode == 1 && TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc("BaseDcsClient", dcsRequestBody.getEventName() + " event sendRequest " +
                    "AccessToken is null,return !");
            if (listener != null) {
                DcsErrorCode code = new DcsErrorCode();
                code.eventError(dcsRequestBody.getEventName() + " event AccessToken is null !",
                        DcsErrorCode.EVENT_TOKEN_ISNULL);
                listener.onFailed(code);
            }
            if (payload instanceof ListenStartedPayload) {
                return ASR_REQUEST_ID;
            }
            return "";
        }
        // Sent-body listeners are told only once the token check has passed, so refused requests
        // never reach them.
        fireRequestBodySent(dcsRequestBody);
        // Speak requests, listen starts and text input all interrupt any decoding in progress
        // before the new request goes out.
        if (payload instanceof SpeakRequestedPayload || payload instanceof ListenStartedPayload
                || payload instanceof TextInputPayload) {
            decoder.interruptDecode();
        }
        if (payload instanceof ListenStartedPayload) {
            // A new voice request clears the state left by the previous one, including the
            // base-class directive flags.
            isAsring = true;
            isCanceled = false;
            isFailed = false;
            hasSpeakDirectve = false;
            hasListenDirective = false;
            boolean isShort = true;
            // Only the profile "CLOSE_TALK" makes the request long (isShort false); every other
            // profile string keeps isShort true.
            if (((ListenStartedPayload) event.getPayload()).getProfile().equals("CLOSE_TALK")) {
                isShort = false;
            }
            EventTransport.TransportCallback asrUpLinkResponseListener =
                    getAsrUpLinkResponseListener(dcsRequestBody, listener);
            // Voice requests read attachment.stream, so they need a non-null attachment; the
            // postEvent branch never reads it.
            upLink.startVoiceRequest(dcsRequestBody, attachment.stream, isShort,
                    asrUpLinkResponseListener);
            return ASR_REQUEST_ID;
        } else {
            LogUtil.dc("BaseDcsClient", "postEvent:" + event.toString());
            EventTransport.TransportCallback upLinkResponseListener = getUpLinkResponseListener(dcsRequestBody,
                    listener);
            // Non-voice events are posted once with a fresh callback, and "" is returned, so
            // endRequest and cancelRequest treat them as non-voice.
            upLink.postEvent(dcsRequestBody, upLinkResponseListener);
            return "";
        }
    }

    @Override
    public void endRequest(String requestId, final IResponseListener listener) {
        // For the voice id, success waits until the transport has finished ending the upload and
        // is 200 whatever the succeed flag says. For any other id, the listener gets 200 at once.
        if (ASR_REQUEST_ID.equals(requestId)) {
            upLink.endVoiceRequest(new VoiceRequestCallback() {
                @Override
                public void onFinished(boolean succeed) {
                    if (listener != null) {
                        listener.onSucceed(200);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSucceed(200);
            }
        }
    }

    @Override
    public void cancelRequest(String requestId, final IResponseListener listener) {
        LogUtil.dc("BaseDcsClient", "cancelRequest, requestId: " + requestId + " isAsring:" + isAsring);
        // A cancel reaches the transport only for the voice id while recognition is still running.
        // In every other case the listener simply gets 200.
        if (ASR_REQUEST_ID.equals(requestId)) {
            if (isAsring) {
                // isCanceled is set before the transport is asked to cancel, so callbacks that
                // arrive during the cancel already skip their success paths.
                isCanceled = true;
                upLink.cancelVoiceRequest(new VoiceRequestCallback() {
                    @Override
                    public void onFinished(boolean succeed) {
                        if (listener != null) {
                            listener.onSucceed(200);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onSucceed(200);
                }
            }
        } else {
            if (listener != null) {
                listener.onSucceed(200);
            }
        }
    }

    @Override
    public void sendRequest(final String dialogRequestBody, final IResponseListener listener) {
        // Posts the text as is, with no statistics and not as ASR. The finally block gives the
        // listener 200 even when parsing throws IOException, and only a transport error reaches
        // onFailed.
        upLink.postEventText(dialogRequestBody, new EventTransport.TransportCallbackAdapter() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                try {
                    parseResponse(httpResponse, false, false);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fireOnSucceed(listener, 200);
                }
            }

            @Override
            public void onError(DcsErrorCode errorCode) {
                fireOnFailed(listener, errorCode);
            }

            @Override
            public void onUploadProgress(int current, int total) {

            }

            @Override
            public void onDownloadProgress(int current, int total) {

            }
        });
    }

    private EventTransport.TransportCallback getAsrUpLinkResponseListener(final DcsRequestBody dcsRequestBody,
                                                                          final IResponseListener listener) {
        // The two flags below belong to this one request: the listener's success is sent from
        // onResponse only if onVoiceStart already ran, and from onVoiceStart only if onResponse
        // already ran.
        return new EventTransport.TransportCallbackAdapter() {
            volatile boolean responseDone = false;
            volatile boolean voiceDone = false;

            @Override
            public void onResponse(HttpResponse httpResponse) {
                MultipartParser multipartParser = null;
                try {
                    boolean needStatistics = isNeedStatistics(dcsRequestBody);
                    multipartParser = parseResponse(httpResponse, needStatistics, true);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // responseDone is set in finally, so a response whose parsing threw still
                    // counts as done.
                    responseDone = true;
                    if (voiceDone) {
                        fireOnSucceed(listener, 200);
                    }
                    // A success statistic needs three things: no cancel or failure, a 200 or 204
                    // status, and a parser that reported a successful ASR parse. For example, a
                    // 204 after cancelRequest reports nothing.
                    if (!isCanceled && !isFailed) {
                        isCanceled = false;
                        if ((httpResponse.statusLine.code == 204 ||
                                httpResponse.statusLine.code == 200)
                                && multipartParser != null && multipartParser.isAsrParseSuccess()) {
                            String messageId = dcsRequestBody.getMessageId();
                            String eventId = dcsRequestBody.getEventName();
                            IDCSStatistics dcsStatistics =
                                    (IDCSStatistics) Router.instance().getComponent
                                            (IDCSStatistics.class.getSimpleName());
                            if (null != dcsStatistics) {
                                dcsStatistics.reportSuccess(messageId, eventId);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(DcsErrorCode errorCode) {
                // An error ends recognition and marks failure, so a later last-result callback or
                // response gives no success. The listener is told before any statistics.
                isAsring = false;
                isCanceled = false;
                isFailed = true;
                String messageId = dcsRequestBody.getMessageId();
                String eventId = dcsRequestBody.getEventName();
                fireOnFailed(listener, errorCode);

                hasSpeakDirectve = false;
                hasListenDirective = false;

                // Statistics are skipped after release. A no-match or no-speech error is reported
                // under the ListenStarted 304 type, and any other error goes through the generic
                // reportError.
                if (!isReleased) {
                    IDCSStatistics dcsStatistics =
                            (IDCSStatistics) Router.instance().getComponent
                                    (IDCSStatistics.class.getSimpleName());
                    if (null == dcsStatistics) {
                        return;
                    }
                    if (errorCode.subError == DcsErrorCode.VOICE_NO_MATCH_RESULT
                            || errorCode.subError == DcsErrorCode.VAD_DETECT_NO_SPEECH) {
                        dcsStatistics.reportError(IDCSStatistics.STATISTICS_TYPE_LINSTEN_STARTED_304, messageId,
                                eventId, IDCSStatistics.HTTP_STATUS_FAILED, errorCode.toString(),
                                IDCSStatistics.EVENT_FLAG_RESPONSE_ERROR_104);
                    } else {
                        dcsStatistics
                                .reportError(messageId, eventId, IDCSStatistics.HTTP_STATUS_FAILED,
                                        errorCode.toString(), IDCSStatistics.EVENT_FLAG_RESPONSE_ERROR_104);
                    }
                }
            }

            @Override
            public void onJsonResult(JSONObject jsonObject, boolean isLast) {
                // The last result ends recognition and reports success only if the request was
                // neither canceled nor failed. Earlier results become HandleAsrResult directives
                // only while isAsring still holds, so those arriving after voice start, voice end
                // or an error are dropped.
                if (isLast) {
                    LogUtil.dc("BaseDcsClient", "Asr finished");
                    isAsring = false;
                    if (!isCanceled && !isFailed) {
                        isCanceled = false;
                        fireOnSucceed(listener, 200);
                    }
                } else {
                    if (isAsring) {
                        try {
                            // A JSONException from a malformed result is only printed, and later
                            // results are still processed.
                            parseAsrResult(jsonObject, dcsRequestBody);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onUploadProgress(int current, int total) {
                // The two progress ints are passed to volume listeners unchanged.
                fireVolumListener(current, total);
            }

            @Override
            public void onDownloadProgress(int current, int total) {
                // Download progress values are handed to voice-error listeners as their statusCode
                // and responseLength arguments, unchanged.
                fireVoiceErrorListener(current, total);
            }

            @Override
            public void onVoiceStart() {
                super.onVoiceStart();
                // Voice start ends recognition. If the HTTP response was already handled, the
                // listener gets 200 here and the directive flags are reset.
                isAsring = false;
                voiceDone = true;
                if (responseDone) {
                    if (listener != null) {
                        listener.onSucceed(200);
                    }
                    hasSpeakDirectve = false;
                    hasListenDirective = false;
                }
            }

            @Override
            public void onEventStatus(AsrEventStatus status) {
                // The recognizer heard the end of speech: the audio input stops recording.
                if (status == AsrEventStatus.END) {
                    fireVoiceEnd();
                }
            }

            @Override
            public void onVoiceEnd() {
                // Voice end is reported to the caller as a cancel, and it clears recognition and
                // the directive flags.
                super.onVoiceEnd();
                isAsring = false;
                fireOnCancel(listener);
                hasSpeakDirectve = false;
                hasListenDirective = false;
            }
        };
    }

    private EventTransport.TransportCallback getUpLinkResponseListener(final DcsRequestBody dcsRequestBody,
                                                                       final IResponseListener listener) {
        return new EventTransport.TransportCallbackAdapter() {
            // Cleared by onError, so a response arriving after an error skips the success
            // statistic, although the listener still gets 200 from finally.
            private boolean success = true;

            @Override
            public void onResponse(HttpResponse httpResponse) {
                try {
                    boolean needStatistics = isNeedStatistics(dcsRequestBody);
                    // Non-voice responses are parsed with isAsr false, and statistics are kept
                    // only for TextInput and ListenStarted events.
                    parseResponse(httpResponse, needStatistics, false);
                    if (httpResponse.statusLine.code == 200 ||
                            httpResponse.statusLine.code == 204) {
                        IDCSStatistics statisticsMonitor =
                                (IDCSStatistics) Router.instance().getComponent(IDCSStatistics
                                        .class.getSimpleName());
                        String messageId = dcsRequestBody.getMessageId();
                        String eventId = dcsRequestBody.getEventName();
                        if (null != statisticsMonitor && success) {
                            statisticsMonitor.reportSuccess(messageId, eventId);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The listener gets 200 after every response, even one with another status
                    // code or a parse IOException.
                    fireOnSucceed(listener, 200);
                }
            }

            @Override
            public void onError(DcsErrorCode errorCode) {
                success = false;
                String messageId = dcsRequestBody.getMessageId();
                String eventId = dcsRequestBody.getEventName();
                fireOnFailed(listener, errorCode);
                if (!isReleased) {
                    IDCSStatistics statisticsMonitor =
                            (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class
                                    .getSimpleName());
                    if (null != statisticsMonitor) {
                        statisticsMonitor.reportError(messageId, eventId, IDCSStatistics.HTTP_STATUS_FAILED,
                                errorCode.toString(), IDCSStatistics.EVENT_FLAG_RESPONSE_ERROR_104);
                    }
                }
            }

            @Override
            public void onUploadProgress(int current, int total) {
                fireVolumListener(current, total);
            }

            @Override
            public void onDownloadProgress(int current, int total) {
                fireVoiceErrorListener(current, total);
            }
        };
    }

    private MultipartParser parseResponse(HttpResponse httpResponse, boolean needStatistics,
                                          boolean isAsr) throws IOException {
        // Each parse builds a new parser bound to the decoder and the main handler. Its listener
        // forwards directives and audio to the dispatcher and keeps the base-class directive flags
        // up to date.
        MultipartParser multipartParser = new MultipartParser(decoder, handlerMain, needStatistics,
                new MultipartParser.IMultipartParserListener() {

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onAudioException(String audioException) {
                        fireOnAudioException(audioException);
                    }

                    @Override
                    public void onResponseBody(DcsResponseBody dcsResponseBody) {
                        // Bodies without a directive are dropped before reaching the dispatcher.
                        if (dcsResponseBody.getDirective() == null) {
                            return;
                        }
                        // A "Listen" directive sets hasListenDirective before dispatch.
                        if ("Listen".equals(dcsResponseBody.getDirective().getName())) {
                            hasListenDirective = true;
                        }
                        dcsResponseDispatcher.onResponseBody(dcsResponseBody);
                    }

                    @Override
                    public void onAudioData(AudioData audioData) {
                        dcsResponseDispatcher.onAudioData(audioData);
                        // Any audio chunk marks that the response carried speech, and the flag is
                        // set after the audio is dispatched.
                        hasSpeakDirectve = true;
                    }

                    @Override
                    public void onParseFailed(String errorMessage) {
                        dcsResponseDispatcher.onParseFailed(errorMessage);
                    }
                });
        // The interceptor must be set before parsing starts so that it sees every directive; the
        // parser is returned so the ASR caller can check isAsrParseSuccess.
        multipartParser.setDirectiveIntercepter(intercepter);
        multipartParser.parseUpLinkResponse(httpResponse, isAsr);
        return multipartParser;
    }

    /**
     * Only ListenStarted and TextInput events are tracked for statistics; for example, a
     * SpeakRequested event gives false.
     */
    private boolean isNeedStatistics(DcsRequestBody dcsRequestBody) {
        String eventName = dcsRequestBody.getEventName();
        if (eventName.equals(VoiceInputApiConstants.Events.ListenStarted.NAME)) {
            return true;
        } else if (eventName.equals(TextInputApiConstants.Events.TextInput.NAME)) {
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        // The base class is released first, then the transport, both listener lists and the shared
        // DcsHttpManager.
        super.release();
        upLink.release();
        volumeListeners.clear();
        voiceErrorListeners.clear();
        DcsHttpManager.release();
    }

    private void fireVolumListener(int current, int total) {
        for (AbsDcsClient.IVolumeListener volumeListener : volumeListeners) {
            volumeListener.onVolume(current, total);
        }
    }

    private void fireVoiceErrorListener(int statusCode, int responseLength) {
        for (AbsDcsClient.IVoiceErrorListener voiceErrorListener : voiceErrorListeners) {
            voiceErrorListener.onVoiceError(statusCode, responseLength);
        }
    }

    /**
     * A null listener is still passed to the base class but is never stored in the local list.
     */
    @Override
    public void addVolumeListener(AbsDcsClient.IVolumeListener volumeListener) {
        super.addVolumeListener(volumeListener);
        if (volumeListener != null) {
            volumeListeners.add(volumeListener);
        }
    }

    @Override
    public void addVoiceErrorListener(AbsDcsClient.IVoiceErrorListener voiceErrorListener) {
        super.addVoiceErrorListener(voiceErrorListener);
        if (voiceErrorListener != null) {
            voiceErrorListeners.add(voiceErrorListener);
        }
    }

    /**
     * Takes the first recognition hypothesis and maps result_type "partial_result" to INTERMEDIATE
     * and "final_result" to FINAL; any other type gives an empty state. For example,
     * {"results_recognition":["hello"],"result_type":"partial_result"} yields content "hello" with
     * state INTERMEDIATE. A missing key or an empty array throws JSONException.
     */
    private void parseAsrResult(JSONObject asrResult, DcsRequestBody requestBody)
            throws JSONException {
        JSONArray asrResults = asrResult.getJSONArray("results_recognition");
        String content = asrResults.getString(0);
        String state = "";
        String resultType = asrResult.getString("result_type");
        if ("partial_result".equals(resultType)) {
            state = "INTERMEDIATE";
        } else if ("final_result".equals(resultType)) {
            state = "FINAL";
        }
        Directive directive = new Directive();

        String dialogRequestId = requestBody.getDialogRequestId();
        // The directive carries the request's dialog request id, so the dispatcher can match it to
        // the dialog that started the voice request.
        directive.header = new DialogRequestIdHeader(
                "ai.dueros.device_interface.extensions.asr",
                AsrApiConstants.Directives.HandleAsrResult.NAME,
                dialogRequestId);
        directive.payload = new HandleAsrResultPayload(content, state);
        directive.fillJsonObjectDirective();

        DcsResponseBody dcsResponseBody = new DcsResponseBody();
        dcsResponseBody.setDirective(directive);
        // The local result goes through the same dispatcher path as directives parsed from the
        // server response.
        dcsResponseDispatcher.onResponseBody(dcsResponseBody);
    }
}
