package com.baidu.duer.dcs.devicemodule;

import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.message.DcsRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the link in module tests: records each event body as the link would send it
 * ("Name {payload}") with its listener (may be null) and attachment.
 */
public class RecordingDcsClient extends AbsDcsClient {
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<DcsRequestBody> requests = new CopyOnWriteArrayList<>();
    public final List<IResponseListener> listeners = new CopyOnWriteArrayList<>();
    public final List<RequestAttachment> attachments = new CopyOnWriteArrayList<>();
    public final List<String> ends = new CopyOnWriteArrayList<>();

    @Override
    public String sendRequest(DcsRequestBody request, RequestAttachment attachment, IResponseListener listener) {
        try {
            JSONObject event = new JSONObject(request.toJsonBody()).getJSONObject("event");
            events.add(event.getJSONObject("header").getString("name") + " " + event.getJSONObject("payload"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        requests.add(request);
        listeners.add(listener);
        attachments.add(attachment);
        return "request" + events.size();
    }

    @Override
    public void endRequest(String requestId, IResponseListener listener) {
        ends.add("end " + requestId);
        listener.onSucceed(200);
    }

    @Override
    public void cancelRequest(String requestId, IResponseListener listener) {
        ends.add("cancel " + requestId);
        listener.onSucceed(200);
    }

    @Override
    public void loadNetworkConfig() {
    }

    @Override
    public void startConnect() {
    }

    @Override
    public void endConnect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void addConnectStatusListener(IConnectionStatusListener listener) {
    }

    @Override
    public void removeConnectStatusListeners(IConnectionStatusListener listener) {
    }

    @Override
    public IHttpAgent getHttpAgent() {
        return null;
    }

    @Override
    public void sendRequest(String subfix, IResponseListener listener) {
    }

    @Override
    public void addRequestBodySentListener(IDcsRequestBodySentListener listener) {
    }

    @Override
    public void removeRequestBodySentListener(IDcsRequestBodySentListener listener) {
    }

    @Override
    public void addAudioExceptionListener(AudioExceptionListener listener) {
    }

    @Override
    public void removeAudioExceptionListener(AudioExceptionListener listener) {
    }

    @Override
    public void release() {
    }

    @Override
    public void addVolumeListener(IVolumeListener volumeListener) {
    }

    @Override
    public void addVoiceErrorListener(IVoiceErrorListener voiceErrorListener) {
    }

    @Override
    public void setVoiceEndListener(IVoiceEndListener voiceEndListener) {
    }

    @Override
    public boolean hasSpeakDirective() {
        return false;
    }

    @Override
    public boolean hasSpeakOrListenDirective() {
        return false;
    }
}
