package com.baidu.duer.dcs.api;

import java.io.InputStream;

/**
 * 事件的音频附件
 */
public class RequestAttachment {
    public InputStream stream;

    public RequestAttachment(InputStream stream) {
        this.stream = stream;
    }
}
