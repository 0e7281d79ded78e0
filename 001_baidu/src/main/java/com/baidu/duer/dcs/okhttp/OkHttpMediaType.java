/*
 * Shared OkHttp media types for UTF-8 JSON bodies and raw binary streams.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.MediaType;

public class OkHttpMediaType {
    public static final MediaType MEDIA_JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    public static final MediaType MEDIA_STREAM_TYPE = MediaType.parse("application/octet-stream");

}
