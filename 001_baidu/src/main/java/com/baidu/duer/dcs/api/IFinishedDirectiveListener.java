package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.message.Directive;

/**
 * 指令交给设备模块处理完后回调
 */
public interface IFinishedDirectiveListener {
    void onFinishedDirective(Directive directive);
}
