/*
 * Holds one process-wide registry that maps a namespace plus a message name to the class a payload
 * should be deserialized into. Keys are the two strings joined with no separator, both on insert
 * and on lookup. release empties the registry, so later lookups return null until entries are
 * inserted again.
 */
package com.baidu.duer.dcs.util.message;

import java.util.HashMap;

/**
 * Deserializer默认将payload反序列化成为Map，配置此类，
 * 在Deserializer中将payload反序列化成为指定Class，减少映射成payloadClass的时间。
 * 例如<CustomNamespace, DirectiveCustomClass>注入进来
 * 在Deserializer反序列化指令时就能直接反序列化payload成为DirectiveCustomClass Class。
 * 例如DirectiveCustomClass是Custom指令的data字段，则可以设置成key为Custom, value为DirectiveCustomClass。
 */
public class PayloadConfig {

    /**
     * Holder class: the instance is created the first time getInstance runs.
     */
    private static class PayloadConfigHolder {
        private final static PayloadConfig instance = new PayloadConfig();
    }

    public static PayloadConfig getInstance() {
        return PayloadConfigHolder.instance;
    }

    public void release() {
        payloadClass.clear();
    }

    private PayloadConfig() {
    }

    private final HashMap<String, Class<?>> payloadClass = new HashMap<>();

    /**
     * 如果message中的name字段的类型不止一个，可以调用这个接口，设置反序列化的名字和payload
     * 例如Speaker.AdjustVolume, Speaker.ResetVolume等都是Speaker命名空间。即两者都是对调用方一样的消息处理，
     * 则payload反序列化能够一致，就能调用该方法。
     *
     * @param messageNameSpace   命名空间
     * @param messageName        消息名字
     * @param messagePayLoadType payload Class 类型
     */
    void insertPayload(String messageNameSpace, String messageName, Class<?> messagePayLoadType) {
        // For example, "Speaker" and "AdjustVolume" give "SpeakerAdjustVolume", and a null
        // namespace gives "null" plus the name. A later insert with the same key replaces the
        // earlier class.
        String key = messageNameSpace + messageName;
        payloadClass.put(key, messagePayLoadType);
    }

    /**
     * 批量注入payload类型，key为namespace与name拼接
     */
    public void insertPayload(HashMap<String, Class<?>> targetClass) {
        // Keys must already be in the joined namespace-plus-name form. A null or empty map changes
        // nothing, and matching keys overwrite existing entries.
        if (targetClass != null && targetClass.size() > 0) {
            payloadClass.putAll(targetClass);
        }
    }

    /**
     * Deserializer调用，按namespace与name拼接的key查找payload类型
     *
     * @param messageNameSpace 字段的namespace
     * @param messageName      标注messageName的字段
     */
    public Class<?> findPayloadClass(String messageNameSpace, String messageName) {
        String key = messageNameSpace + messageName;
        // Returns null when no class was registered for the joined key.
        return payloadClass.get(key);
    }
}
