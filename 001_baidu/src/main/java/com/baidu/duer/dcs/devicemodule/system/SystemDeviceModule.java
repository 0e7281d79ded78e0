package com.baidu.duer.dcs.devicemodule.system;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.devicemodule.system.message.ExceptionEncounteredPayload;
import com.baidu.duer.dcs.devicemodule.system.message.SetEndPointPayload;
import com.baidu.duer.dcs.devicemodule.system.message.UserInactivityReportPayload;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.message.Payload;
import com.baidu.duer.dcs.util.message.ThrowExceptionPayload;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统模块：把 SetEndpoint、ThrowException 交给监听者；切换地址后同步端状态；
 * 无法执行的系统指令上报 ExceptionEncountered；用户无操作时每小时上报一次 UserInactivityReport；
 * 退出多轮场景时发送 Exited。
 */
public class SystemDeviceModule extends BaseDeviceModule {
    private static final String TAG = "SystemDeviceModule";
    private static final long USER_INACTIVITY_REPORT_PERIOD = 60 * 60 * 1000L;

    private final List<IDeviceModuleListener> moduleListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile long lastUserActivityTime = SystemClock.elapsedRealtime();

    private final Runnable userInactivityReportRunnable = new Runnable() {
        @Override
        public void run() {
            long inactiveTime = (SystemClock.elapsedRealtime() - lastUserActivityTime) / 1000;
            sendEvent(ApiConstants.Events.UserInactivityReport.NAME,
                    new UserInactivityReportPayload(inactiveTime), null);
            handler.postDelayed(this, USER_INACTIVITY_REPORT_PERIOD);
        }
    };

    private final IProvider provider = new IProvider() {
        @Override
        public void userActivity() {
            lastUserActivityTime = SystemClock.elapsedRealtime();
            handler.removeCallbacks(userInactivityReportRunnable);
            handler.postDelayed(userInactivityReportRunnable, USER_INACTIVITY_REPORT_PERIOD);
        }
    };

    public interface IDeviceModuleListener {
        void onSetEndpoint(SetEndPointPayload payload);

        void onThrowException(ThrowExceptionPayload payload);

        void onExceptionEncountered(ExceptionEncounteredPayload payload);

        /**
         * 多轮场景已退出（Exited 已送达）
         */
        void onClosed();
    }

    /**
     * 端上告知系统模块的事
     */
    public interface IProvider {
        /**
         * 用户有操作（如开始语音请求），无操作的计时从此重新开始
         */
        void userActivity();
    }

    public SystemDeviceModule(IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
    }

    public IProvider getProvider() {
        return provider;
    }

    @Override
    public ClientContext clientContext() {
        return null;
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        String name = directive.getName();
        if (ApiConstants.Directives.SetEndpoint.NAME.equals(name)) {
            for (IDeviceModuleListener listener : moduleListeners) {
                listener.onSetEndpoint((SetEndPointPayload) directive.getPayload());
            }
            // 新的服务地址上没有端状态
            sendEvent(ApiConstants.Events.SynchronizeState.NAME, new Payload(), null);
        } else if (ApiConstants.Directives.ThrowException.NAME.equals(name)) {
            for (IDeviceModuleListener listener : moduleListeners) {
                listener.onThrowException((ThrowExceptionPayload) directive.getPayload());
            }
        } else {
            String message = "SystemDeviceModule cannot handle the directive";
            ExceptionEncounteredPayload payload = new ExceptionEncounteredPayload(directive.toString(),
                    HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION.name(), message);
            sendEvent(ApiConstants.Events.ExceptionEncountered.NAME, payload, null);
            for (IDeviceModuleListener listener : moduleListeners) {
                listener.onExceptionEncountered(payload);
            }
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    message);
        }
    }

    /**
     * 退出多轮场景
     */
    public void sendExitedEvent() {
        sendEvent(ApiConstants.Events.Exited.NAME, new Payload(), new IResponseListener() {
            @Override
            public void onSucceed(int rspStatus) {
                for (IDeviceModuleListener listener : moduleListeners) {
                    listener.onClosed();
                }
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                LogUtil.ec(TAG, "Exited failed: " + errorCode);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void sendEvent(String name, Payload payload, IResponseListener responseListener) {
        messageSender.sendEvent(new Event(new MessageIdHeader(ApiConstants.NAMESPACE, name), payload),
                responseListener);
    }

    public void addModuleListener(IDeviceModuleListener listener) {
        moduleListeners.add(listener);
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        hashMap.put(getNameSpace() + ApiConstants.Directives.SetEndpoint.NAME, SetEndPointPayload.class);
        hashMap.put(getNameSpace() + ApiConstants.Directives.ThrowException.NAME, ThrowExceptionPayload.class);
        return hashMap;
    }

    @Override
    public void release() {
        handler.removeCallbacks(userInactivityReportRunnable);
        moduleListeners.clear();
    }
}
