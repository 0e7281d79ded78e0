package com.baidu.duer.dcs.okhttp.builder;

/**
 * OkHttpManager.getPostMultipartBuilder()给出的请求构建器
 */
public class PostMultipartBuilder {
}
