package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.message.Directive;

/**
 * 指令拦截器：链路解析出指令后、分发前调用
 */
public interface IDirectiveIntercepter {
    /**
     * @return true 表示已拦截，该指令不再分发
     */
    boolean onInterceptDirective(Directive directive);
}
