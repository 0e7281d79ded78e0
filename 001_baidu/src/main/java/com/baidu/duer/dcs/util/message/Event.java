package com.baidu.duer.dcs.util.message;

/**
 * 端上发给服务端的事件
 */
public class Event {
    private Header header;
    private Payload payload;

    public Event(Header header, Payload payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Event{header=" + header + ", payload=" + payload + "}";
    }
}
