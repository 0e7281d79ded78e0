/*
 * Centralizes HTTP traffic on one OkHttpClient held by a lazily created shared instance, with
 * factory methods for request builders. enqueueRequest builds a request from raw arguments: bytes
 * become an octet-stream body, URL parameters are appended to the URL, and the params map is sent
 * as headers. It hands the wrapped results straight to a SimpleCallback on OkHttp's callback
 * thread. execute runs the call of a prebuilt DcsRequest and parses a successful response on the
 * callback thread. It routes success, error or cancel through Platform.execute and closes the
 * body, when there is one, in a finally block. cancelByTag cancels queued and running calls whose
 * request tag equals the given tag.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.baidu.duer.dcs.okhttp.interceptor.LogInterceptor;
import com.baidu.duer.dcs.okhttp.builder.GetBuilder;
import com.baidu.duer.dcs.okhttp.builder.PostBuilder;
import com.baidu.duer.dcs.okhttp.builder.PostMultipartBuilder;
import com.baidu.duer.dcs.okhttp.request.DcsRequest;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.DcsCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.http.utils.Platform;
import com.baidu.duer.dcs.util.util.CommonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpManager {

    /**
     * volatile makes the double-checked locking in getInstance(OkHttpClient) publish a fully
     * constructed manager to other threads.
     */
    private static volatile OkHttpManager instance = null;
    private OkHttpClient client = null;

    private Platform platform;

    public static OkHttpManager getInstance() {
        return getInstance(null);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public static GetBuilder getGetBuilder() {
        return new GetBuilder();
    }

    public static PostMultipartBuilder getPostMultipartBuilder() {
        return new PostMultipartBuilder();
    }

    public static PostBuilder getPostBuilder() {
        return new PostBuilder();
    }

    /**
     * Only the call that creates the instance uses its client argument; later calls ignore it and
     * return the existing manager. A null argument, as passed by getInstance(), selects the
     * default client.
     */
    public static OkHttpManager getInstance(OkHttpClient client) {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager(client);
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so a caller can still build a separate manager outside the shared
     * instance.
     */
    public OkHttpManager(OkHttpClient client) {
        if (client == null) {
            // Default client: no retry on connection failure, 60-second read, write and connect
            // timeouts, and a LogInterceptor.
            this.client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)//禁止失败重连
                    .readTimeout(60000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .addInterceptor(new LogInterceptor())
                    .build();
        } else {
            // newBuilder().build() yields a client with the given client's configuration, sharing
            // its connection pool and dispatcher.
            this.client = client.newBuilder().build();
        }
        // Platform dispatches every DcsCallback notification from execute.
        platform = Platform.get();
    }



    /**
     * Passes no tag and no URL parameters; the params map is sent as request headers by
     * enqueueRequest.
     */
    public void sendRequest(String method, String url, Map<String, String> params, byte[] content, final SimpleCallback callback) {
        enqueueRequest(null, method, 60000L, 60000L,
                url, null, params, content, callback);
    }

    public void enqueueRequest(Object tag, String method, long readTimeout, long writeTimeout, String url, Map<String, String> urlParams, Map<String, String> params, byte[] content, final SimpleCallback callback) {
        RequestBody requestBody = null;
        // With null content the body stays null. OkHttp accepts that for GET but rejects it for
        // methods that require a body, such as POST.
        if (content != null) {
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), content);
        }

        if (urlParams != null) {
            // Query parameters are merged into the URL before the request is built.
            url = CommonUtil.appendParams(url, urlParams);
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(method, requestBody);
        if (tag != null) {
            builder.tag(tag);
        }
        // Despite the name, each entry of params becomes an HTTP header, not a query parameter.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        final Request request = builder.build();

        // Both outcomes go straight to callback on OkHttp's worker thread without Platform, so
        // callback must be non-null.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallImpl callImpl = new CallImpl(call);
                callback.onFailure(callImpl, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not closed here; reading and closing it is left to the callback.
                ResponseImpl responseImpl = new ResponseImpl(response);
                callback.onResponse(responseImpl);
            }
        });
    }

    public void execute(final DcsRequest request, DcsCallback callback) {
        // Substituting the default callback means target is never null in the handlers below.
        if (callback == null)
            callback = DcsCallback.backDefaultCallBack;
        final DcsCallback target = callback;
        // The request id is captured once and passed to every notification, so callers can match
        // results to requests.
        final int requestCode = request.getRequest().getId();
        request.getCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallImpl callImpl = new CallImpl(call);
                // A cancelled call is reported only through onCancel, which receives no id or
                // exception.
                if (call.isCanceled()) {
                    notifyCancel(target);
                } else {
                    // The code -1 marks a failure with no HTTP status, such as a connection error.
                    notifyError(callImpl, -1, e, target , requestCode);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                CallImpl callImpl = new CallImpl(call);
                IHttpResponse responseImpl = new ResponseImpl(response);
                try {
                    // Cancellation is checked first, so a response that arrives after cancel is
                    // reported as a cancel, not a success.
                    if (call.isCanceled()) {
                        notifyCancel(target);
                    } else if (responseImpl.isSuccessful()) {
                        // parseNetworkResponse runs on this thread, before the body is closed in
                        // finally; only its result is posted, and only when it did not throw.
                        Object result = target.parseNetworkResponse(responseImpl, requestCode);
                        notifySuccess(result, target , requestCode);
                    } else {
                        // Reading the body consumes it. For example, a 404 whose body is "x" gives
                        // the message "request failed , response's code is : 404,x".
                        String errorMessage = "request failed , response's code is : " + response.code() + "," + response.body().string();
                        IOException e = new IOException(errorMessage);
                        notifyError(callImpl, response.code(), e, target , requestCode);
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from reading the error body is reported with
                    // the HTTP status code of the response.
                    notifyError(callImpl, response.code(), e, target , requestCode);
                } finally {
                    // Closing here releases the connection, so a parse result must not depend on
                    // the body stream staying open.
                    if (response.body() != null)
                        response.body().close();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // callback
    ///////////////////////////////////////////////////////////////////////////

    private void notifyError(final CallInterface callInterface, final int code, final Exception e, final DcsCallback callback , final int id) {
        // onError and then onAfter run together on the Platform executor, in that order.
        if (callback != null) {
            platform.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(callInterface, e, code , id);
                    callback.onAfter(id);
                }
            });
        }
    }

    /**
     * The parsed result is delivered first, then onAfter with the same id, both on the Platform
     * executor.
     */
    private void notifySuccess(final Object response, final DcsCallback callback , final int id) {
        if (callback != null) {
            platform.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response , id);
                    callback.onAfter(id);
                }
            });
        }
    }

    /**
     * Unlike success and error, a cancel is not followed by onAfter.
     */
    private void notifyCancel(final DcsCallback callback) {
        if (callback != null) {
            platform.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request Manager
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 根据tag取消请求
     *
     * @param tag
     */
    public void cancelByTag(Object tag) {
        // tag must be non-null, since equals is called on it. Both the queued and the running
        // lists are scanned, and execute reports the cancelled calls through its isCanceled
        // checks.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
    }

}
