package com.baidu.duer.dcs.util.util;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 共用的 Jackson ObjectMapper：序列化时省略 null，空 payload 写成 {}；反序列化时忽略未知字段。
 */
public class ObjectMapperUtil {
    private static final String TAG = "ObjectMapperUtil";
    private static final ObjectMapperUtil INSTANCE = new ObjectMapperUtil();

    private final ObjectMapper objectMapper;

    private ObjectMapperUtil() {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
        objectMapper.addMixIn(Parcelable.class, ParcelableMixIn.class);
        objectMapper.registerModule(new SimpleModule().addSerializer(JSONObject.class, new JSONObjectSerializer()));
    }

    /**
     * org.json 的 JSONObject（如 customData、params）按其 JSON 内容写出，而非空 bean
     */
    private static class JSONObjectSerializer extends StdSerializer<JSONObject> {
        JSONObjectSerializer() {
            super(JSONObject.class);
        }

        @Override
        public void serialize(JSONObject value, JsonGenerator generator, SerializerProvider provider)
                throws IOException {
            generator.writeRawValue(value.toString());
        }
    }

    /**
     * Parcelable's getStability() is no payload field.
     */
    @JsonIgnoreProperties({"stability"})
    private abstract static class ParcelableMixIn {
    }

    public static ObjectMapperUtil instance() {
        return INSTANCE;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public String objectToJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            LogUtil.ec(TAG, "objectToJson", e);
            return "";
        }
    }
}
