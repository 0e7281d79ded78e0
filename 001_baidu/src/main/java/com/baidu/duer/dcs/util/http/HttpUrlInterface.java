package com.baidu.duer.dcs.util.http;

/**
 * 请求的 URL
 */
public interface HttpUrlInterface {
}
