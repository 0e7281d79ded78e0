/*
 * Sends DCS events and streaming voice requests by framing each request body with Http1Codec and
 * handing the resulting stream to an AudioTransportLayer. Each request gets a listener that adapts
 * the transport layer's callbacks to a TransportCallback. HTTP responses are parsed into a status
 * line, headers and a body stream, and JSON results, progress and event status are forwarded
 * directly. Errors, voice start and voice end are posted to the main thread. One codec, and so one
 * multipart boundary, serves every request from an instance, and release stops the transport layer
 * and drops main-thread callbacks still queued.
 */
package com.baidu.dcs.acl.transport;

import android.os.Handler;
import android.os.Looper;

import com.baidu.dcs.acl.AudioTransportLayer;
import com.baidu.dcs.acl.VoiceRequestCallback;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 请求事件层，负责构造和解析dcsRequestBody请求体，
 * 内部使用AudioTransportLayer
 */
public class EventTransport {
    private final AudioTransportLayer transportLayer;
    private Http1Codec codec;
    /**
     * Bound to the main looper, so posted error, voice start and voice end callbacks run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public EventTransport(SdkConfigProvider sdkConfigProvider) {
        transportLayer = new AudioTransportLayer(sdkConfigProvider);
        codec = new Http1Codec();
    }

    /**
     * 开启speech语音传输
     */
    public void startVoiceRequest(DcsRequestBody speechDcsRequestBody, InputStream inputStream, boolean autoEnd, final TransportCallback transportCallback) {
        // The event header must be a DialogRequestIdHeader, or the cast throws ClassCastException
        // before anything is sent; both ids are recorded with SpeedInfoUtil.
        String messageId = speechDcsRequestBody.getMessageId();
        String dialogRequestId =
                ((DialogRequestIdHeader) speechDcsRequestBody
                        .getEvent().getHeader()).getDialogRequestId();
        SpeedInfoUtil.getInstance().addMessage("dialogRequestId", dialogRequestId);
        SpeedInfoUtil.getInstance().addMessage("messageId:", messageId);
        InputStream processedInputStream = codec
                .buildRequestStream("post", "https", "/dcs/v1/events",
                        speechDcsRequestBody);
        // The framed JSON head and the caller's raw audio stream are passed separately, and
        // autoEnd is forwarded unchanged.
        transportLayer.beginVoiceRequest(processedInputStream,
                inputStream, autoEnd, createListener(transportCallback));
    }

    public void endVoiceRequest(VoiceRequestCallback callback) {
        transportLayer.endVoiceRequest(callback);
    }

    public void cancelVoiceRequest(VoiceRequestCallback callback) {
        transportLayer.cancelVoiceRequest(callback);
    }

    public void postEvent(DcsRequestBody dcsRequestBody, final TransportCallback transportCallback) {
        postRequest("post", "https", "/dcs/v1/events",
                dcsRequestBody, transportCallback);
    }

    /**
     * Same framing and path as postEvent, but for JSON that is already serialised, so toJsonBody
     * is not called.
     */
    public void postEventText(String json, final TransportCallback transportCallback) {
        InputStream processedInputStream = codec
                .buildRequestStream("post", "https", "/dcs/v1/events", json);
        transportLayer.postEvent(processedInputStream, createListener(transportCallback));
    }

    private void postRequest(String method, String scheme, String path,
                             DcsRequestBody dcsRequestBody, final TransportCallback transportCallback) {
        InputStream processedInputStream = codec
                .buildRequestStream(method, scheme, path, dcsRequestBody);
        transportLayer.postEvent(processedInputStream, createListener(transportCallback));
    }

    private AudioTransportLayer.VoiceListener createListener(final TransportCallback transportCallback) {
        return new AudioTransportLayer.VoiceRequestAdapter() {
            @Override
            public void onResponse(InputStream inputStream) {
                // With no callback the response stream is left unread. Only the status line and
                // headers are consumed here; the body stays a live stream inside HttpResponse for
                // the callback to read.
                if (transportCallback != null) {
                    try {
                        HttpResponse httpResponse = codec
                                .parseResponse(inputStream);
                        transportCallback.onResponse(httpResponse);
                    } catch (Http1Codec.MalformedStreamException e) {
                        e.printStackTrace();
                        onFailed(new DcsErrorCode(DcsErrorCode.SDK_OTHER_EXCEPTION, 0, e.getMessage(), ""));
                    }
                }
            }

            @Override
            public void onFailed(final DcsErrorCode code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        transportCallback.onError(code);
                    }
                });

            }

            @Override
            public void onEventStatus(AsrEventStatus status) {
                // Unlike the posted callbacks, this and the next three run on whichever thread the
                // transport layer calls them from.
                transportCallback.onEventStatus(status);
            }

            @Override
            public void onResult(JSONObject response, boolean isLast) {
                transportCallback.onJsonResult(response, isLast);
            }

            @Override
            public void onVolume(int current, int total) {
                super.onVolume(current, total);
                transportCallback.onUploadProgress(current, total);
            }

            @Override
            public void onVoiceError(int current, int total) {
                super.onVoiceError(current, total);
                transportCallback.onDownloadProgress(current, total);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        transportCallback.onVoiceStart();
                    }
                });
            }

            @Override
            public void onCancel() {
                super.onCancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        transportCallback.onVoiceEnd();
                    }
                });
            }
        };
    }

    /**
     * Removing callbacks with a null token clears every pending Runnable, so errors or start and
     * end notices queued before release are never delivered.
     */
    public void release() {
        if (null != transportLayer)
            transportLayer.release();

        if (null != handler)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * 请求事件层接口回调
     */
    public interface TransportCallback {
        /**
         * May be called off the main thread, and receives the body as an unread stream.
         */
        void onResponse(HttpResponse httpResponse);

        void onError(DcsErrorCode code);

        void onJsonResult(JSONObject response, boolean isLast);

        void onUploadProgress(int current, int total);

        void onDownloadProgress(int current, int total);

        void onVoiceStart();

        void onVoiceEnd();

        void onEventStatus(AsrEventStatus status);
    }

    /**
     * 请求事件层接口回调Adapter类
     */
    public abstract static class TransportCallbackAdapter implements TransportCallback {

        /**
         * The adapter gives empty bodies only for onJsonResult, onVoiceEnd, onVoiceStart and
         * onEventStatus; subclasses still have to implement onResponse, onError and both progress
         * methods.
         */
        @Override
        public void onJsonResult(JSONObject response, boolean isLast) {

        }

        @Override
        public void onVoiceEnd() {

        }

        @Override
        public void onVoiceStart() {

        }

        @Override
        public void onEventStatus(AsrEventStatus status) {

        }

    }

}
