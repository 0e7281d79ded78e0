package com.baidu.duer.dcs.util.message;

/**
 * 带messageId的消息头 (占位: 框架核心提供完整版本)
 */
public class MessageIdHeader extends Header {
    private String messageId;

    public String getMessageId() {
        return messageId;
    }
}
