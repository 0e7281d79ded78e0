/*
 * Sends DCS request bodies upstream through one DcsUpLink and turns the replies into dispatcher
 * callbacks. A listen event starts a streamed voice request and returns a fixed request id, which
 * endRequest and cancelRequest check to pick the voice path; other events are posted once and get
 * an empty id. Three volatile flags are written by the request methods and read by the uplink
 * callbacks, and they decide whether a finished voice request reports success. Replies are parsed
 * by a MultipartParser that forwards directives and audio to the dispatcher, while interim
 * recognition text is wrapped into a HandleAsrResult directive. Volume and voice-error events are
 * passed to listener lists kept here.
 */
package com.baidu.dcs.acl;

import android.text.TextUtils;

import com.baidu.dcs.acl.transport.DcsUpLink;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.config.DcsValues;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.basiclibs.turbonet.DcsHttpManager;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.componentapi.AclErrorCode;
import com.baidu.duer.dcs.componentapi.BaseDcsClient;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.componentapi.MultipartParser;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.AsrEventStatus;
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
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACLDcsClient extends BaseDcsClient {
    /**
     * The fixed id handed back for every listen event, including one rejected for a missing token;
     * endRequest and cancelRequest compare against it to reach the uplink's voice calls.
     */
    private static final String ASR_REQUEST_ID = "ASR_REQUEST_ID";
    private DcsUpLink upLink;

    private List<AbsDcsClient.IVolumeListener> volumeListeners;
    private List<AbsDcsClient.IVoiceErrorListener> voiceErrorListeners;

    /**
     * True from the start of a voice request until its HTTP response, a final recognition result
     * or a failure; cancelRequest only reaches the uplink while it is set, and interim results are
     * only forwarded while it is set.
     */
    private volatile boolean isAsring;
    /**
     * Set by cancelRequest so that a later response or final result does not report success for a
     * cancelled voice request.
     */
    private volatile boolean isCanceled;
    /**
     * Set when the voice request fails, which also suppresses any later success report for that
     * request.
     */
    private volatile boolean isFailed;

    public ACLDcsClient(final IDcsResponseDispatcher dcsResponseDispatcher, final SdkConfigProvider sdkConfigProvider,
                        final IDecoder decoder) {
        super(dcsResponseDispatcher, decoder);
        // Each client owns its own uplink, and release() releases it.
        this.upLink = new DcsUpLink(sdkConfigProvider);
        // Copy-on-write lists let the fire methods iterate while listeners are added or cleared,
        // without ConcurrentModificationException.
        this.volumeListeners = new CopyOnWriteArrayList<>();
        this.voiceErrorListeners = new CopyOnWriteArrayList<>();
        // Only debug builds log the engine versions; an exception from a version lookup is printed
        // and ignored, so construction still completes.
        if (BuildConfig.DEBUG) {
            try {
                LogUtil.dcf("BaseDcsClient",
                        "DcsSdk-acl-speechv3.jar-SdkVersion:" + SpeechEventManager.getVersionCode());
                LogUtil.dcf("BaseDcsClient",
                        "DcsSdk-localtts.jar-SdkVersion:" + SynthesizerTool.getEngineVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void loadNetworkConfig() {
        // The order matters: the speech engine is switched to an external network engine, the HTTP
        // manager is configured with the speech engine's parameters and created, and then the
        // manager's engine is handed back so that both share it.
        SpeechEventManager.useExternalTurbonetEngine(true);
        DcsHttpManager.setNetworkConfig(SpeechEventManager.getTurbonetParams());
        DcsHttpManager.getInstance();
        SpeechEventManager.setTurbonetEngine(DcsHttpManager.mTurbonetEngine);
        LogUtil.dc("BaseDcsClient", "loadNetworkConfig-end");
    }

    @Override
    public String sendRequest(final DcsRequestBody requestBody, final RequestAttachment attachment,
                              final IResponseListener listener) {
        Event event = requestBody.getEvent();
        Payload payload = event.getPayload();
        //asrMode为1时要判断accesstoken！accesstoken为空时不发事件。
        if (DcsValues.asrMode == 1 && TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.ecf("BaseDcsClient", requestBody.getEventName()
                    + " event sendRequest AccessToken is null,return !");
            if (listener != null) {
                listener.onFailed(requestBody.getEventName() + " event AccessToken is null !");
            }
            // A rejected listen event still gets the voice id, so a later endRequest or
            // cancelRequest takes the voice path; because isAsring stays false, cancelRequest then
            // reports success at once.
            return payload instanceof ListenStartedPayload ? ASR_REQUEST_ID : "";
        }
        // This is fired only after the token check passes, so rejected requests are never
        // announced as sent.
        fireRequestBodySent(requestBody);
        // 说话请求、语音输入或文本输入时，立刻停止decoder
        if (payload instanceof SpeakRequestedPayload || payload instanceof ListenStartedPayload
                || payload instanceof TextInputPayload) {
            decoder.interruptDecode();
        }
        if (payload instanceof ListenStartedPayload) {
            // The flags are reset before the uplink starts, so a cancel or failure from the
            // previous voice request cannot suppress this one's success.
            isAsring = true;
            isCanceled = false;
            isFailed = false;
            ListenStartedPayload listenStartedPayload = (ListenStartedPayload) event.getPayload();
            // VAD is on for every profile except "CLOSE_TALK"; for example, a far-field profile
            // gives vad = true, and a close-talk profile gives false.
            boolean vad = !listenStartedPayload.getProfile().equals("CLOSE_TALK");
            DcsUpLink.IUpLinkResponseListener responseListener = getAsrUpLinkResponseListener(requestBody, listener);
            // Listen events must carry an attachment, because its stream is the audio source for
            // the voice request.
            upLink.beginVoiceRequest(requestBody, attachment.stream, vad, responseListener);
            return ASR_REQUEST_ID;
        } else {
            DcsUpLink.IUpLinkResponseListener responseListener = getUpLinkResponseListener(requestBody, listener);
            upLink.postEvent(requestBody, responseListener);
            return "";
        }
    }

    @Override
    public void endRequest(String requestId, final IResponseListener listener) {
        // Only the voice id ends an uplink request, and then success comes from the uplink
        // callback; other ids have nothing pending, so success is reported at once.
        if (ASR_REQUEST_ID.equals(requestId)) {
            upLink.endVoiceRequest(new IAclVoiceRequestListener() {
                @Override
                public void onSucceed(boolean isNeedMoreAsr) {
                    if (listener != null) {
                        listener.onSucceed(HttpURLConnection.HTTP_OK);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSucceed(HttpURLConnection.HTTP_OK);
            }
        }
    }

    @Override
    public void cancelRequest(String requestId, final IResponseListener listener) {
        LogUtil.dc("BaseDcsClient", "cancelRequest, requestId: " + requestId);
        if (ASR_REQUEST_ID.equals(requestId)) {
            if (this.isAsring) {
                // The flag is set before the uplink cancel, so a response that arrives while
                // cancelling is already treated as cancelled.
                isCanceled = true;
                upLink.cancelVoiceRequest(new IAclVoiceRequestListener() {
                    @Override
                    public void onSucceed(boolean isNeedMoreAsr) {
                        if (listener != null) {
                            listener.onSucceed(HttpURLConnection.HTTP_OK);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onSucceed(HttpURLConnection.HTTP_OK);
                }
            }
        } else {
            if (listener != null) {
                listener.onSucceed(HttpURLConnection.HTTP_OK);
            }
        }
    }

    @Override
    public void sendRequest(String event, IResponseListener listener) {
        // Raw-string events are parsed without statistics and as non-voice; the finally block
        // reports success even when parsing throws an IOException, and only onFailed reports an
        // error.
        upLink.postEvent(event, new DcsUpLink.SimpleUpLinkResponseListener() {
            @Override
            public void onHttpResponse(HttpResponse httpResponse) {
                try {
                    parseResponse(httpResponse, false, false);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fireOnSucceed(listener, HttpURLConnection.HTTP_OK);
                }
            }

            @Override
            public void onFailed(AclErrorCode aclErrorCode) {
                JSONObject jsonObject = getError(aclErrorCode.realErrorCode, aclErrorCode.toString());
                fireOnFailed(listener, jsonObject.toString());
            }

            @Override
            public void onUpdateVolume(int db, int obtainedDb) {
            }

            @Override
            public void onVoiceError(int currentErrCode, int nextErrCode) {

            }

            @Override
            public void onAsrEventStatus(AsrEventStatus asrEventStatus) {
            }
        });
    }

    /**
     * Clears the inherited speak flag before each voice request; parseResponse sets it again when
     * the reply carries audio.
     */
    private DcsUpLink.IUpLinkResponseListener getAsrUpLinkResponseListener(final DcsRequestBody requestBody,
                                                                           final IResponseListener listener) {
        hasSpeakDirectve = false;
        return new DcsUpLink.SimpleUpLinkResponseListener() {
            @Override
            public void onHttpResponse(HttpResponse response) {
                MultipartParser parser = null;
                IDCSStatistics statistics = null;
                try {
                    // If parsing throws, parser stays null, so the finally block still reports
                    // success but skips the success statistic.
                    parser = parseResponse(response, isNeedStatistics(requestBody), true);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Success is reported only when the request was neither cancelled nor failed;
                    // the success statistic also needs status 200 or 204 and a successful ASR
                    // parse.
                    isAsring = false;
                    if (!isCanceled && !isFailed) {
                        isCanceled = false;
                        fireOnSucceed(listener, HttpURLConnection.HTTP_OK);
                        if ((response.statusLine.code == HttpURLConnection.HTTP_NO_CONTENT
                                || response.statusLine.code == HttpURLConnection.HTTP_OK)
                                && parser != null && parser.isAsrParseSuccess()) {
                            String messageId = requestBody.getMessageId();
                            String eventName = requestBody.getEventName();
                            statistics = (IDCSStatistics) Router.instance().getComponent(
                                    IDCSStatistics.class.getSimpleName());
                            if (statistics != null) {
                                statistics.reportSuccess(messageId, eventName);
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailed(AclErrorCode aclErrorCode) {
                // isFailed is set here so that a response or final result arriving after this
                // failure reports no success.
                isAsring = false;
                isCanceled = false;
                isFailed = true;
                JSONObject jsonObject = getError(aclErrorCode.realErrorCode, aclErrorCode.toString());
                String messageId = requestBody.getMessageId();
                String eventName = requestBody.getEventName();
                fireOnFailed(listener, jsonObject.toString());
                // No statistics are sent once the client has been released, but the listener is
                // still told about the failure.
                if (!isReleased) {
                    IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(
                            IDCSStatistics.class.getSimpleName());
                    if (statistics == null) {
                        return;
                    }
                    // Sub-errors 7001 and 3101 go through the overload that takes the extra "304"
                    // code; every other sub-error uses the shorter overload.
                    if (aclErrorCode.subError == 7001
                            || aclErrorCode.subError == 3101) {
                        statistics.reportError("304", messageId, eventName, -1, aclErrorCode.toString(),
                                104);
                    } else {
                        statistics.reportError(messageId, eventName, -1, aclErrorCode.toString(),
                                104);
                    }
                }
            }

            @Override
            public void onAsrResult(JSONObject jsonObject, boolean isFinished) {
                // A final-result signal ends the voice request in the same way the HTTP response
                // does, under the same cancel and failure checks.
                if (isFinished) {
                    LogUtil.dc("BaseDcsClient", "Asr finished");
                    isAsring = false;
                    if (!isCanceled && !isFailed) {
                        isCanceled = false;
                        fireOnSucceed(listener, HttpURLConnection.HTTP_OK);
                    }
                } else {
                    // Interim results are dropped once isAsring is cleared; a malformed result is
                    // printed and skipped, so recognition keeps going.
                    if (isAsring) {
                        try {
                            parseAsrResult(jsonObject, requestBody);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onUpdateVolume(int db, int obtainedDb) {
                fireVolumListener(db, obtainedDb);
            }

            @Override
            public void onVoiceError(int currentErrCode, int nextErrCode) {
                fireVoiceErrorListener(currentErrCode, nextErrCode);
            }

            @Override
            public void onAsrEventStatus(AsrEventStatus asrEventStatus) {
                if (listener != null) {
                    listener.onAsrEventStatus(asrEventStatus);
                }
                // The END status also notifies the inherited voice-end listener when one is set.
                if (asrEventStatus == AsrEventStatus.END && voiceEndListener != null) {
                    voiceEndListener.onVoiceEnd();
                }
            }
        };
    }

    private DcsUpLink.IUpLinkResponseListener getUpLinkResponseListener(final DcsRequestBody requestBody,
                                                                        final IResponseListener listener) {

        DcsUpLink.IUpLinkResponseListener upLinkResponseListener = new DcsUpLink.SimpleUpLinkResponseListener() {
            // Each returned listener has its own flag, so a failure only blocks the success
            // statistic for its own request.
            private boolean isSuccess = true;

            @Override
            public void onHttpResponse(HttpResponse response) {
                try {
                    // The success statistic needs status 200 or 204, but the finally block reports
                    // success to the caller for any status.
                    parseResponse(response, isNeedStatistics(requestBody), false);
                    if (response.statusLine.code == HttpURLConnection.HTTP_OK
                            || response.statusLine.code == HttpURLConnection.HTTP_NO_CONTENT) {
                        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(
                                IDCSStatistics.class.getSimpleName());
                        String messageId = requestBody.getMessageId();
                        String eventName = requestBody.getEventName();
                        if (statistics != null) {
                            if (isSuccess) {
                                statistics.reportSuccess(messageId, eventName);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fireOnSucceed(listener, HttpURLConnection.HTTP_OK);
                }
            }

            @Override
            public void onFailed(AclErrorCode aclErrorCode) {
                isSuccess = false;
                JSONObject jsonObject = getError(aclErrorCode.realErrorCode, aclErrorCode.toString());
                String messageId = requestBody.getMessageId();
                String eventName = requestBody.getEventName();
                fireOnFailed(listener, jsonObject.toString());
                if (!isReleased) {
                    IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(
                            IDCSStatistics.class.getSimpleName());
                    if (statistics != null) {
                        statistics.reportError(messageId, eventName, -1, aclErrorCode.toString(),
                                104);
                    }
                }
            }

            @Override
            public void onAsrEventStatus(AsrEventStatus asrEventStatus) {
                if (listener != null) {
                    listener.onAsrEventStatus(asrEventStatus);
                }
            }

            @Override
            public void onUpdateVolume(int db, int obtainedDb) {
                fireVolumListener(db, obtainedDb);
            }

            @Override
            public void onVoiceError(int currentErrCode, int nextErrCode) {
                fireVoiceErrorListener(currentErrCode, nextErrCode);
            }
        };
        return upLinkResponseListener;
    }

    /**
     * Builds a parser per response whose callbacks feed the dispatcher: bodies without a directive
     * are dropped, and audio sets the speak flag. The interceptor is attached before parsing so
     * that it sees every directive. The parser is returned so that the voice path can check
     * isAsrParseSuccess.
     */
    private MultipartParser parseResponse(HttpResponse httpResponse, boolean isNeedStatistics, boolean isVoiceRequest)
            throws IOException {
        MultipartParser eventParser = new MultipartParser(decoder, handlerMain, isNeedStatistics,
                new MultipartParser.IMultipartParserListener() {
                    @Override
                    public void onResponseBody(DcsResponseBody responseBody) {
                        Directive directive = responseBody.getDirective();
                        if (directive == null) {
                            return;
                        }
                        dcsResponseDispatcher.onResponseBody(responseBody);
                    }

                    @Override
                    public void onAudioData(AudioData audioData) {
                        dcsResponseDispatcher.onAudioData(audioData);
                        hasSpeakDirectve = true;
                    }

                    @Override
                    public void onParseFailed(String s) {
                        dcsResponseDispatcher.onParseFailed(s);
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onAudioException(String errMsg) {
                        fireOnAudioException(errMsg);
                    }
                });
        eventParser.setDirectiveIntercepter(intercepter);
        eventParser.parseUpLinkResponse(httpResponse, isVoiceRequest);
        return eventParser;
    }

    /**
     * Only ListenStarted and TextInput events are counted in statistics; every other event name
     * gives false.
     */
    private boolean isNeedStatistics(DcsRequestBody requestBody) {
        String eventName = requestBody.getEventName();
        if (eventName.equals(VoiceInputApiConstants.Events.ListenStarted.NAME)) {
            return true;
        } else if (eventName.equals(TextInputApiConstants.Events.TextInput.NAME)) {
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        upLink.release();
        volumeListeners.clear();
        voiceErrorListeners.clear();
        DcsHttpManager.release();
    }


    private void fireVolumListener(int db, int obtainedDb) {
        for (AbsDcsClient.IVolumeListener volumListener : volumeListeners) {
            volumListener.onVolume(db, obtainedDb);
        }
    }

    private void fireVoiceErrorListener(int currentErrCode, int nextErrCode) {
        for (AbsDcsClient.IVoiceErrorListener voiceErrorListener : voiceErrorListeners) {
            voiceErrorListener.onVoiceError(currentErrCode, nextErrCode);
        }
    }

    @Override
    public void addVolumeListener(AbsDcsClient.IVolumeListener volumeListener) {
        // The listener is passed to the base and also kept here; a null is skipped, and a
        // duplicate is stored twice and so called twice.
        super.addVolumeListener(volumeListener);
        if (volumeListener != null) {
            this.volumeListeners.add(volumeListener);
        }
    }

    @Override
    public void addVoiceErrorListener(AbsDcsClient.IVoiceErrorListener voiceErrorListener) {
        super.addVoiceErrorListener(voiceErrorListener);
        if (voiceErrorListener != null) {
            this.voiceErrorListeners.add(voiceErrorListener);
        }
    }

    /**
     * Takes the first entry of results_recognition and maps result_type:
     * {"results_recognition":["hi"],"result_type":"partial_result"} gives ("hi", "INTERMEDIATE"),
     * "final_result" gives "FINAL", and any other type gives "". A missing key or an empty array
     * throws JSONException.
     */
    private void parseAsrResult(JSONObject jsonObject, DcsRequestBody requestBody) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("results_recognition");
        String content = jsonArray.getString(0);
        String resultType = "";
        if ("partial_result".equals(jsonObject.getString("result_type"))) {
            resultType = "INTERMEDIATE";
        } else if ("final_result".equals(jsonObject.getString("result_type"))) {
            resultType = "FINAL";
        }
        Directive directive = new Directive();
        // The directive reuses the request's dialog request id, which ties the recognition text to
        // the dialog that produced it.
        String requestId = requestBody.getDialogRequestId();
        directive.header = new DialogRequestIdHeader("ai.dueros.device_interface.extensions.asr",
                AsrApiConstants.Directives.HandleAsrResult.NAME, requestId);
        directive.payload = new HandleAsrResultPayload(content, resultType);
        // This is called only after the header and payload are set, just before dispatch.
        directive.fillJsonObjectDirective();
        DcsResponseBody responseBody = new DcsResponseBody();
        responseBody.setDirective(directive);
        dcsResponseDispatcher.onResponseBody(responseBody);
    }
}
