package com.baidu.duer.dcs.componentapi;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * http响应行, 如 "HTTP/1.1 200 OK"
 */
public class StatusLine {
    public String protocol;
    public int code;
    public String message;

    /**
     * @param statusLine 响应行, 可带结尾的CRLF
     */
    public static StatusLine parse(String statusLine) throws IOException {
        String line = statusLine == null ? "" : statusLine.trim();
        String[] parts = line.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || parts[1].length() != 3) {
            throw new ProtocolException("Unexpected status line: " + line);
        }
        StatusLine result = new StatusLine();
        result.protocol = parts[0];
        try {
            result.code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: " + line);
        }
        result.message = parts.length > 2 ? parts[2] : "";
        return result;
    }

    @Override
    public String toString() {
        return protocol + " " + code + (message.isEmpty() ? "" : " " + message);
    }
}
