package com.baidu.duer.dcs.util.message;

/**
 * 消息头 (占位: 框架核心提供完整版本)
 */
public class Header {
    private String name;

    public String getName() {
        return name;
    }
}
