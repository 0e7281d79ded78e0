package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;

/**
 * HTTP 请求回调：parseNetworkResponse 在请求线程把响应转为 T，其余回调在主线程
 */
public abstract class DcsCallback<T> {
    /**
     * 调用方未给回调时使用，什么也不做
     */
    public static DcsCallback backDefaultCallBack = new DcsCallback() {
        @Override
        public Object parseNetworkResponse(IHttpResponse response, int id) throws Exception {
            return null;
        }

        @Override
        public void onError(CallInterface call, Exception e, int code, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }

        @Override
        public void onCancel() {
        }
    };

    public abstract T parseNetworkResponse(IHttpResponse response, int id) throws Exception;

    public abstract void onError(CallInterface call, Exception e, int code, int id);

    public abstract void onResponse(T response, int id);

    public abstract void onCancel();

    /**
     * 每次 onResponse 或 onError 之后调用
     */
    public void onAfter(int id) {
    }
}
