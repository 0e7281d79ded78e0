package com.baidu.duer.dcs.router;

import org.json.JSONObject;

import java.util.Map;

/**
 * 行为统计(CES)的组件接口, 通过Router获取
 */
public interface ICES {
    void onEvent(String eventId);

    void onEvent(String eventId, int flag);

    void onEvent(String eventId, String value);

    void onEvent(String eventId, JSONObject json);

    void onEvent(String eventId, Map<String, String> map);

    void onEvent(String eventId, Map<String, String> map, int flag);

    void onEvent(String eventId, String value, int flag);

    void onEvent(String eventId, JSONObject json, int flag);

    IFlow beginFlow(String flowId);

    IFlow beginFlow(String flowId, int flag);

    IFlow beginFlow(String flowId, String value);

    IFlow beginFlow(String flowId, JSONObject json);

    IFlow beginFlow(String flowId, Map<String, String> map);

    IFlow beginFlow(String flowId, Map<String, String> map, int flag);

    IFlow beginFlow(String flowId, String value, int flag);

    IFlow beginFlow(String flowId, JSONObject json, int flag);

    void upload();

    void uploadFailedData();

    void flush();

    void release();
}
