package com.baidu.duer.dcs.okhttp.builder;

/**
 * OkHttpManager.getGetBuilder()给出的请求构建器
 */
public class GetBuilder {
}
