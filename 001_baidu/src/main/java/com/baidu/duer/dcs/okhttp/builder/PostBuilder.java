package com.baidu.duer.dcs.okhttp.builder;

/**
 * OkHttpManager.getPostBuilder()给出的请求构建器
 */
public class PostBuilder {
}
