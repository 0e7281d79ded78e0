package com.baidu.duer.dcs.framework;

import android.os.Looper;

import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.message.DcsRequestBody;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * A link for tests: keeps the JSON of each request body sent through it, and each event as
 * "Name {payload}" with its listener, attachment and end or cancel. Also records the calls to the
 * statistics component ({@link #recordStatistics}).
 */
public class RecordingDcsClient extends AbsDcsClient {
    public final BlockingQueue<JSONObject> sent = new LinkedBlockingQueue<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<DcsRequestBody> requests = new CopyOnWriteArrayList<>();
    public final List<IResponseListener> listeners = new CopyOnWriteArrayList<>();
    public final List<RequestAttachment> attachments = new CopyOnWriteArrayList<>();
    public final List<String> ends = new CopyOnWriteArrayList<>();

    /**
     * The next request body sent, running the main looper while waiting (up to 5 s); null if none.
     */
    public JSONObject next() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject body = sent.poll();
            if (body != null) {
                return body;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Registers a statistics component in the Router that records each call as "name[args]".
     */
    public static List<String> recordStatistics() {
        final List<String> calls = new CopyOnWriteArrayList<>();
        Router.instance().addComponent(IDCSStatistics.class.getSimpleName(), Proxy.newProxyInstance(
                IDCSStatistics.class.getClassLoader(), new Class<?>[]{IDCSStatistics.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + Arrays.toString(args));
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                }));
        return calls;
    }

    @Override
    public String sendRequest(DcsRequestBody request, RequestAttachment attachment, IResponseListener listener) {
        try {
            JSONObject body = new JSONObject(request.toJsonBody());
            JSONObject event = body.getJSONObject("event");
            events.add(event.getJSONObject("header").getString("name") + " " + event.getJSONObject("payload"));
            sent.add(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        requests.add(request);
        listeners.add(listener);
        attachments.add(attachment);
        return "request" + events.size();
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
    public void sendRequest(String dialogRequestBody, IResponseListener listener) {
    }

    @Override
    public void endRequest(String requestId, IResponseListener listener) {
        ends.add("end " + requestId);
        if (listener != null) {
            listener.onSucceed(200);
        }
    }

    @Override
    public void cancelRequest(String requestId, IResponseListener listener) {
        ends.add("cancel " + requestId);
        listener.onSucceed(200);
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
