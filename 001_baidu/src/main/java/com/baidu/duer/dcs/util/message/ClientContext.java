package com.baidu.duer.dcs.util.message;

/**
 * 随事件上报的端状态
 */
public class ClientContext {
    private Header header;
    private Payload payload;

    public ClientContext(Header header, Payload payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }
}
