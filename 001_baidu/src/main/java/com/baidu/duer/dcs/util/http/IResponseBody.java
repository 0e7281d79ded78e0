package com.baidu.duer.dcs.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * http响应体, 只能读取一次
 */
public interface IResponseBody {
    InputStream byteStream();

    String string() throws IOException;
}
