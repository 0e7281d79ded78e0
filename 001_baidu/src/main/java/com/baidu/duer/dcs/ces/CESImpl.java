package com.baidu.duer.dcs.ces;

import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.IFlow;

import java.util.Map;

import org.json.JSONObject;

/**
 * Exposes the static CES facade through the ICES router interface, so code depending on that
 * interface can record events and flows without referring to CES directly. Each method forwards
 * its arguments unchanged to the CES method of the same shape, so the init, release and debug
 * rules of CES apply as they are. The class holds no state of its own, so any number of instances
 * behave identically and share one CES.
 */
public class CESImpl implements ICES {

    @Override
    public void onEvent(String eventId) {
        CES.onEvent(eventId);
    }

    @Override
    public void onEvent(String eventId, int flag) {
        CES.onEvent(eventId, flag);
    }

    @Override
    public void onEvent(String eventId, String value) {
        CES.onEvent(eventId, value);
    }

    @Override
    public void onEvent(String eventId, JSONObject json) {
        CES.onEvent(eventId, json);
    }

    @Override
    public void onEvent(String eventId, Map<String, String> map) {
        CES.onEvent(eventId, map);
    }

    @Override
    public void onEvent(String eventId, Map<String, String> map, int flag) {
        CES.onEvent(eventId, map, flag);
    }

    @Override
    public void onEvent(String eventId, String value, int flag) {
        CES.onEvent(eventId, value, flag);
    }

    @Override
    public void onEvent(String eventId, JSONObject json, int flag) {
        CES.onEvent(eventId, json, flag);
    }

    /**
     * The Flow from CES is returned as IFlow; when CES skips the call, for example before init or
     * after release, this is null and callers must check it.
     */
    @Override
    public IFlow beginFlow(String flowId) {
        return CES.beginFlow(flowId);
    }

    @Override
    public IFlow beginFlow(String flowId, int flag) {
        return CES.beginFlow(flowId, flag);
    }

    @Override
    public IFlow beginFlow(String flowId, String value) {
        return CES.beginFlow(flowId, value);
    }

    @Override
    public IFlow beginFlow(String flowId, JSONObject json) {
        return CES.beginFlow(flowId, json);
    }

    @Override
    public IFlow beginFlow(String flowId, Map<String, String> map) {
        return CES.beginFlow(flowId, map);
    }

    @Override
    public IFlow beginFlow(String flowId, Map<String, String> map, int flag) {
        return CES.beginFlow(flowId, map, flag);
    }

    @Override
    public IFlow beginFlow(String flowId, String value, int flag) {
        return CES.beginFlow(flowId, value, flag);
    }

    @Override
    public IFlow beginFlow(String flowId, JSONObject json, int flag) {
        return CES.beginFlow(flowId, json, flag);
    }

    /**
     * Upload, uploadFailedData and flush act on the shared static CES state, not on anything held
     * by this instance.
     */
    @Override
    public void upload() {
        CES.upload();
    }

    @Override
    public void uploadFailedData() {
        CES.uploadFailedData();
    }

    @Override
    public void flush() {
        CES.flush();
    }

    @Override
    public void release() {
        // Releasing through any instance releases CES for every caller until CES.init is called
        // again.
        CES.release();
    }
}
