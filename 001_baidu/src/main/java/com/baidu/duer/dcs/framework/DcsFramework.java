package com.baidu.duer.dcs.framework;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IDirectiveIntercepter;
import com.baidu.duer.dcs.api.IFinishedDirectiveListener;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.util.api.IDcsRequestBodySentListener;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 框架核心：设备模块表（按 namespace）、事件发送、指令分发与多通道播放器
 */
public class DcsFramework {
    private static final String TAG = "DcsFramework";

    public final IMessageSender messageSender;
    public final BaseMultiChannelMediaPlayer multiChannelMediaPlayer;
    public final DialogRequestIdHandler dialogRequestIdHandler;
    public DcsResponseDispatcher dcsResponseDispatcher;

    private final Map<String, BaseDeviceModule> deviceModules = new ConcurrentHashMap<>();
    private final List<IDirectiveReceivedListener> directiveReceivedListeners = new CopyOnWriteArrayList<>();
    private final List<IFinishedDirectiveListener> finishedDirectiveListeners = new CopyOnWriteArrayList<>();
    private final Location location = new Location();
    private AbsDcsClient dcsClient;

    public DcsFramework() {
        dialogRequestIdHandler = new DialogRequestIdHandler();
        multiChannelMediaPlayer = new ChannelMediaPlayer();
        messageSender = new IMessageSender() {
            @Override
            public void sendEvent(Event event, IResponseListener responseListener) {
                DcsFramework.this.sendEvent(event, responseListener);
            }

            @Override
            public String sendEvent(Event event, RequestAttachment attachment, IResponseListener responseListener) {
                return dcsClient.sendRequest(createRequestBody(event), attachment, responseListener);
            }

            @Override
            public void endRequest(String requestId, IResponseListener responseListener) {
                dcsClient.endRequest(requestId, responseListener);
            }

            @Override
            public void cancelRequest(String requestId, IResponseListener responseListener) {
                dcsClient.cancelRequest(requestId, responseListener);
            }
        };
    }

    public void createResponseDispatcher() {
        dcsResponseDispatcher = new DcsResponseDispatcher(dialogRequestIdHandler,
                new DcsResponseDispatcher.IDirectiveHandler() {
                    @Override
                    public void handleDirective(Directive directive) {
                        handleDirectiveCore(directive);
                    }
                });
    }

    public void setDcsClient(AbsDcsClient dcsClient) {
        this.dcsClient = dcsClient;
    }

    public AbsDcsClient getDcsClient() {
        return dcsClient;
    }

    public void putDeviceModule(String nameSpace, BaseDeviceModule deviceModule) {
        deviceModules.put(nameSpace, deviceModule);
    }

    public BaseDeviceModule getDeviceModule(String nameSpace) {
        return deviceModules.get(nameSpace);
    }

    public void removeDeviceModule(String nameSpace) {
        deviceModules.remove(nameSpace);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * 把指令交给其 namespace 的设备模块
     */
    public void handleDirectiveCore(Directive directive) {
        for (IDirectiveReceivedListener listener : directiveReceivedListeners) {
            listener.onDirective(directive);
        }
        String nameSpace = directive.header.getNamespace();
        BaseDeviceModule deviceModule = deviceModules.get(nameSpace);
        if (deviceModule == null) {
            LogUtil.wc(TAG, "no device module for " + nameSpace + ", directive " + directive.getName());
            return;
        }
        try {
            deviceModule.handleDirective(directive);
        } catch (HandleDirectiveException e) {
            LogUtil.ec(TAG, "handleDirective " + directive.getName() + ": " + e.getMessage());
        }
        for (IFinishedDirectiveListener listener : finishedDirectiveListeners) {
            listener.onFinishedDirective(directive);
        }
    }

    /**
     * 丢弃尚未执行的指令（新请求开始时）
     */
    public void clearDispatchDirective() {
        dcsResponseDispatcher.interruptDispatch();
    }

    public void sendEvent(Event event, IResponseListener responseListener) {
        dcsClient.sendRequest(createRequestBody(event), null, responseListener);
    }

    /**
     * @param dialogRequestBody 完整的请求 JSON（event、clientContext）
     */
    public void sendEvent(JSONObject dialogRequestBody, IResponseListener responseListener) {
        dcsClient.sendRequest(dialogRequestBody.toString(), responseListener);
    }

    private DcsRequestBody createRequestBody(Event event) {
        DcsRequestBody requestBody = new DcsRequestBody(event);
        ArrayList<ClientContext> clientContexts = new ArrayList<>();
        for (BaseDeviceModule deviceModule : deviceModules.values()) {
            ClientContext clientContext = deviceModule.clientContext();
            if (clientContext != null) {
                clientContexts.add(clientContext);
            }
        }
        clientContexts.add(location.clientContext());
        requestBody.setClientContext(clientContexts);
        if (!TextUtils.isEmpty(HttpConfig.globalDebugBotId)) {
            requestBody.setDebugBot(HttpConfig.globalDebugBotId);
        }
        return requestBody;
    }

    public void addDirectiveReceivedListener(IDirectiveReceivedListener listener) {
        directiveReceivedListeners.add(listener);
    }

    public void removeDirectiveReceivedListener(IDirectiveReceivedListener listener) {
        directiveReceivedListeners.remove(listener);
    }

    public void addFinishedDirectiveListener(IFinishedDirectiveListener listener) {
        finishedDirectiveListeners.add(listener);
    }

    public void removeFinishedDirectiveListener(IFinishedDirectiveListener listener) {
        finishedDirectiveListeners.remove(listener);
    }

    public void addRequestBodySentListener(IDcsRequestBodySentListener listener) {
        dcsClient.addRequestBodySentListener(listener);
    }

    public void removeRequestBodySentListener(IDcsRequestBodySentListener listener) {
        dcsClient.removeRequestBodySentListener(listener);
    }

    /**
     * 拦截器交给链路，解析出的每条指令分发前先经过它
     */
    public void setDirectiveIntercepter(IDirectiveIntercepter directiveIntercepter) {
        dcsClient.setDirectiveIntercepter(directiveIntercepter);
    }

    public void release() {
        dcsResponseDispatcher.release();
        multiChannelMediaPlayer.release();
        for (BaseDeviceModule deviceModule : deviceModules.values()) {
            deviceModule.release();
        }
        deviceModules.clear();
        directiveReceivedListeners.clear();
        finishedDirectiveListeners.clear();
        dcsClient.release();
    }
}
