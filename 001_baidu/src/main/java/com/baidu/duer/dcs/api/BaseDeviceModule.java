package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;

import java.util.HashMap;

/**
 * 设备模块：处理一个 namespace 的指令，上报该 namespace 的端状态
 */
public abstract class BaseDeviceModule {
    private final String nameSpace;
    protected IMessageSender messageSender;

    public BaseDeviceModule(String nameSpace) {
        this(nameSpace, null);
    }

    public BaseDeviceModule(String nameSpace, IMessageSender messageSender) {
        this.nameSpace = nameSpace;
        this.messageSender = messageSender;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * @return 随事件上报的端状态，没有时返回 null
     */
    public abstract ClientContext clientContext();

    public abstract void handleDirective(Directive directive) throws HandleDirectiveException;

    /**
     * @return key 为 namespace + 指令 name，value 为其 payload 类
     */
    public abstract HashMap<String, Class<?>> supportPayload();

    public abstract void release();
}
