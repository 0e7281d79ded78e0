package com.baidu.turbonet.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HTTP library's (turbonet) MultiPartHeaders: the header lines of one part of a
 * multipart body.
 */
public class MultiPartHeaders {
    private final List<String> lines = new ArrayList<>();

    public MultiPartHeaders add(String name, String value) {
        lines.add(name + ": " + value);
        return this;
    }

    /**
     * One part: "--boundary", the header lines, an empty line, the data, CRLF.
     */
    static byte[] part(String boundary, MultiPartHeaders headers, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 256);
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
        for (String line : headers.lines) {
            head.append(line).append("\r\n");
        }
        head.append("\r\n");
        try {
            out.write(head.toString().getBytes(Charset.forName("UTF-8")));
            out.write(data);
            out.write(new byte[]{'\r', '\n'});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] closing(String boundary) {
        return ("--" + boundary + "--\r\n").getBytes(Charset.forName("UTF-8"));
    }
}
