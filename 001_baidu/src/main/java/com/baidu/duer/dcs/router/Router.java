package com.baidu.duer.dcs.router;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 组件注册表: 组件按名字(接口的简单类名)注册和获取
 */
public class Router {
    private static final Router INSTANCE = new Router();
    private final ConcurrentHashMap<String, Object> components = new ConcurrentHashMap<>();

    public static Router instance() {
        return INSTANCE;
    }

    public void addComponent(String name, Object component) {
        components.put(name, component);
    }

    public Object getComponent(String name) {
        return components.get(name);
    }

    public void release() {
        components.clear();
    }
}
