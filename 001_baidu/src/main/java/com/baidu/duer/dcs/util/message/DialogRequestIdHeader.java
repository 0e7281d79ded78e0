package com.baidu.duer.dcs.util.message;

/**
 * 带 dialogRequestId 的消息头，把事件与其回复的指令归到同一次对话
 */
public class DialogRequestIdHeader extends MessageIdHeader {
    private String dialogRequestId;

    public DialogRequestIdHeader(String namespace, String name, String dialogRequestId) {
        super(namespace, name);
        this.dialogRequestId = dialogRequestId;
    }

    public String getDialogRequestId() {
        return dialogRequestId;
    }

    @Override
    public String toString() {
        return "DialogRequestIdHeader{namespace='" + getNamespace() + "', name='" + getName()
                + "', messageId='" + getMessageId() + "', dialogRequestId='" + dialogRequestId + "'}";
    }
}
