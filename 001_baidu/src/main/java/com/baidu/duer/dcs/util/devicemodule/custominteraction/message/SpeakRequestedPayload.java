package com.baidu.duer.dcs.util.devicemodule.custominteraction.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SpeakRequested 事件：请求云端播报 content
 */
public class SpeakRequestedPayload extends Payload {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
