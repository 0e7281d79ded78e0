/*
 * Adapts the static CES facade to the router's ICES interface. Each method forwards its arguments
 * unchanged to the CES method of the same shape and returns its result. Instances hold no state,
 * so all of them share CES's static context, release flag and processor. CES.init must have been
 * called for any call to take effect.
 */
package com.baidu.duer.dcs.ces;

import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.IFlow;

import java.util.Map;

import org.json.JSONObject;

public class CESImpl implements ICES {
    @Override
    public void onEvent(String eventId) {
        // No checks happen here; the id, initialisation and release are all validated inside CES.
        CES.onEvent(eventId);
    }

    @Override
    public void onEvent(String eventId, int op) {
        CES.onEvent(eventId, op);
    }

    @Override
    public void onEvent(String eventId, String value) {
        CES.onEvent(eventId, value);
    }

    @Override
    public void onEvent(String eventId, JSONObject value) {
        CES.onEvent(eventId, value);
    }

    @Override
    public void onEvent(String eventId, Map<String, String> values) {
        CES.onEvent(eventId, values);
    }

    @Override
    public void onEvent(String eventId, Map<String, String> values, int op) {
        CES.onEvent(eventId, values, op);
    }

    @Override
    public void onEvent(String eventId, String value, int op) {
        CES.onEvent(eventId, value, op);
    }

    @Override
    public void onEvent(String eventId, JSONObject value, int op) {
        CES.onEvent(eventId, value, op);
    }

    @Override
    public IFlow beginFlow(String flowId) {
        // The CES Flow is returned as an IFlow. It is null when CES rejects the call, for example
        // before init or after release.
        return CES.beginFlow(flowId);
    }

    @Override
    public IFlow beginFlow(String flowId, int op) {
        return CES.beginFlow(flowId, op);
    }

    @Override
    public IFlow beginFlow(String flowId, String value) {
        return CES.beginFlow(flowId, value);
    }

    @Override
    public IFlow beginFlow(String flowId, JSONObject value) {
        return CES.beginFlow(flowId, value);
    }

    @Override
    public IFlow beginFlow(String flowId, Map<String, String> values) {
        return CES.beginFlow(flowId, values);
    }

    @Override
    public IFlow beginFlow(String flowId, Map<String, String> values, int op) {
        return CES.beginFlow(flowId, values, op);
    }

    @Override
    public IFlow beginFlow(String flowId, String value, int op) {
        return CES.beginFlow(flowId, value, op);
    }

    @Override
    public IFlow beginFlow(String flowId, JSONObject value, int op) {
        return CES.beginFlow(flowId, value, op);
    }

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
        // CES is static, so this stops recording for every caller in the process, not just for
        // users of this instance.
        CES.release();
    }
}
