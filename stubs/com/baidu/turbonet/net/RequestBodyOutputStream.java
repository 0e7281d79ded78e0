package com.baidu.turbonet.net;

import java.io.OutputStream;

/**
 * Stand-in for the HTTP library's (turbonet) RequestBodyOutputStream: a request body written while
 * the request runs. A callback associated with it ends it when the request fails or is cancelled,
 * so the writer gets an IOException instead of waiting.
 */
public abstract class RequestBodyOutputStream extends OutputStream {
    abstract void abort();
}
