package com.baidu.turbonet.net;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Headers;

/**
 * Stand-in for the HTTP library's (turbonet) UrlResponseInfo: status, url and headers of a
 * response (status 0 and no headers when none came). Header names are matched ignoring case.
 */
public class UrlResponseInfo {
    private final String url;
    private final int httpStatusCode;
    private final List<Map.Entry<String, String>> headers = new ArrayList<>();

    UrlResponseInfo(String url, int httpStatusCode, Headers responseHeaders) {
        this.url = url;
        this.httpStatusCode = httpStatusCode;
        if (responseHeaders != null) {
            for (int i = 0; i < responseHeaders.size(); i++) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(responseHeaders.name(i), responseHeaders.value(i)));
            }
        }
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getUrl() {
        return url;
    }

    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        return Collections.unmodifiableList(headers);
    }

    public Map<String, List<String>> getAllHeaders() {
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> header : headers) {
            List<String> values = map.get(header.getKey());
            if (values == null) {
                values = new ArrayList<>();
                map.put(header.getKey(), values);
            }
            values.add(header.getValue());
        }
        return map;
    }
}
