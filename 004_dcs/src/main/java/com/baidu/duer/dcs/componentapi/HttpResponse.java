/*
 * Holds a parsed response: the status line, the headers and the still-unread body stream. toString
 * renders the status line and one key:value line per header, and never touches the body.
 */
package com.baidu.duer.dcs.componentapi;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;

import java.io.InputStream;
import java.util.Map;

/**
 * Parsed http response: status line, headers and body stream.
 */

@KeepClassAll
public class HttpResponse {
    public StatusLine statusLine;
    public Map<String, String> headers;
    public InputStream body;

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder()
                .append(statusLine).append("\n");
        // headers must be set before toString is called, or iterating its keySet throws
        // NullPointerException.
        for (String key : headers.keySet()) {
            stringBuilder.append(key).append(":").append(headers.get(key)).append("\n");
        }
        return stringBuilder.toString();
    }
}
