package com.baidu.duer.dcs.util.dispatcher;

import java.util.UUID;

/**
 * 管理当前对话的 dialogRequestId：每次新请求生成一个，只有带当前 id 的指令会被执行
 */
public class DialogRequestIdHandler {
    private volatile String activeDialogRequestId;

    public String createActiveDialogRequestId() {
        activeDialogRequestId = UUID.randomUUID().toString();
        return activeDialogRequestId;
    }

    public String getActiveDialogRequestId() {
        return activeDialogRequestId;
    }
}
