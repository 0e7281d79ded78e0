package com.baidu.duer.dcs.util.message;

/**
 * 端上事件 (占位: 框架核心提供完整版本)
 */
public class Event {
    private Header header;

    public Header getHeader() {
        return header;
    }
}
