package com.baidu.duer.dcs.util.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 对象转json (占位: 框架核心提供完整版本)
 */
public class ObjectMapperUtil {
    private static final ObjectMapperUtil INSTANCE = new ObjectMapperUtil();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public static ObjectMapperUtil instance() {
        return INSTANCE;
    }

    public String objectToJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return "";
        }
    }
}
