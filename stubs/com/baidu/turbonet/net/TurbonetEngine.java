package com.baidu.turbonet.net;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the HTTP library's (turbonet) TurbonetEngine: sends UrlRequests with one OkHttp
 * client (user agent, HTTP/2, proxy, certificate checks, HTTP/2 pings) and cancels them by tag.
 * The library's own DNS, QUIC and pre-connection options have no OkHttp counterpart and are
 * accepted without effect.
 */
public class TurbonetEngine {
    private final Set<UrlRequest> requests = Collections.newSetFromMap(new ConcurrentHashMap<UrlRequest, Boolean>());
    private final Map<String, Integer> pingHosts = new ConcurrentHashMap<>();
    private volatile OkHttpClient client;

    private TurbonetEngine(OkHttpClient client, Map<String, Integer> pingHosts) {
        this.pingHosts.putAll(pingHosts);
        this.client = client;
        applyPing();
    }

    /**
     * OkHttp pings all HTTP/2 connections at one interval: the shortest one of the hosts given.
     */
    public void enableSpdyPingByHost(String host, int pingSeconds, int lossCount) {
        pingHosts.put(host, pingSeconds);
        applyPing();
    }

    public void disableSpdyPingByHost(String host) {
        pingHosts.remove(host);
        applyPing();
    }

    public void cancelByTag(Object tag) {
        for (UrlRequest request : requests.toArray(new UrlRequest[0])) {
            if (tag.equals(request.getTag())) {
                request.cancel();
            }
        }
    }

    void register(UrlRequest request) {
        requests.add(request);
    }

    void unregister(UrlRequest request) {
        requests.remove(request);
    }

    OkHttpClient client(int connectTimeoutMs, int readTimeoutMs) {
        if (connectTimeoutMs <= 0 && readTimeoutMs <= 0) {
            return client;
        }
        OkHttpClient.Builder builder = client.newBuilder();
        if (connectTimeoutMs > 0) {
            builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
        }
        if (readTimeoutMs > 0) {
            builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    private void applyPing() {
        int interval = 0;
        for (int seconds : pingHosts.values()) {
            if (seconds > 0 && (interval == 0 || seconds < interval)) {
                interval = seconds;
            }
        }
        client = client.newBuilder().pingInterval(interval, TimeUnit.SECONDS).build();
    }

    /**
     * Engine options, set before build().
     */
    public static class Builder {
        private final OkHttpClient.Builder client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false);
        private final Map<String, Integer> pingHosts = new ConcurrentHashMap<>();
        private String userAgent;
        private Proxy proxy;

        public Builder(Context context) {
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder enableHttp2(boolean enable) {
            if (!enable) {
                client.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }
            return this;
        }

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            return this;
        }

        public Builder setAppCuid(String cuid) {
            return this;
        }

        public Builder setProxyForApp(Proxy.Type type, String host, int port) {
            proxy = new Proxy(type, InetSocketAddress.createUnresolved(host, port));
            return this;
        }

        public Builder ignoreCertificateError(boolean ignore) {
            if (ignore) {
                try {
                    X509TrustManager trustAll = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                    client.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
                    client.hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        public Builder enableBaiduDns(boolean enable) {
            return this;
        }

        public Builder enableQuic(boolean enable) {
            return this;
        }

        public Builder enablePreconn(boolean enable) {
            return this;
        }

        public Builder addPreconnPrefixes(String prefixes) {
            return this;
        }

        public Builder setForcedQuicHints(String hints) {
            return this;
        }

        public Builder applyBaiduConfiguration(String json) {
            return this;
        }

        /**
         * "host:port|pingSeconds|lossCount" items, separated by commas.
         */
        public Builder addSpdyPingHostsAndInterval(String hosts) {
            for (String item : hosts.split(",")) {
                String[] fields = item.trim().split("\\|");
                if (fields.length > 1) {
                    try {
                        pingHosts.put(fields[0], Integer.parseInt(fields[1].trim()));
                    } catch (NumberFormatException e) {
                        // not a ping interval: item ignored
                    }
                }
            }
            return this;
        }

        /**
         * OkHttp pings whenever the client runs; there is no background state to switch.
         */
        public Builder enableSpdyPingBackground(boolean enable) {
            return this;
        }

        /**
         * OkHttp never resends a request whose connection lost its pings.
         */
        public Builder enablePingFailedToResendRequest(boolean enable) {
            return this;
        }

        public TurbonetEngine build() {
            if (proxy != null) {
                client.proxy(proxy);
            } else if (!ProxyChangeListener.isEnabled()) {
                client.proxy(Proxy.NO_PROXY);
            }
            final String agent = userAgent;
            if (agent != null) {
                client.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        if (request.header("User-Agent") == null) {
                            request = request.newBuilder().header("User-Agent", agent).build();
                        }
                        return chain.proceed(request);
                    }
                });
            }
            return new TurbonetEngine(client.build(), pingHosts);
        }
    }
}
