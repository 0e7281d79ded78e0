package com.baidu.duer.dcs.basiclibs.turbonet;

import java.util.Locale;

/**
 * Content-Type头的解析, 如 "text/html; charset=gbk"
 */
public class ContentType {
    private final String mediaType;
    private final String charset;

    private ContentType(String mediaType, String charset) {
        this.mediaType = mediaType;
        this.charset = charset;
    }

    /**
     * 不是 type/subtype 形式时返回null
     */
    public static ContentType parse(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        String mediaType = parts[0].trim().toLowerCase(Locale.US);
        int slash = mediaType.indexOf('/');
        if (slash <= 0 || slash == mediaType.length() - 1) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                charset = param.substring("charset=".length()).trim();
                if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1);
                }
            }
        }
        return new ContentType(mediaType, charset);
    }

    /**
     * 没有charset参数时为null
     */
    public String charset() {
        return charset;
    }

    @Override
    public String toString() {
        return charset == null ? mediaType : mediaType + "; charset=" + charset;
    }
}
