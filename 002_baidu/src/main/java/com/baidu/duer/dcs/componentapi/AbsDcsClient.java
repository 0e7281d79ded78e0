/*
 * Defines the contract a DCS connection client must implement: connecting, sending, ending and
 * cancelling requests, exposing its HTTP agent, and releasing resources. Listeners can be
 * registered for connection status, sent request bodies, audio exceptions, volume, voice errors
 * and voice end. It also reports whether speak or listen directives are queued. The only concrete
 * state is a directive interceptor that a subclass can read from the public field after
 * setDirectiveIntercepter.
 */
package com.baidu.duer.dcs.componentapi;

import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IDirectiveIntercepter;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.message.DcsRequestBody;

/**
 * 模块抽象类
 */
public abstract class AbsDcsClient {

    public IDirectiveIntercepter intercepter;

    /**
     * Calls the abstract loader from the base constructor, so the subclass override runs before
     * the subclass's own field initializers and constructor body.
     */
    public AbsDcsClient() {
        loadNetworkConfig();
    }

    /**
     * 加载网络配置，在构造时调用
     */
    public abstract void loadNetworkConfig();

    public abstract void startConnect();

    public abstract void endConnect();

    public abstract boolean isConnected();

    public abstract void addConnectStatusListener(IConnectionStatusListener listener);

    public abstract void removeConnectStatusListeners(IConnectionStatusListener listener);

    public abstract IHttpAgent getHttpAgent();

    /**
     * One overload returns a string and takes a structured body with an optional attachment. The
     * other takes a raw dialog body string and returns nothing.
     */
    public abstract String sendRequest(DcsRequestBody request, RequestAttachment attachment, IResponseListener listener);

    public abstract void sendRequest(String dialogRequestBody, IResponseListener listener);

    public abstract void endRequest(String requestId, IResponseListener listener);

    public abstract void cancelRequest(String messageId, IResponseListener listener);

    public abstract void addRequestBodySentListener(IDcsRequestBodySentListener listener);

    public abstract void removeRequestBodySentListener(IDcsRequestBodySentListener listener);

    public abstract void addAudioExceptionListener(AudioExceptionListener listener);

    public abstract void removeAudioExceptionListener(AudioExceptionListener listener);

    public abstract void release();

    public interface AudioExceptionListener {
        void onAudioException(String type);
    }

    public interface IhasSpeakDirectveListener {
        void onParseDirective();
    }

    /**
     * 录音的振幅
     */
    public interface IVolumeListener {
        void onVolume(int maxVolume, int currentVolume);
    }

    /**
     * 录音的错误监听
     */
    public interface IVoiceErrorListener {
        void onVoiceError(int type, int code);
    }

    /**
     * 录音的结束状态
     */
    public interface IVoiceEndListener {
        void onVoiceEnd();
    }


    public abstract void addVolumeListener(IVolumeListener volumeListener);

    public abstract void addVoiceErrorListener(IVoiceErrorListener voiceErrorListener);

    public abstract void setVoiceEndListener(IVoiceEndListener voiceEndListener);

    /**
     * 当前音频队列中是否有通过 dcs server的speak 指令过来的 speak。
     *
     * @return 当前是否有speak ，如果有则返回true,否则返回false
     */
    public abstract boolean hasSpeakDirective();

    public abstract boolean hasSpeakOrListenDirective();

    /**
     * 设置拦截器
     * @param intercepter
     */
    public void setDirectiveIntercepter(IDirectiveIntercepter intercepter) {
        // The field is public and can be replaced at any time, so implementations see whichever
        // interceptor was set most recently.
        this.intercepter = intercepter;
    }
}
