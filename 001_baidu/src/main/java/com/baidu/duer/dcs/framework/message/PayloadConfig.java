package com.baidu.duer.dcs.framework.message;

import java.util.HashMap;

public class PayloadConfig {

    // namespace + name -> class
    private final HashMap<String, Class<?>> payloadClass = new HashMap<String, Class<?>>();

    public void release() {
        payloadClass.clear();
    }

    public static PayloadConfig getInstance() {
        return PayloadConfigHolder.INSTANCE;
    }

    private PayloadConfig() {
    }

    void insertPayload(String namespace, String name, Class<?> cls) {
        String key = namespace + name;
        payloadClass.put(key, cls);
    }

    public void insertPayload(HashMap<String, Class<?>> payloadMap) {
        if (payloadMap == null || payloadMap.size() <= 0) {
            return;
        }
        payloadClass.putAll(payloadMap);
    }

    Class<?> findPayloadClass(String namespace, String name) {
        String key = namespace + name;
        return payloadClass.get(key);
    }

    private static class PayloadConfigHolder {
        private static final PayloadConfig INSTANCE = new PayloadConfig();
    }


}
