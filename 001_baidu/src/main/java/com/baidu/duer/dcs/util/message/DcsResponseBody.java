package com.baidu.duer.dcs.util.message;

import com.baidu.duer.dcs.util.util.ObjectMapperUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * 服务端回复中的一条 JSON 消息
 */
public class DcsResponseBody {
    private Directive directive;

    public Directive getDirective() {
        return directive;
    }

    public void setDirective(Directive directive) {
        this.directive = directive;
    }

    /**
     * 解析一条 JSON 消息 {"directive":{"header":{...},"payload":{...}}}。payload 按 PayloadConfig 中
     * namespace + name 登记的类反序列化，未登记时为空的 Payload（原文在 rawPayload）。
     * 没有 directive 的消息得到 getDirective() 为 null 的对象。
     *
     * @throws IOException JSON 不合法或 payload 与登记的类不符
     */
    public static DcsResponseBody parse(String json) throws IOException {
        ObjectMapper mapper = ObjectMapperUtil.instance().getObjectMapper();
        DcsResponseBody responseBody = new DcsResponseBody();
        JsonNode directiveNode = mapper.readTree(json).get("directive");
        if (directiveNode == null) {
            return responseBody;
        }
        JsonNode headerNode = directiveNode.path("header");
        String namespace = headerNode.path("namespace").textValue();
        String name = headerNode.path("name").textValue();
        DialogRequestIdHeader header = new DialogRequestIdHeader(namespace, name,
                headerNode.path("dialogRequestId").textValue());
        header.setMessageId(headerNode.path("messageId").textValue());

        Directive directive = new Directive();
        directive.header = header;
        JsonNode payloadNode = directiveNode.path("payload");
        directive.rawPayload = payloadNode.isObject() ? payloadNode.toString() : "{}";
        Class<?> payloadClass = PayloadConfig.getInstance().findPayloadClass(namespace, name);
        directive.payload = payloadClass == null ? new Payload()
                : (Payload) mapper.readValue(directive.rawPayload, payloadClass);
        directive.fillJsonObjectDirective();
        responseBody.setDirective(directive);
        return responseBody;
    }
}
