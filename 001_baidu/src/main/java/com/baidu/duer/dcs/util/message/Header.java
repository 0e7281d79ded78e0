package com.baidu.duer.dcs.util.message;

/**
 * 消息头：namespace 与 name
 */
public class Header {
    private String namespace;
    private String name;

    public Header(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Header{namespace='" + namespace + "', name='" + name + "'}";
    }
}
