package com.baidu.duer.dcs.okhttp.request;

import okhttp3.Call;

/**
 * 交给OkHttpManager.execute执行的请求: 请求id和它的Call
 */
public class DcsRequest {
    private final int id;
    private final Call call;

    public DcsRequest(int id, Call call) {
        this.id = id;
        this.call = call;
    }

    public DcsRequest getRequest() {
        return this;
    }

    public int getId() {
        return id;
    }

    public Call getCall() {
        return call;
    }
}
