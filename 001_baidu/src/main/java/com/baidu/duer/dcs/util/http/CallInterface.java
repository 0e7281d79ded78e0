package com.baidu.duer.dcs.util.http;

/**
 * 一次网络调用, 可取到它的请求
 */
public interface CallInterface {
    IHttpRequest request();
}
