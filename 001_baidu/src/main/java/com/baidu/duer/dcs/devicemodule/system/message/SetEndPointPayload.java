package com.baidu.duer.dcs.devicemodule.system.message;

import com.baidu.duer.dcs.util.message.Payload;

import java.util.HashMap;

/**
 * SetEndpoint 指令：endpoint 为新的服务地址；没有时 downStream、upStream 分别为下行、上行地址，
 * downParameter 为下行参数，如 "pidtype=1&ssl=0"
 */
public class SetEndPointPayload extends Payload {
    public String endpoint;
    public String downStream;
    public String upStream;
    public String downParameter;

    /**
     * @param parameters "key=value" 以 & 相连
     * @return key 到 value
     */
    public HashMap<String, String> getParamets(String parameters) {
        HashMap<String, String> hashMap = new HashMap<>();
        for (String parameter : parameters.split("&")) {
            int index = parameter.indexOf('=');
            if (index > 0) {
                hashMap.put(parameter.substring(0, index).trim(), parameter.substring(index + 1).trim());
            }
        }
        return hashMap;
    }

    @Override
    public String toString() {
        return "SetEndPointPayload{endpoint='" + endpoint + "', downStream='" + downStream
                + "', upStream='" + upStream + "', downParameter='" + downParameter + "'}";
    }
}
