/*
 * Process-wide HTTP client built on one TurbonetEngine. The singleton's constructor configures the
 * engine from the DcsNetProxy settings, any map passed to setNetworkConfig, and a fixed tuning
 * JSON. It then hands out UrlRequest builders that callers finish and start. Requests from get and
 * post report through the inner Callback: it wraps the response in a ResponseImpl, lets the
 * DcsCallback parse it, and sends onResponse, onError or onCancel through Platform.
 * getSimpleRequestBuilder instead calls its SimpleCallback directly, with no status check. Because
 * the engine is built once, proxy and network settings must be in place before the first
 * getInstance.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.DcsCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.http.utils.Platform;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsNetProxy;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.turbonet.net.ProxyChangeListener;
import com.baidu.turbonet.net.RequestBodyOutputStream;
import com.baidu.turbonet.net.ResponseStreamCallbackForUrlRequest;
import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlRequestException;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DcsHttpManager {

    public static final String TAG = "DcsHttpManager";

    /**
     * Assigned only by the constructor, so it stays null until getInstance first runs.
     */
    public static TurbonetEngine mTurbonetEngine;

    public static int DEFAULT_SECONDS = 60;

    private Platform mPlatform;
    /**
     * Cached pool used for POST and simple requests, so their callbacks may run at the same time.
     */
    private final Executor mExecutor;
    /**
     * Single thread for GET requests, so their callbacks run one at a time.
     */
    private final Executor directiveExecutor;
    private static volatile DcsHttpManager mInstance;
    /**
     * Read only while the constructor builds the engine, so setting it after the first getInstance
     * has no effect.
     */
    private static Map sNetworkConfigMap;

    /**
     * Double-checked locking on the volatile field creates the manager, and with it the engine, at
     * most once.
     */
    public static DcsHttpManager getInstance() {
        if (mInstance == null) {
            synchronized (DcsHttpManager.class) {
                if (mInstance == null) {
                    mInstance = new DcsHttpManager();
                }
            }
        }
        return mInstance;
    }

    private DcsHttpManager() {

        TurbonetEngine.Builder builder = new TurbonetEngine.Builder(SystemServiceManager.getAppContext());
        builder.setUserAgent("DcsSdk/" + BuildConfig.VERSION_NAME);
        builder.enableHttp2(true);
        builder.setAppName("dcs");
        builder.setAppVersion(BuildConfig.VERSION_NAME);
        builder.setAppCuid(CommonUtil.getDeviceUniqueID());

        // DcsNetProxy Proxy
        if (!TextUtils.isEmpty(DcsNetProxy.proxyIp) && DcsNetProxy.proxyPort > 0) {
            // Applied only when a proxy host is set and the port is positive; ProxyChangeListener
            // is disabled before the fixed app proxy is set.
            ProxyChangeListener.setEnabled(false);
            builder.setProxyForApp(Proxy.Type.HTTP, DcsNetProxy.proxyIp, DcsNetProxy.proxyPort);
            LogUtil.ic(TAG, "DcsNetProxy set proxyIp:" + DcsNetProxy.proxyIp);
            LogUtil.ic(TAG, "DcsNetProxy set proxyPort:" + DcsNetProxy.proxyPort);
        }
        // Certificate Error
        if (DcsNetProxy.isIgnoreCertificateError) {
            builder.ignoreCertificateError(true);
        }
        // BaiduDNS,QUIC,Precon

        mergeHttpDnsParams(builder);

        // mergeHttpDnsParams has already put the optional map and the fixed JSON into the builder,
        // so build must come after it.
        mTurbonetEngine = builder.build();
        if (LogUtil.open_log) {
            mTurbonetEngine.startNetLogToFile(FileUtil.getTurbonetLogFilePath(), true);
        }

        mPlatform = Platform.get();
        mExecutor = Executors.newCachedThreadPool();
        directiveExecutor = Executors.newSingleThreadExecutor();

    }

    public static void release() {
    }

    /**
     * @param configMap
     *        enableBaiduDns: boolean baiduDns
     *        enableQuic: boolean quic
     *        enablePreconn: boolean precon
     *        addPreconnPrefixes: String urls separated by ';'
     *        setForcedQuicHints: String url
     */
    public static void setNetworkConfig(Map configMap){
        // Takes effect only if called before getInstance first builds the engine; the map is
        // stored by reference.
        sNetworkConfigMap = configMap;
    }

    private void mergeHttpDnsParams(TurbonetEngine.Builder builder) {

        // Each key is applied only when its value has the expected type. A missing key, or the
        // string "true" given for enableBaiduDns, is skipped without notice.
        if (sNetworkConfigMap != null) {
            if (sNetworkConfigMap.get("enableBaiduDns") instanceof Boolean) {
                builder.enableBaiduDns((boolean)sNetworkConfigMap.get("enableBaiduDns"));
            }

            if (sNetworkConfigMap.get("enableQuic") instanceof Boolean) {
                builder.enableQuic((boolean)sNetworkConfigMap.get("enableQuic"));
            }

            if (sNetworkConfigMap.get("enablePreconn") instanceof Boolean) {
                builder.enablePreconn((boolean)sNetworkConfigMap.get("enablePreconn"));
            }

            if (sNetworkConfigMap.get("addPreconnPrefixes") instanceof String) {
                builder.addPreconnPrefixes((String)sNetworkConfigMap.get("addPreconnPrefixes"));
            }

            if (sNetworkConfigMap.get("setForcedQuicHints") instanceof String) {
                builder.setForcedQuicHints((String)sNetworkConfigMap.get("setForcedQuicHints"));
            }
        }

        try {
            // Applied whether or not a map was given. The result is
            // {"conn":{"preconnect_first_start_delay":500,"maintain_check_interval":7210},"bdns":{"label":"dcs"}};
            // 60*60*2+10 evaluates to 7210.
            JSONObject conn = new JSONObject();
            JSONObject bdns = new JSONObject();
            JSONObject config = new JSONObject();

            conn.put("preconnect_first_start_delay", 500);
            conn.put("maintain_check_interval", 60 * 60 * 2 + 10);
            config.put("conn", conn);
            bdns.put("label", "dcs");
            config.put("bdns", bdns);
            builder.applyBaiduConfiguration(config.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enableSpdyPingByHost(String host, int pingInterval, int pongTimeout) {
        mTurbonetEngine.enableSpdyPingByHost(host, pingInterval, pongTimeout);
    }

    public void disableSpdyPingByHost(String host) {
        mTurbonetEngine.disableSpdyPingByHost(host);
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    private class Callback extends ResponseStreamCallbackForUrlRequest {

        /**
         * Passed as the request id to every DcsCallback method; stays 0 unless setId is called.
         */
        private int id;

        /**
         * Replaced only by a non-null argument, so a null constructor argument falls back to
         * DcsCallback.backDefaultCallBack.
         */
        private DcsCallback mDcsCallback = DcsCallback.backDefaultCallBack;

        public Callback(DcsCallback dcsCallback) {
            if (dcsCallback != null) {
                this.mDcsCallback = dcsCallback;
            }
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        @Override
        public void onResponse(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, InputStream inputStream) {
            LogUtil.icf(TAG, "onResponse() " + urlResponseInfo.getUrl());
            CallInterface cf = new CallImpl(urlRequest, urlResponseInfo);
            IHttpResponse rs = new ResponseImpl(urlRequest, urlResponseInfo, inputStream);
            // A status that is not successful goes to onError with an IOException naming the code,
            // and the body is never parsed.
            if (!rs.isSuccessful()) {
                IOException exception = new IOException("request failed , response's code is : " + urlResponseInfo.getHttpStatusCode());
                doFail(cf, urlResponseInfo.getHttpStatusCode(), exception, mDcsCallback, id);
                return;
            }
            try {
                // parseNetworkResponse runs on this callback thread, and only its result is
                // queued for onResponse. An exception from it is reported through doFail alone.
                // parse in same threads.
                Object result = mDcsCallback.parseNetworkResponse(rs, id);
                // doSuccess hands the parsed result to onResponse and then onAfter through
                // Platform.execute.
                doSuccess(result, mDcsCallback, id);
            } catch (Exception e) {
                doFail(cf, urlResponseInfo.getHttpStatusCode(), e, mDcsCallback, id);
            }
        }

        @Override
        public void onFail(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, UrlRequestException e) {
            LogUtil.icf(TAG, "onFail()" + urlResponseInfo.getUrl());
            CallInterface cf = new CallImpl(urlRequest, urlResponseInfo);
            // Network-level failures take the same doFail path as bad statuses, with the Turbonet
            // exception passed on.
            doFail(cf, urlResponseInfo.getHttpStatusCode(), e, mDcsCallback, id);
        }

        @Override
        public void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, String newLocation)
                throws Exception {
            LogUtil.icf(TAG, "onRedirectReceived()" + urlResponseInfo.getUrl());
            // Redirects are followed automatically, so the final response is what reaches
            // onResponse.
            urlRequest.followRedirect();
        }

        @Override
        public void onCancel(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
            super.onCancel(urlRequest, urlResponseInfo);
            LogUtil.icf(TAG, "onCanceled()" + urlResponseInfo.getUrl());
            // Cancellation reports only onCancel; unlike success and failure, onAfter is not
            // called.
            doCancel(mDcsCallback);
        }
    }

    /**
     * GET callbacks run on the single-thread executor, and the DCS headers from HttpConfig are
     * added. Nothing is sent here; the caller must build and start the returned builder.
     */
    public UrlRequest.Builder get(String url, DcsCallback dcsCallback) {
        UrlRequest.Builder builder = new UrlRequest.Builder(
                url,
                new Callback(dcsCallback),
                directiveExecutor,
                mTurbonetEngine).setHttpMethod("GET");
        Map<String, String> headers = HttpConfig.getDCSHeaders();
        for (String key : headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }
        return builder;
    }

    public UrlRequest.Builder post(String url, DcsCallback dcsCallback) {
        // Delegates with a null body stream.
        return post(url, dcsCallback, null);
    }

    /**
     * POST uses the cached pool and, unlike get, adds no DCS headers. The body stream, if any, is
     * tied to the callback before the builder is created.
     */
    public UrlRequest.Builder post(String url, DcsCallback dcsCallback, RequestBodyOutputStream bodyOutputStream) {
        Callback callback = new Callback(dcsCallback);
        callback.associateWithStream(bodyOutputStream);
        UrlRequest.Builder builder = new UrlRequest.Builder(url, callback, mExecutor, mTurbonetEngine).setHttpMethod("POST");
        return builder;
    }

    public UrlRequest.Builder getSimpleRequestBuilder(
            Object tag,
            String method,
            String url,
            Map<String, String> params,
            Map<String, String> headers,
            final SimpleCallback callback) {

        // build url with params
        if (params != null) {
            url = CommonUtil.appendParams(url, params);
        }

        // These callbacks bypass Platform and the DcsCallback flow. SimpleCallback methods run
        // directly on the executor thread, and every response goes to onResponse whatever its
        // status.
        ResponseStreamCallbackForUrlRequest requestCallback = new ResponseStreamCallbackForUrlRequest() {
            @Override
            public void onResponse(UrlRequest request, UrlResponseInfo requestInfo, InputStream inputStream) {
                callback.onResponse(new ResponseImpl(request, requestInfo, inputStream));
            }

            @Override
            public void onCancel(UrlRequest request, UrlResponseInfo requestInfo) {
                super.onCancel(request, requestInfo);
                callback.onCancel();
            }

            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo requestInfo, String newLocationUrl) throws Exception {
                request.followRedirect();
            }

            @Override
            public void onFail(UrlRequest request, UrlResponseInfo requestInfo, UrlRequestException exception) {
                callback.onFailure(new CallImpl(request, requestInfo), exception);
            }
        };
        UrlRequest.Builder builder = new UrlRequest.Builder(url, requestCallback, mExecutor, mTurbonetEngine);
        // The tag lets cancelByTag cancel this request later.
        builder.setTag(tag);
        builder.setHttpMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

    public void cancelByTag(Object tag) {
        // A null tag is ignored rather than passed to the engine.
        if (tag != null && mTurbonetEngine != null) {
            mTurbonetEngine.cancelByTag(tag);
        }
    }

    /**
     * Sends onResponse and then onAfter as one task, so onAfter runs only after the response has
     * been delivered.
     */
    private void doSuccess(final Object response, final DcsCallback dcsCallback, final int id) {
        if (dcsCallback == null) {
            return;
        }
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                dcsCallback.onResponse(response, id);
                dcsCallback.onAfter(id);
            }
        });
    }

    /**
     * Same shape as doSuccess, with onError before onAfter; code is the HTTP status taken from the
     * response info.
     */
    private void doFail(final CallInterface call, final int code, final Exception e, final DcsCallback dcsCallback, final int id) {
        if (dcsCallback == null) {
            return;
        }
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {

                dcsCallback.onError(call, e, code, id);
                dcsCallback.onAfter(id);
            }
        });
    }

    private void doCancel(final DcsCallback dcsCallback) {
        if (dcsCallback != null) {
            mPlatform.execute(new Runnable() {
                @Override
                public void run() {
                    dcsCallback.onCancel();
                }
            });
        }
    }
}
