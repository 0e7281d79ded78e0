package com.baidu.duer.dcs.util.http;

/**
 * 请求的url, toString()给出完整地址
 */
public interface HttpUrlInterface {
}
