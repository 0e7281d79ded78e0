/*
 * Sends events and voice requests to the DCS events endpoint and passes replies back through an
 * IUpLinkResponseListener. Each outgoing call builds a request stream with the shared Http1Codec
 * and gives it to the AudioTransportLayer, together with an adapter from
 * getAudioTransportListener. That adapter parses the reply's status line and headers with the same
 * codec. It also moves failure and ASR status callbacks onto the main thread through the shared
 * Handler. release stops the transport layer and drops callbacks still queued on that Handler.
 */
package com.baidu.dcs.acl.transport;

import android.os.Handler;
import android.os.Looper;

import com.baidu.dcs.acl.AudioTransportLayer;
import com.baidu.dcs.acl.IAclVoiceRequestListener;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.componentapi.AclErrorCode;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.util.ImportantInfoUtil;

import java.io.InputStream;

import org.json.JSONObject;

public class DcsUpLink {
    private final AudioTransportLayer audioTransportLayer;
    /**
     * One codec serves every request from this uplink, so all requests share its multipart
     * boundary; it also parses every reply.
     */
    private Http1Codec httpCodec;


    public DcsUpLink(SdkConfigProvider sdkConfigProvider) {
        audioTransportLayer = new AudioTransportLayer(sdkConfigProvider);
        httpCodec = new Http1Codec();
    }

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread; Java runs this
     * initializer before the constructor body.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void beginVoiceRequest(DcsRequestBody dcsRequestBody,
                                  InputStream audioData, boolean isVad, IUpLinkResponseListener upLinkResponseListener) {
        String messageId = dcsRequestBody.getMessageId();
        // Casting fails with ClassCastException if the event header is not a
        // DialogRequestIdHeader; both ids are recorded before the request starts.
        String dialogRequestId = ((DialogRequestIdHeader) dcsRequestBody.getEvent().getHeader()).getDialogRequestId();
        ImportantInfoUtil.getInstance().addMessage("dialogRequestId", dialogRequestId);
        ImportantInfoUtil.getInstance().addMessage("messageId:", messageId);
        InputStream postEventStream = httpCodec.createRequestStream(Http1Codec.METHOD_POST, Http1Codec.SCHEME_HTTPS, "/dcs/v1/events", dcsRequestBody);
        // The event JSON travels in its own request stream, the audio as a separate stream, and
        // isVad is passed through unchanged.
        audioTransportLayer.beginVoiceRequest(postEventStream, audioData, isVad, getAudioTransportListener(upLinkResponseListener));
    }

    /**
     * The outcome arrives on the given IAclVoiceRequestListener, not on the response listener
     * passed to beginVoiceRequest.
     */
    public void endVoiceRequest(IAclVoiceRequestListener iAclVoiceRequestListener) {
        audioTransportLayer.endVoiceRequest(iAclVoiceRequestListener);
    }

    public void cancelVoiceRequest(IAclVoiceRequestListener iAclVoiceRequestListener) {
        audioTransportLayer.cancelVoiceRequest(iAclVoiceRequestListener);
    }

    public void postEvent(DcsRequestBody event, IUpLinkResponseListener upLinkResponseListener) {
        sendDcsRequest(Http1Codec.METHOD_POST, Http1Codec.SCHEME_HTTPS, "/dcs/v1/events", event, upLinkResponseListener);
    }

    /**
     * The string becomes the metadata part as is, without the DcsRequestBody serialization the
     * overload above gets through sendDcsRequest.
     */
    public void postEvent(String data, IUpLinkResponseListener upLinkResponseListener) {
        InputStream postEventStream = httpCodec.createRequestStream(Http1Codec.METHOD_POST, Http1Codec.SCHEME_HTTPS, "/dcs/v1/events", data);
        audioTransportLayer.postEvent(postEventStream, getAudioTransportListener(upLinkResponseListener));
    }

    private void sendDcsRequest(String method, String scheme, String path, DcsRequestBody dcsRequestBody, IUpLinkResponseListener upLinkResponseListener) {
        InputStream postEventStream = httpCodec.createRequestStream(method, scheme, path, dcsRequestBody);
        audioTransportLayer.postEvent(postEventStream, getAudioTransportListener(upLinkResponseListener));
    }



    /**
     * Builds a fresh adapter for each request that captures the caller's listener. Only onFailed
     * and onAsrEventStatus are posted to the main thread. The other callbacks reach the listener
     * on whatever thread the transport layer uses.
     */
    private AudioTransportLayer.IAudioTransportListener getAudioTransportListener(final IUpLinkResponseListener upLinkResponseListener) {
        return new AudioTransportLayer.SimpleAudioTransportListener() {
            @Override
            public void onResponse(InputStream in) {
                final IUpLinkResponseListener responseListener = upLinkResponseListener;
                // With no listener the reply stream is left unread.
                if (responseListener != null) {
                    try {
                        // Only the status line and headers are consumed. The body stays on the
                        // stream for the listener to read. A malformed stream reaches onFailed.
                        final HttpResponse httpResponse = httpCodec.parseResponse(in);
                        responseListener.onHttpResponse(httpResponse);
                    } catch (Http1Codec.MalformedStreamException e) {
                        e.printStackTrace();
                        // Going through this adapter's own onFailed makes a parse failure arrive
                        // on the main thread, like transport failures.
                        onFailed(new AclErrorCode(103, 0, e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailed(final AclErrorCode errorCode) {
                // Delivery is deferred; a post still queued when release runs is removed and never
                // delivered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        upLinkResponseListener.onFailed(errorCode);
                    }
                });
            }

            @Override
            public void onAsrEventStatus(final AsrEventStatus status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        upLinkResponseListener.onAsrEventStatus(status);
                    }
                });
            }

            @Override
            public void onAsrResult(JSONObject response, boolean isLast) {
                upLinkResponseListener.onAsrResult(response, isLast);
            }

            @Override
            public void onUpdateVolume(int vol, int db) {
                super.onUpdateVolume(vol, db);
                upLinkResponseListener.onUpdateVolume(vol, db);
            }

            @Override
            public void onVoiceError(int errType, int code) {
                super.onVoiceError(errType, code);
                upLinkResponseListener.onVoiceError(errType, code);
            }
        };
    }

    public void release() {
        if (audioTransportLayer != null) {
            audioTransportLayer.release();
        }
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Supplies an empty onAsrResult so subclasses need only implement the remaining callbacks.
     */
    public static abstract class SimpleUpLinkResponseListener
            implements IUpLinkResponseListener {
        public boolean isPostEventSuccess = true;
        @Override
        public void onAsrResult(JSONObject response, boolean isLast) {

        }
    }

    public interface IUpLinkResponseListener {
        void onHttpResponse(HttpResponse httpResponse);

        void onFailed(AclErrorCode errorCode);


        void onAsrEventStatus(AsrEventStatus status);

        void onAsrResult(JSONObject response, boolean isLast);


        void onUpdateVolume(int vol, int db);

        void onVoiceError(int errType, int code);

    }
}
