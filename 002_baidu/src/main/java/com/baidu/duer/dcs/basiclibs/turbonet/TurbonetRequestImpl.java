/*
 * Sends DCS traffic and generic HTTP calls through TurboNet by taking builders from the shared
 * DcsHttpManager, adding headers, body providers, tags and timeouts, then starting the request;
 * results reach the caller only through the callback handed to the manager. The four DCS
 * operations first require a non-empty access token. Event bodies are single-part multipart
 * uploads fed from a private single-thread executor. Voice uploads stream a metadata part and then
 * audio parts through a SyncOutputStreamForUrlRequest that is filled by a task on the manager's
 * executor. Tags set here are what cancelRequest later matches against.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * TurbonetRequest
 */
public class TurbonetRequestImpl implements IHttpAgent {
    private static final String TAG = "TurbonetRequestImpl";
    private final DcsHttpManager dcsHttpManager = DcsHttpManager.getInstance();
    /**
     * Runs the upload data provider for postEvent bodies.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Given to each SyncOutputStreamForUrlRequest created in postMultipartEvent.
     */
    private Executor executorCache = Executors.newCachedThreadPool();

    @Override
    public void getDirectives(long timeout, DcsCallback dcsCallback) {
        String accessToken = HttpConfig.getAccessToken();
        // Without a token no request is built and the callback is not called here, so the caller
        // gets neither success nor failure.
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.dcf(TAG, "getDirectives-accessToken is null !");
            return;
        }
        LogUtil.dcf(TAG, "getDirectives");
        UrlRequest.Builder builder = dcsHttpManager.get(HttpConfig.getDirectivesUrl(),
                dcsCallback);
        // Priority 4 here versus 2 for ping; the "directives" tag lets cancelRequest stop this
        // request.
        builder.setPriority(4);
        UrlRequest urlRequest = builder.build();
        urlRequest.setTag("directives");
        // The cast applies before the division, turning milliseconds into whole seconds: 30000
        // gives 30, and anything under 1000 gives 0.
        urlRequest.setTimeout((int) timeout / 1000);
        urlRequest.start();
    }

    @Override
    public void getPing(DcsRequestBody requestBody, DcsCallback dcsCallback) {
        String accessToken = HttpConfig.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.dcf(TAG, "getPing-requestBody-accessToken is null !");
            return;
        }
        LogUtil.dcf(TAG, "getPing");
        UrlRequest.Builder builder = dcsHttpManager.get(HttpConfig.getPingUrl(),
                dcsCallback);
        builder.setPriority(2);
        UrlRequest urlRequest = builder.build();
        urlRequest.setTag("ping");
        urlRequest.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        urlRequest.start();
    }

    @Override
    public void postEvent(final DcsRequestBody requestBody, DcsCallback dcsCallback) {
        // The empty tag makes the four-argument overload fall back to the tag "event".
        postEvent(requestBody, dcsCallback, "");
    }

    @Override
    public void postEvent(DcsRequestBody requestBody, DcsCallback dcsCallback, String requestTag) {
        postEvent(requestBody.toJsonBody(), dcsCallback, requestTag);
    }

    @Override
    public void postEvent(String event, DcsCallback dcsCallback) {
        postEvent(event, dcsCallback, "");
    }

    @Override
    public void postEvent(String event, DcsCallback dcsCallback, String requestTag) {
        String accessToken = HttpConfig.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.dcf(TAG, "postEvent-accessToken is null !");
            return;
        }
        UrlRequest.Builder builder = dcsHttpManager.post(HttpConfig.getEventsUrl(),
                dcsCallback);
        Map<String, String> dcsHeaders = HttpConfig.getDCSHeaders();


        // Every configured DCS header is copied onto the request before the body is attached.
        Set<String> set = dcsHeaders.keySet();
        for (String key : set) {
            builder.addHeader(key, dcsHeaders.get(key));
        }
        MultiPartHeaders part =
                new MultiPartHeaders();
        part.add("Content-Disposition", "form-data; name=\"metadata\"");
        part.add("Content-Type", "application/json; charset=UTF-8");
        // The length comes from the same getBytes() conversion used for the uploaded bytes, so the
        // header matches the part.
        part.add("Content-Length", String.valueOf(event.getBytes().length));

        FixedMultiPartBodyProvider provider = new FixedMultiPartBodyProvider("dumi-boundary");
        // The body holds exactly one metadata part, separated by the dumi-boundary boundary.
        provider.addPart(part, event.getBytes()).finish();

        builder.setUploadDataProvider(provider, executor);

        UrlRequest urlRequest = builder.build();
        urlRequest.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        if (!TextUtils.isEmpty(requestTag)) {
            urlRequest.setTag(requestTag);
        } else {
            urlRequest.setTag("event");
        }

        urlRequest.start();
    }

    @Override
    public void postMultipartEvent(DcsRequestBody requestBody, final InputStream inputStream, DcsCallback dcsCallback) {
        String accessToken = HttpConfig.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            LogUtil.dcf(TAG, "postMultipartEvent-accessToken is null !");
            return;
        }
        // Declared outside the try so the outer catch can cancel a request that was already built
        // when a later step threw.
        UrlRequest urlRequest = null;
        try {
            final SyncOutputStreamForUrlRequest outputStream = new SyncOutputStreamForUrlRequest(
                    20, 1024 * 4, executorCache);
            LogUtil.dcf(TAG, "postMultipartEvent");
            UrlRequest.Builder builder = dcsHttpManager.post(HttpConfig.getEventsUrl(),
                    dcsCallback, outputStream);

            Map<String, String> dcsHeaders = HttpConfig.getDCSHeaders();
            for (String key : dcsHeaders.keySet()) {
                builder.addHeader(key, dcsHeaders.get(key));
            }
            LogUtil.ecf("DCS-logid:", "---logId:" + builder.getHeader("saiyalogid"));
            FileUtil.appendStrToFileNew("---------------\n");
            FileUtil.appendStrToFileNew("logId:" + builder.getHeader("saiyalogid") + "\n");
            final String bodyJson = requestBody.toJsonBody();
            // Must come before build() so the built request takes this stream as its body source.
            outputStream.attachToRequest(builder);

            urlRequest = builder.build();
            urlRequest.setTag("voice");
            urlRequest.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
            final UrlRequest ur = urlRequest;
            // The request starts before any part is written; the background task produces the body
            // afterwards, so the upload can begin while audio is still arriving.
            urlRequest.start();
            final MultiPartHeaders jsonHeader = new MultiPartHeaders();
            jsonHeader.add("Content-Disposition", "form-data; name=\"metadata\"");
            jsonHeader.add("Content-Type", "application/json; charset=UTF-8");
            jsonHeader.add("Content-Length", "" + bodyJson.getBytes().length);

            final MultiPartHeaders audioHeader = new MultiPartHeaders();
            audioHeader.add("Content-Disposition", "form-data; name=\"audio\"")
                    .add("Content-Type", "application/octet-stream");
            dcsHttpManager.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One thread writes the metadata first and then the audio parts in read
                        // order, so the JSON always precedes any audio.
                        outputStream.addPart(jsonHeader, bodyJson.getBytes());
                        // 文本数据发送完成
                        boolean logVoice = false;

                        while (true) {
                            byte[] buffer = new byte[640];

                            // Blocks until input arrives or the stream ends; -1 ends the loop and
                            // with it the writing of parts.
                            int ret = inputStream.read(buffer);
                            if (ret == -1) {
                                break;
                            }

                            // Copies only the bytes actually read, so a short read of 200 bytes
                            // sends a 200-byte part, not 640.
                            byte[] data = new byte[ret];
                            System.arraycopy(buffer, 0, data, 0, ret);

                            outputStream.addPart(audioHeader, data);
                            // 第一包数据写完成
                            if (!logVoice) {
                                // Flips once, so only the first audio chunk's write time goes to
                                // the log file.
                                logVoice = !logVoice;
                                FileUtil.appendStrToFileNew("audio-data第一包写完:" + System.currentTimeMillis() + "\n");
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.wcf(TAG, "write data error " + e.getMessage());
                        // 写数据发生错误的时候需要取消请求
                        ur.cancel();
                    } finally {
                        // Runs on success and failure alike, so the caller's audio stream is
                        // closed here; this method takes over its ownership.
                        CommonUtil.closeQuietly(outputStream);
                        CommonUtil.closeQuietly(inputStream);
                    }
                }
            });
        } catch (Exception e) {
            // Handles failures before the task is submitted, such as stream creation or build
            // errors; failures inside the task are handled there.
            LogUtil.wcf(TAG, "create stream error " + e.getMessage());
            if (urlRequest != null) {
                urlRequest.cancel();
            }
        }
    }

    @Override
    public void simpleRequest(String method, String url,
                              Map<String, String> headers,
                              byte[] body, SimpleCallback callback) {
        // Uses no tag or params, and passes the manager's default duration, converted to
        // milliseconds, for both connect and read timeouts.
        simpleRequest(null, method, DcsHttpManager.DEFAULT_SECONDS * 1000,
                DcsHttpManager.DEFAULT_SECONDS * 1000, url, null, headers,
                body, callback);

    }

    @Override
    public void simpleRequest(Object tag, String method,
                              int connectionTimeoutInMilliseconds,
                              int readTimeoutInMilliseconds, String url,
                              Map<String, String> params, Map<String, String> headers,
                              byte[] body, SimpleCallback callback) {
        UrlRequest.Builder builder = dcsHttpManager.getSimpleRequestBuilder(tag, method, url, params, headers, callback);
        // A null or empty body sends no upload data; a non-empty one defaults to
        // application/octet-stream only if the caller set no Content-Type.
        if (body != null && body.length > 0) {
            if (TextUtils.isEmpty(builder.getHeader("Content-Type"))) {
                builder.addHeader("Content-Type", "application/octet-stream");
            }
            builder.setUploadDataProvider(UploadDataProviders.create(body), dcsHttpManager.getExecutor());
        }

        // Non-positive values leave these builder settings untouched.
        if (connectionTimeoutInMilliseconds > 0) {
            builder.setTCPConnectTimeout(connectionTimeoutInMilliseconds);
        }

        if (readTimeoutInMilliseconds > 0) {
            // The single read timeout is applied to both header receipt and body reading.
            builder.setResponseHeaderRecvTimeout(readTimeoutInMilliseconds);
            builder.setResponseBodyReadTimeout(readTimeoutInMilliseconds);
        }

        UrlRequest urlRequest = builder.build();
        // This overall timeout stays at the default whatever the per-phase timeouts above are.
        urlRequest.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        urlRequest.start();
    }

    @Override
    public void postString(String url, String body, Object tag, ResponseCallback callback) {
        UrlRequest.Builder builder = dcsHttpManager.post(url, callback);
        builder.setTag(tag);
        // A null or empty body posts with no data and no Content-Type.
        if (!TextUtils.isEmpty(body)) {
            builder.addHeader("Content-Type", "text/plain;charset=utf-8");
            builder.setUploadDataProvider(UploadDataProviders.create(body.getBytes()), dcsHttpManager.getExecutor());
        }
        UrlRequest urlRequest = builder.build();
        urlRequest.setTimeout(DcsHttpManager.DEFAULT_SECONDS);
        urlRequest.start();
    }

    @Override
    public void cancelRequest(Object requestTag) {
        // A null tag is ignored rather than passed to the manager.
        if (requestTag != null) {
            dcsHttpManager.cancelByTag(requestTag);
        }
    }
}
