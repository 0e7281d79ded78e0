package com.baidu.turbonet.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okio.BufferedSink;

/**
 * Stand-in for the HTTP library's (turbonet) UrlRequest: one HTTP request, sent by OkHttp through
 * its engine. Results go to the callback on the given executor: onResponse (any status), onFail,
 * onCancel, onRedirectReceived. The engine can cancel it by its tag.
 */
public class UrlRequest {
    private final Builder builder;
    private final RequestBody body;
    private volatile Object tag;
    private volatile int timeoutSeconds;
    private volatile Call call;
    private volatile boolean canceled;
    private volatile boolean done;
    private String method;
    private String redirectUrl;

    private UrlRequest(Builder builder) {
        this.builder = builder;
        this.tag = builder.tag;
        this.method = builder.method;
        this.body = builder.body();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Time for the whole request, in seconds (0: none).
     */
    public void setTimeout(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public void start() {
        builder.engine.register(this);
        send(builder.url);
    }

    public void cancel() {
        synchronized (this) {
            if (canceled || done) {
                return;
            }
            canceled = true;
        }
        Call c = call;
        if (c != null) {
            c.cancel();
        }
        final UrlResponseInfo info = new UrlResponseInfo(builder.url, 0, null);
        finish();
        builder.callback.endStream();
        builder.executor.execute(new Runnable() {
            @Override
            public void run() {
                builder.callback.onCancel(UrlRequest.this, info);
            }
        });
    }

    public void followRedirect() {
        String url = redirectUrl;
        if (url != null && !canceled) {
            redirectUrl = null;
            send(url);
        }
    }

    private void send(final String url) {
        Request.Builder request = new Request.Builder().url(url);
        for (String[] header : builder.headers) {
            request.addHeader(header[0], header[1]);
        }
        RequestBody requestBody = body;
        if (requestBody == null && HttpMethod.requiresRequestBody(method)) {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        request.method(method, HttpMethod.permitsRequestBody(method) ? requestBody : null);
        Call c = builder.engine.client(builder.connectTimeoutMs, builder.readTimeoutMs).newCall(request.build());
        if (timeoutSeconds > 0) {
            c.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS);
        }
        call = c;
        if (canceled) {
            c.cancel();
            return;
        }
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isRedirect() && response.header("Location") != null) {
                    redirect(response);
                } else {
                    respond(response);
                }
            }
        });
    }

    private void redirect(final Response response) {
        response.close();
        HttpUrl location = response.request().url().resolve(response.header("Location"));
        if (location == null) {
            respond(response);
            return;
        }
        int code = response.code();
        if (code == 303 || ((code == 301 || code == 302) && "POST".equals(method))) {
            method = "GET";
        }
        redirectUrl = location.toString();
        final UrlResponseInfo info = new UrlResponseInfo(response.request().url().toString(), code, response.headers());
        builder.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    builder.callback.onRedirectReceived(UrlRequest.this, info, redirectUrl);
                } catch (Exception e) {
                    fail(info.getUrl(), e);
                }
            }
        });
    }

    private void respond(Response response) {
        if (canceled) {
            response.close();
            return;
        }
        final UrlResponseInfo info = new UrlResponseInfo(response.request().url().toString(), response.code(),
                response.headers());
        final InputStream stream = new FilterInputStream(response.body().byteStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b == -1) {
                    finish();
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n == -1) {
                    finish();
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                finish();
                super.close();
            }
        };
        builder.executor.execute(new Runnable() {
            @Override
            public void run() {
                builder.callback.onResponse(UrlRequest.this, info, stream);
            }
        });
    }

    private void fail(String url, Exception e) {
        synchronized (this) {
            if (canceled || done) {
                return;
            }
            done = true;
        }
        builder.engine.unregister(this);
        builder.callback.endStream();
        final UrlResponseInfo info = new UrlResponseInfo(url, 0, null);
        final UrlRequestException error = new UrlRequestException("Exception in UrlRequest: " + netError(e), e);
        builder.executor.execute(new Runnable() {
            @Override
            public void run() {
                builder.callback.onFail(UrlRequest.this, info, error);
            }
        });
    }

    private void finish() {
        done = true;
        builder.engine.unregister(this);
    }

    private static String netError(Exception e) {
        if (e instanceof UnknownHostException) {
            return "net::ERR_NAME_NOT_RESOLVED";
        } else if (e instanceof ConnectException) {
            return "net::ERR_CONNECTION_REFUSED";
        } else if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
            return "net::ERR_TIMED_OUT";
        }
        return "net::ERR_FAILED " + e;
    }

    /**
     * Builds a UrlRequest for a url; results go to the callback on the executor.
     */
    public static class Builder {
        private final String url;
        private final ResponseStreamCallbackForUrlRequest callback;
        private final Executor executor;
        private final TurbonetEngine engine;
        private final List<String[]> headers = new ArrayList<>();
        private String method = "GET";
        private Object tag;
        private UploadDataProvider uploadDataProvider;
        private Executor uploadExecutor;
        private SyncOutputStreamForUrlRequest streamBody;
        private int connectTimeoutMs;
        private int readTimeoutMs;

        public Builder(String url, ResponseStreamCallbackForUrlRequest callback, Executor executor,
                       TurbonetEngine engine) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
            this.engine = engine;
        }

        public Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        public String getHeader(String name) {
            for (String[] header : headers) {
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * OkHttp has no request priorities: all requests go at once.
         */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.uploadDataProvider = provider;
            this.uploadExecutor = executor;
            return this;
        }

        public Builder setTCPConnectTimeout(int millis) {
            this.connectTimeoutMs = millis;
            return this;
        }

        public Builder setResponseHeaderRecvTimeout(int millis) {
            this.readTimeoutMs = millis;
            return this;
        }

        public Builder setResponseBodyReadTimeout(int millis) {
            this.readTimeoutMs = millis;
            return this;
        }

        public UrlRequest build() {
            return new UrlRequest(this);
        }

        void setStreamBody(SyncOutputStreamForUrlRequest stream) {
            this.streamBody = stream;
        }

        private RequestBody body() {
            String type = getHeader("Content-Type");
            if (streamBody != null) {
                return streamBody.requestBody(MediaType.parse(type));
            }
            if (uploadDataProvider != null) {
                if (type == null) {
                    type = uploadDataProvider.contentType();
                }
                return new ProviderBody(uploadDataProvider, uploadExecutor,
                        type == null ? null : MediaType.parse(type));
            }
            return null;
        }
    }

    /**
     * A request body read from an UploadDataProvider on its executor; rewound when sent again.
     */
    private static class ProviderBody extends RequestBody {
        private final UploadDataProvider provider;
        private final Executor executor;
        private final MediaType contentType;
        private boolean sent;

        ProviderBody(UploadDataProvider provider, Executor executor, MediaType contentType) {
            this.provider = provider;
            this.executor = executor;
            this.contentType = contentType;
        }

        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() throws IOException {
            return provider.getLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (sent) {
                call(null);
            }
            sent = true;
            long length = provider.getLength();
            long written = 0;
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            while (length < 0 || written < length) {
                buffer.clear();
                boolean last = call(buffer);
                buffer.flip();
                sink.write(buffer.array(), 0, buffer.limit());
                written += buffer.limit();
                if (last) {
                    break;
                }
            }
        }

        /**
         * Reads into the buffer (rewinds when it is null) and waits; true when the provider gave
         * its final chunk.
         */
        private boolean call(final ByteBuffer buffer) throws IOException {
            final CountDownLatch latch = new CountDownLatch(1);
            final boolean[] last = new boolean[1];
            final IOException[] error = new IOException[1];
            final UploadDataSink sink = new UploadDataSink() {
                @Override
                public void onReadSucceeded(boolean finalChunk) {
                    last[0] = finalChunk;
                    latch.countDown();
                }

                @Override
                public void onRewindSucceeded() {
                    latch.countDown();
                }
            };
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (buffer == null) {
                            provider.rewind(sink);
                        } else {
                            provider.read(sink, buffer);
                        }
                    } catch (Exception e) {
                        error[0] = e instanceof IOException ? (IOException) e : new IOException(e);
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (error[0] != null) {
                throw error[0];
            }
            return last[0];
        }
    }
}
