package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;

/**
 * 网络请求回调: 在工作线程解析响应, 结果在主线程回调
 */
public abstract class DcsCallback<T> {
    /**
     * 调用方没有给回调时使用, 忽略所有结果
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
     * 成功或失败回调之后调用
     */
    public void onAfter(int id) {
    }
}
