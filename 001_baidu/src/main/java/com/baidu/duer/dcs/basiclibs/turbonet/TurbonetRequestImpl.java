/*
 * Implements the SDK's HTTP agent on the shared DcsHttpManager. It covers directive and ping GETs,
 * JSON event POSTs, a streamed voice POST that writes metadata and audio while the request runs,
 * and generic requests. The DCS-specific methods return silently, without calling the callback,
 * when no access token is set. Each method gets a builder from the manager, adds headers and a
 * body, sets a tag and timeout, and starts the request. The tags "directives", "ping", "event" and
 * "voice", or a caller's tag, let cancelRequest stop those requests.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.http.callback.DcsCallback;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.turbonet.net.FixedMultiPartBodyProvider;
import com.baidu.turbonet.net.MultiPartHeaders;
import com.baidu.turbonet.net.SyncOutputStreamForUrlRequest;
import com.baidu.turbonet.net.UploadDataProviders;
import com.baidu.turbonet.net.UrlRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 使用turbonet作为底层网络库的实现
 */
public class TurbonetRequestImpl implements IHttpAgent {
    private static final String TAG = "TurbonetRequestImpl";

    private final DcsHttpManager dcsHttpManager = DcsHttpManager.getInstance();

    /**
     * postEvent上传请求体用的单线程池
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Pool handed to each SyncOutputStreamForUrlRequest created in postMultipartEvent.
     */
    private Executor executorCache = Executors.newCachedThreadPool();

    @Override
    public void getDirectives(final long connectTimeout, final DcsCallback callback) {
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "getDirectives-accessToken is null !");
            return;
        }
        LogUtil.dc(TAG, "getDirectives");
        UrlRequest.Builder requestBuilder = dcsHttpManager.get(HttpConfig.getDirectivesUrl(), callback);
        requestBuilder.setPriority(4);
        UrlRequest request = requestBuilder.build();
        request.setTag("directives");
        // The cast applies to connectTimeout before the division, so 3500 ms becomes 3 seconds,
        // and anything under 1000 ms gives 0.
        request.setTimeout((int)connectTimeout / 1000);
        request.start();
    }

    @Override
    public void getPing(DcsRequestBody requestBody, final DcsCallback callback) {
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "getPing-requestBody-accessToken is null !");
            return;
        }

        LogUtil.dc(TAG, "getPing");
        UrlRequest.Builder requestBuilder = dcsHttpManager.get(HttpConfig.getPingUrl(), callback);
        requestBuilder.setPriority(2);

        UrlRequest request = requestBuilder.build();
        request.setTag("ping");
        // Ping uses the fixed DEFAULT_SECONDS timeout, 60 as declared.
        request.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        request.start();
    }

    @Override
    public void postEvent(DcsRequestBody requestBody, DcsCallback callback) {
        // Passes an empty tag, so the request ends up tagged "event".
        postEvent(requestBody, callback, "");
    }

    @Override
    public void postEvent(DcsRequestBody requestBody, final DcsCallback callback, String tag) {
        postEvent(requestBody.toJsonBody(), callback, tag);
    }

    @Override
    public void postEvent(String jsonStr, DcsCallback callback) {
        postEvent(jsonStr, callback, "");
    }

    @Override
    public void postEvent(String jsonStr, final DcsCallback callback, String tag) {
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "postEvent-accessToken is null !");
            return;
        }
        // post does not add the DCS headers, so they are copied on here.
        UrlRequest.Builder requestBuilder = dcsHttpManager.post(HttpConfig.getEventsUrl(), callback);
        Map<String, String> headers = HttpConfig.getDCSHeaders();
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, headers.get(key));
        }
        // The body is a multipart form with one part named metadata holding the UTF-8 JSON.
        // Content-Length is the byte count, not the character count, so ten characters including
        // one two-byte character give 11.
        byte[] metaData = jsonStr.getBytes(Charset.forName("UTF-8"));
        MultiPartHeaders metaDataHeaders = new MultiPartHeaders();
        metaDataHeaders.add("Content-Disposition", "form-data; name=\"metadata\"")
                .add("Content-Type", "application/json; charset=UTF-8")
                .add("Content-Length", String.valueOf(metaData.length));

        // metadata放在第一个part中
        FixedMultiPartBodyProvider multiPartBodyProvider = new FixedMultiPartBodyProvider("dumi-boundary");
        multiPartBodyProvider.addPart(metaDataHeaders, metaData).finish();
        // The upload provider is driven on this class's single-thread executor.
        requestBuilder.setUploadDataProvider(multiPartBodyProvider, executor);

        UrlRequest request = requestBuilder.build();
        request.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        // An empty or null tag falls back to "event", which cancelRequest("event") can target.
        if(!TextUtils.isEmpty(tag)){
            request.setTag(tag);
        }
        else{
            request.setTag("event");
        }
        request.start();
    }

    @Override
    public void postMultipartEvent(DcsRequestBody requestBody, final InputStream audioStream, final DcsCallback callback) {
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            LogUtil.dc(TAG, "postMultipartEvent-accessToken is null !");
            return;
        }
        UrlRequest request =null;
        try {
            // The stream is attached to the builder before build, and parts are written only after
            // start(), so the request is already running while audio arrives.
            final SyncOutputStreamForUrlRequest syncOutputStream = new SyncOutputStreamForUrlRequest(20, 4096, executorCache);

            LogUtil.dc(TAG, "postMultipartEvent");
            UrlRequest.Builder requestBuilder = dcsHttpManager.post(HttpConfig.getEventsUrl(), callback, syncOutputStream);
            Map<String, String> headers = HttpConfig.getDCSHeaders();
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key));
            }
            // The saiyalogid header comes from the DCS headers; it is logged and appended to the
            // file log next to the first-audio-packet time written below.
            LogUtil.dc("DCS-logid:","---logId:" + requestBuilder.getHeader("saiyalogid"));
            FileUtil.appendStrToFileNew("---------------\n");
            FileUtil.appendStrToFileNew("logId:" + requestBuilder.getHeader("saiyalogid") + "\n");

            final byte[] metaData = requestBody.toJsonBody().getBytes(Charset.forName("UTF-8"));

            syncOutputStream.attachToRequest(requestBuilder);
            request = requestBuilder.build();
            request.setTag("voice");
            request.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
            // Effectively final copy so the writer Runnable can cancel this request.
            final UrlRequest activeRequest =request;
            request.start();
            final MultiPartHeaders metaDataHeaders = new MultiPartHeaders();
            metaDataHeaders.add("Content-Disposition", "form-data; name=\"metadata\"")
                    .add("Content-Type", "application/json; charset=UTF-8")
                    .add("Content-Length", "" + metaData.length);
            final MultiPartHeaders audioHeaders = new MultiPartHeaders();
            audioHeaders.add("Content-Disposition", "form-data; name=\"audio\"")
                    .add("Content-Type", "application/octet-stream");
            // Writing runs on the manager's cached pool, so this method returns while audio is
            // still being read.
            dcsHttpManager.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Metadata is written as the first part, before any audio.
                        syncOutputStream.addPart(metaDataHeaders, metaData);
                        byte[] data;
                        int len = 0;
                        boolean isFirst = false;
                        // 按640字节一块读取音频流并写入请求体
                        while (true) {
                            // Each read becomes its own audio part, copied to exactly len bytes so
                            // a short read is not padded: 1000 bytes of audio give parts of 640
                            // and 360. A read returning 0 adds an empty part.
                            data = new byte[640];
                            len = audioStream.read(data);
                            if (len == -1) {
                                break;
                            }
                            byte[] realData = new byte[len];
                            System.arraycopy(data, 0, realData, 0, len);
                            syncOutputStream.addPart(audioHeaders, realData);
                            if(!isFirst){
                                isFirst = true;
                                FileUtil.appendStrToFileNew("audio-data第一包写完:" + System.currentTimeMillis() + "\n");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.wcf(TAG, "write data error " + e.getMessage());
                        // A read or write error cancels the request, which was already started.
                        activeRequest.cancel();
                    } finally {
                        // Both streams are closed whether writing finished or failed.
                        CommonUtil.closeQuietly(syncOutputStream);
                        CommonUtil.closeQuietly(audioStream);
                    }

                }
            });

        } catch (Exception e) {
            // Setup errors cancel the request only if it was already built; earlier failures are
            // just logged.
            LogUtil.wcf(TAG, "create stream error " + e.getMessage());
            if(null!=request) {
                request.cancel();
            }
        }

    }


    @Override
    public void simpleRequest(String method, final String url,
                              Map<String, String> headers,
                              byte[] body,
                              final SimpleCallback callback) {
        // Defaults: no tag or params, and 60 * 1000 = 60000 for both the connect and the request
        // timeout.
        simpleRequest(null, method, DcsHttpManager.DEFAULT_SECONDS * 1000, DcsHttpManager.DEFAULT_SECONDS * 1000, url, null, headers, body, callback);
    }

    @Override
    public void simpleRequest(Object tag, String method, int connectTimeOut, int requestTimeOut, final String url,
                              Map<String, String> params,
                              Map<String, String> headers,
                              byte[] body,
                              final SimpleCallback callback) {
        UrlRequest.Builder requestBuilder = dcsHttpManager.getSimpleRequestBuilder(tag, method, url, params, headers, callback);

        // A body is attached only when it is non-empty, with Content-Type application/octet-stream
        // unless the caller's headers already set one.
        if (body != null && body.length > 0) {
            if (TextUtils.isEmpty(requestBuilder.getHeader("Content-Type"))) {
                requestBuilder.addHeader("Content-Type", "application/octet-stream");
            }
            requestBuilder.setUploadDataProvider(UploadDataProviders.create(body), dcsHttpManager.getExecutor());
        }

        // Zero or negative timeouts leave the engine defaults in place.
        if (connectTimeOut > 0) {
            requestBuilder.setTCPConnectTimeout(connectTimeOut);
        }

        if (requestTimeOut > 0) {
            requestBuilder.setResponseHeaderRecvTimeout(requestTimeOut);
            requestBuilder.setResponseBodyReadTimeout(requestTimeOut);
        }

        UrlRequest request = requestBuilder.build();
        // The overall timeout is always DEFAULT_SECONDS, apart from the finer timeouts set above.
        request.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        request.start();
    }

    /**
     * 以字符串作为请求体发送post请求
     */
    @Override
    public void postString(String uri,String body,Object requestTag, final ResponseCallback responseCallBack){
        // post does not add the DCS headers, and none are added here either.
        UrlRequest.Builder requestBuilder = dcsHttpManager.post(uri, responseCallBack);
        requestBuilder.setTag(requestTag);
        // An empty or null body sends a POST with no body and no Content-Type. getBytes() uses the
        // platform default charset, while the header declares utf-8.
        if (!TextUtils.isEmpty(body)) {
            requestBuilder.addHeader("Content-Type","text/plain" + ";charset=" + "utf-8");
            requestBuilder.setUploadDataProvider(UploadDataProviders.create(body.getBytes()), dcsHttpManager.getExecutor());
        }
        UrlRequest request= requestBuilder.build();
        request.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        request.start();
    }



    @Override
    public void cancelRequest(Object tag) {
        // Null tags are dropped here before reaching the manager.
        if (tag != null) {
            dcsHttpManager.cancelByTag(tag);
        }
    }
}
