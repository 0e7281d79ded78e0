package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.message.Event;

/**
 * 设备模块发送事件（附带所有模块的 clientContext）
 */
public interface IMessageSender {
    void sendEvent(Event event, IResponseListener responseListener);

    /**
     * 带音频附件的事件（如 ListenStarted）
     *
     * @return 请求 id，用于 endRequest、cancelRequest
     */
    String sendEvent(Event event, RequestAttachment attachment, IResponseListener responseListener);

    void endRequest(String requestId, IResponseListener responseListener);

    void cancelRequest(String requestId, IResponseListener responseListener);
}
