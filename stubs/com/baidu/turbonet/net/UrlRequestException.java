package com.baidu.turbonet.net;

import java.io.IOException;

/**
 * Stand-in for the HTTP library's (turbonet) UrlRequestException: why a request failed before a
 * response. The message names the network error, e.g. "net::ERR_NAME_NOT_RESOLVED".
 */
public class UrlRequestException extends IOException {
    public UrlRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
