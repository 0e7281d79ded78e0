package com.baidu.duer.dcs.util.message;

import java.util.UUID;

/**
 * 带 messageId 的消息头，新建时生成一个随机 messageId
 */
public class MessageIdHeader extends Header {
    private String messageId;

    public MessageIdHeader(String namespace, String name) {
        super(namespace, name);
        this.messageId = UUID.randomUUID().toString();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return "MessageIdHeader{namespace='" + getNamespace() + "', name='" + getName()
                + "', messageId='" + messageId + "'}";
    }
}
