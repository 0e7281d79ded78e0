package com.baidu.duer.dcs.okhttp.interceptor;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 打印okhttp请求和响应的日志
 */
public class LogInterceptor implements Interceptor {
    private static final String TAG = "LogInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        LogUtil.dc(TAG, "request: " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        LogUtil.dc(TAG, "response: " + response.code() + " " + request.url()
                + " (" + (System.currentTimeMillis() - start) + "ms)");
        return response;
    }
}
