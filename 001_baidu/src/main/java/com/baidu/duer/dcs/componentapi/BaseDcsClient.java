package com.baidu.duer.dcs.componentapi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 链路客户端的公共部分：连接状态（ping 成功为已连接）、监听器与回调（在主线程）。
 * 子类负责发送请求、解析回复，并维护 hasSpeakDirectve、hasListenDirective。
 */
public abstract class BaseDcsClient extends AbsDcsClient {
    private static final String TAG = "BaseDcsClient";
    private static final String PING_TAG = "ping";

    protected final IDcsResponseDispatcher dcsResponseDispatcher;
    protected final IDecoder decoder;
    protected final Handler handlerMain = new Handler(Looper.getMainLooper());
    protected volatile boolean hasSpeakDirectve;
    protected volatile boolean hasListenDirective;
    protected volatile boolean isReleased;

    private volatile IConnectionStatusListener.ConnectionStatus connectionStatus =
            IConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private final List<IConnectionStatusListener> connectStatusListeners = new CopyOnWriteArrayList<>();
    private final List<IDcsRequestBodySentListener> requestBodySentListeners = new CopyOnWriteArrayList<>();
    private final List<AudioExceptionListener> audioExceptionListeners = new CopyOnWriteArrayList<>();
    private volatile IVoiceEndListener voiceEndListener;

    public BaseDcsClient(IDcsResponseDispatcher dcsResponseDispatcher, IDecoder decoder) {
        this.dcsResponseDispatcher = dcsResponseDispatcher;
        this.decoder = decoder;
    }

    /**
     * 向服务端 ping（需要 token）：成功为 CONNECTED，失败为 DISCONNECTED
     */
    @Override
    public void startConnect() {
        getHttpAgent().getPing(null, new ResponseCallback() {
            @Override
            public void onResponse(IHttpResponse response, int id) {
                super.onResponse(response, id);
                setConnectionStatus(IConnectionStatusListener.ConnectionStatus.CONNECTED);
            }

            @Override
            public void onError(CallInterface call, Exception e, int code, int id) {
                super.onError(call, e, code, id);
                setConnectionStatus(IConnectionStatusListener.ConnectionStatus.DISCONNECTED);
            }
        });
    }

    @Override
    public void endConnect() {
        getHttpAgent().cancelRequest(PING_TAG);
        setConnectionStatus(IConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    @Override
    public boolean isConnected() {
        return connectionStatus == IConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    private void setConnectionStatus(final IConnectionStatusListener.ConnectionStatus status) {
        LogUtil.dc(TAG, "connection status: " + status);
        connectionStatus = status;
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                for (IConnectionStatusListener listener : connectStatusListeners) {
                    listener.onConnectStatus(status);
                }
            }
        });
    }

    @Override
    public void addConnectStatusListener(IConnectionStatusListener listener) {
        if (listener != null && !connectStatusListeners.contains(listener)) {
            connectStatusListeners.add(listener);
        }
    }

    @Override
    public void removeConnectStatusListeners(IConnectionStatusListener listener) {
        connectStatusListeners.remove(listener);
    }

    @Override
    public IHttpAgent getHttpAgent() {
        return HttpRequestFactory.getHttpAgent();
    }

    @Override
    public void addRequestBodySentListener(IDcsRequestBodySentListener listener) {
        if (listener != null && !requestBodySentListeners.contains(listener)) {
            requestBodySentListeners.add(listener);
        }
    }

    @Override
    public void removeRequestBodySentListener(IDcsRequestBodySentListener listener) {
        requestBodySentListeners.remove(listener);
    }

    @Override
    public void addAudioExceptionListener(AudioExceptionListener listener) {
        if (listener != null && !audioExceptionListeners.contains(listener)) {
            audioExceptionListeners.add(listener);
        }
    }

    @Override
    public void removeAudioExceptionListener(AudioExceptionListener listener) {
        audioExceptionListeners.remove(listener);
    }

    /**
     * 音量与识别错误由子类上报，子类自己保存这些监听器
     */
    @Override
    public void addVolumeListener(IVolumeListener volumeListener) {
    }

    @Override
    public void addVoiceErrorListener(IVoiceErrorListener voiceErrorListener) {
    }

    /**
     * 识别听到语音结束时回调（在主线程）
     */
    @Override
    public void setVoiceEndListener(IVoiceEndListener voiceEndListener) {
        this.voiceEndListener = voiceEndListener;
    }

    @Override
    public boolean hasSpeakDirective() {
        return hasSpeakDirectve;
    }

    @Override
    public boolean hasSpeakOrListenDirective() {
        return hasSpeakDirectve || hasListenDirective;
    }

    protected void fireRequestBodySent(final DcsRequestBody dcsRequestBody) {
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                for (IDcsRequestBodySentListener listener : requestBodySentListeners) {
                    listener.onDcsRequestBody(dcsRequestBody);
                }
            }
        });
    }

    protected void fireOnSucceed(final IResponseListener listener, final int statusCode) {
        if (listener == null) {
            return;
        }
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onSucceed(statusCode);
            }
        });
    }

    protected void fireOnFailed(final IResponseListener listener, final DcsErrorCode errorCode) {
        if (listener == null) {
            return;
        }
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(errorCode);
            }
        });
    }

    protected void fireOnCancel(final IResponseListener listener) {
        if (listener == null) {
            return;
        }
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    protected void fireVoiceEnd() {
        final IVoiceEndListener listener = voiceEndListener;
        if (listener == null) {
            return;
        }
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onVoiceEnd();
            }
        });
    }

    protected void fireOnAudioException(final String message) {
        handlerMain.post(new Runnable() {
            @Override
            public void run() {
                for (AudioExceptionListener listener : audioExceptionListeners) {
                    listener.onAudioException(message);
                }
            }
        });
    }

    /**
     * 断开连接、清空监听器；之后不再回调
     */
    @Override
    public void release() {
        isReleased = true;
        getHttpAgent().cancelRequest(PING_TAG);
        handlerMain.removeCallbacksAndMessages(null);
        connectStatusListeners.clear();
        requestBodySentListeners.clear();
        audioExceptionListeners.clear();
    }
}
