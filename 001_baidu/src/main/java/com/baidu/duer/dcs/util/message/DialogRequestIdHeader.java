package com.baidu.duer.dcs.util.message;

/**
 * 带dialogRequestId的消息头 (占位: 框架核心提供完整版本)
 */
public class DialogRequestIdHeader extends MessageIdHeader {
    private String dialogRequestId;

    public String getDialogRequestId() {
        return dialogRequestId;
    }
}
