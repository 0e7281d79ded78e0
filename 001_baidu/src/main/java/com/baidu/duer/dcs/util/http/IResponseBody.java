package com.baidu.duer.dcs.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP 响应体
 */
public interface IResponseBody {
    InputStream byteStream();

    String string() throws IOException;
}
