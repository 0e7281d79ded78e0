package com.baidu.duer.dcs.util.http;

/**
 * 一次 HTTP 调用
 */
public interface CallInterface {
    IHttpRequest request();
}
