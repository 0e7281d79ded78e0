/*
 * Builds one shared TurbonetEngine and hands out UrlRequest builders for directive GETs, event
 * POSTs and generic requests, then routes each request's outcome back to the caller's callback.
 * The constructor runs once, inside getInstance. It reads proxy settings from DcsNetProxy and
 * switches from the static network config map, so setNetworkConfig only takes effect if it is
 * called before the first getInstance. GET builders deliver their network callbacks on a
 * single-thread executor, while POST and generic builders use a cached pool. DcsResponseCallback
 * turns each result into onResponse, onError or onCancel and posts it through the Platform
 * executor, and callers add headers and a body, then build and start the returned builder.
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * dcs http请求管理
 */
public class DcsHttpManager {
    public static final String TAG = "DcsHttpManager";

    /**
     * Request timeout in seconds that TurbonetRequestImpl passes to setTimeout; simpleRequest
     * multiplies it by 1000 for its connect and read timeouts.
     */
    public static int DEFAULT_SECONDS = 60 ;
    /**
     * Set by the constructor and shared by every builder this class returns; cancelByTag checks it
     * for null before use.
     */
    public static TurbonetEngine mTurbonetEngine = null;

    /**
     * Declared volatile so the double-checked locking in getInstance does not let another thread
     * see a partly built instance.
     */
    private static volatile DcsHttpManager mInstance;

    /**
     * Runs the Runnables built in doSuccess, doFail and doCancel, so DcsCallback methods run
     * wherever Platform.get() dispatches them rather than on the network executor thread.
     */
    private Platform mPlatform;
    /**
     * post请求和通用请求共用的线程池
     */
    private final Executor mExecutor;
    /**
     * get请求用的单线程池，串行发送
     */
    private final Executor directiveExecutor;

    // 网络配置参数，通过set方法设置
    private static Map sNetworkConfigMap ;

    /**
     * Builds the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each building an engine.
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

    public static void release() {

    }

    /**
     * Only stored here; it is read once, by mergeHttpDnsParams in the constructor, so a map set
     * after the first getInstance is never applied.
     */
    public static void setNetworkConfig(Map networkConfigMap) {
        sNetworkConfigMap = networkConfigMap;
    }

    /**
     * Configures and builds the engine, then creates both executors. HTTP/2 and background pings
     * to the listed hosts are enabled, and resending a request after a failed ping is turned off.
     */
    private DcsHttpManager() {
        TurbonetEngine.Builder myBuilder = new TurbonetEngine.Builder(SystemServiceManager.getAppContext());
        myBuilder.setUserAgent("DcsSdk/1.6.3.0");
        myBuilder.enableHttp2(true);
        myBuilder.setAppName("dcs");
        myBuilder.setAppVersion("1.6.3.0");
        myBuilder.setAppCuid(CommonUtil.getDeviceUniqueID());
        // 注意格式：多个host用逗号分隔，每项为 host:port|参数|参数，用竖线分隔
        myBuilder.addSpdyPingHostsAndInterval("h2-push.example:443|100|10,h2-push-alt.example:443|100|10");
        myBuilder.enableSpdyPingBackground(true);
        myBuilder.enablePingFailedToResendRequest(false);

        // 设置自定义代理服务器ip和port
        if (!TextUtils.isEmpty(DcsNetProxy.proxyIp) && DcsNetProxy.proxyPort > 0) {
            // The proxy is applied only when an IP is set and the port is positive; system proxy
            // change tracking is switched off before the fixed app proxy is set.
            ProxyChangeListener.setEnabled(false);
            myBuilder.setProxyForApp(Proxy.Type.HTTP, DcsNetProxy.proxyIp, DcsNetProxy.proxyPort);
            LogUtil.ic(TAG, "DcsNetProxy set proxyIp:" + DcsNetProxy.proxyIp);
            LogUtil.ic(TAG, "DcsNetProxy set proxyPort:" + DcsNetProxy.proxyPort);
        }
        // 按配置忽略证书错误
        if (DcsNetProxy.isIgnoreCertificateError) {
            myBuilder.ignoreCertificateError(true);
        }

        mergeHttpDnsParams(myBuilder);

        mTurbonetEngine = myBuilder.build();

        mPlatform = Platform.get();
        // Cached pool for POST and generic requests, so callbacks of concurrent requests can run
        // in parallel; the single-thread executor keeps GET callbacks one at a time in arrival
        // order.
        mExecutor = Executors.newCachedThreadPool();
        directiveExecutor = Executors.newSingleThreadExecutor();
    }


    /**
     * Overrides engine switches from the static config map, each only when its value has the
     * expected type, so enableQuic mapped to the string "true" is ignored and the builder keeps
     * its default. A null map skips all five. The fixed JSON block after that is always built,
     * carrying conn values 500 and 7210 and the bdns label "dcs".
     */
    private void mergeHttpDnsParams(TurbonetEngine.Builder myBuilder) {
        // 按sNetworkConfigMap中的值覆盖对应开关
        if(null != sNetworkConfigMap) {
            if(sNetworkConfigMap.get("enableBaiduDns") instanceof  Boolean){
                myBuilder.enableBaiduDns((Boolean)sNetworkConfigMap.get("enableBaiduDns"));
            }
            if(sNetworkConfigMap.get("enableQuic") instanceof Boolean){
                myBuilder.enableQuic((Boolean)sNetworkConfigMap.get("enableQuic"));
            }
            if(sNetworkConfigMap.get("enablePreconn") instanceof Boolean){
                myBuilder.enablePreconn((Boolean)sNetworkConfigMap.get("enablePreconn"));
            }
            if(sNetworkConfigMap.get("addPreconnPrefixes") instanceof String){
                myBuilder.addPreconnPrefixes((String)sNetworkConfigMap.get("addPreconnPrefixes"));
            }
            if(sNetworkConfigMap.get("setForcedQuicHints") instanceof String){
                myBuilder.setForcedQuicHints((String)sNetworkConfigMap.get("setForcedQuicHints"));
            }
        }

        // turbonet的附加配置：连接参数和dns标签
        {
            JSONObject jsonObj = new JSONObject();
            JSONObject conn = new JSONObject();
            JSONObject bdns = new JSONObject();
            try {
                conn.put("preconnect_first_start_delay", 500);
                conn.put("maintain_check_interval", 7210);
                jsonObj.put("conn", conn);
                bdns.put("label", "dcs");
                jsonObj.put("bdns", bdns);
                myBuilder.applyBaiduConfiguration(jsonObj.toString());
            } catch (JSONException e) {
                // On a JSON error only the stack trace is printed, and the engine is built without
                // this extra configuration.
                e.printStackTrace();
            }
        }

    }

    /**
     * Adjusts pinging for a single host on the already built engine, in addition to the hosts set
     * in the constructor.
     */
    public void enableSpdyPingByHost(String host, int pingSeconds, int lossCount) {
        mTurbonetEngine.enableSpdyPingByHost(host, pingSeconds, lossCount);
    }

    public void disableSpdyPingByHost(String host) {
        mTurbonetEngine.disableSpdyPingByHost(host);
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    /**
     * get请求，带上dcs公共请求头
     */
    public UrlRequest.Builder get(String url, DcsCallback callback) {
        // Callbacks run on directiveExecutor, so responses of successive GETs are handled one at a
        // time. The DCS headers are copied onto the builder here, while post leaves that to the
        // caller.
        UrlRequest.Builder requestBuilder = new UrlRequest.Builder(
                url,
                new DcsResponseCallback(callback),
                directiveExecutor,
                mTurbonetEngine)
                .setHttpMethod("GET");
        Map<String, String> headers = HttpConfig.getDCSHeaders();
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, headers.get(key));
        }

        return requestBuilder;
    }

    public UrlRequest.Builder post(String url, DcsCallback callback) {
        // Same as the three-argument post with no request body stream.
        return post(url, callback, null);
    }

    /**
     * post请求
     * @param syncOutputStream 请求体的输出流，可为null
     */
    public UrlRequest.Builder post(String url, DcsCallback callback, RequestBodyOutputStream syncOutputStream) {
        // The response callback is associated with the body stream before it is given to the
        // builder; post(url, callback) passes null here.
        DcsResponseCallback responseCallback = new DcsResponseCallback(callback);
        responseCallback.associateWithStream(syncOutputStream);
        UrlRequest.Builder requestBuilder = new UrlRequest.Builder(
                url,
                responseCallback,
                mExecutor,
                mTurbonetEngine)
                .setHttpMethod("POST");
        return requestBuilder;
    }

    /**
     * 通用请求网络方法
     */
    public UrlRequest.Builder getSimpleRequestBuilder(Object tag, String method, String url, Map<String, String> params, Map<String, String> headers,
                                                            final SimpleCallback callback) {
        // Query params are appended before the builder is created, because the URL is fixed at
        // construction; null params leave it unchanged.
        if (params != null) {
            url = CommonUtil.appendParams(url, params);
        }

        UrlRequest.Builder requestBuilder = new UrlRequest.Builder(
                url,
                new ResponseStreamCallbackForUrlRequest() {
                    @Override
                    public void onResponse(UrlRequest request, UrlResponseInfo urlResponseInfo, InputStream inputStream) {
                        callback.onResponse(new ResponseImpl(request, urlResponseInfo, inputStream));
                    }

                    @Override
                    public void onFail(UrlRequest request, UrlResponseInfo urlResponseInfo, UrlRequestException error) {
                        callback.onFailure(new CallImpl(request, urlResponseInfo), error);
                    }

                    @Override
                    public void onCancel(UrlRequest request, UrlResponseInfo urlResponseInfo) {
                        super.onCancel(request, urlResponseInfo);
                        callback.onCancel();
                    }

                    @Override
                    public void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, String s) throws Exception {
                        // Redirects are always followed without asking the caller.
                        urlRequest.followRedirect();
                    }
                },
                mExecutor,
                mTurbonetEngine);

        // Set on the builder so cancelByTag with the same tag can cancel this request later.
        requestBuilder.setTag(tag);
        requestBuilder.setHttpMethod(method);

        if (headers != null) {
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                requestBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return requestBuilder;
    }

    /**
     * 通过tag 取消对应的请求
     */
    public void cancelByTag(Object tag) {
        // A null tag is ignored rather than passed to the engine.
        if (tag != null && mTurbonetEngine != null) {
            mTurbonetEngine.cancelByTag(tag);
        }
    }

    /**
     * 通用的响应callback
     */
    private class DcsResponseCallback extends ResponseStreamCallbackForUrlRequest {
        /**
         * Passed to every DcsCallback method; nothing in this class assigns it, so it keeps its
         * default 0.
         */
        private int id;
        /**
         * Starts as DcsCallback.backDefaultCallBack, so a null constructor argument is replaced
         * and delivery still goes through doSuccess, doFail and doCancel.
         */
        private DcsCallback callback = DcsCallback.backDefaultCallBack;
        public DcsResponseCallback(DcsCallback callback) {
            if (callback != null) {
                this.callback = callback;
            }
        }

        @Override
        public void onResponse(UrlRequest request, UrlResponseInfo urlResponseInfo, InputStream inputStream) {
            CallInterface call = new CallImpl(request, urlResponseInfo);
            IHttpResponse response = new ResponseImpl(request, urlResponseInfo, inputStream);
            // A status outside 200–299 becomes a failure: for 404, onError gets an IOException
            // whose message ends in 404, along with code 404, and parseNetworkResponse is never
            // called.
            if (!response.isSuccessful()) {
                IOException ioException = new IOException("request failed , response's code is : " + urlResponseInfo.getHttpStatusCode());
                doFail(call, urlResponseInfo.getHttpStatusCode(),ioException, callback, id);
                return;
            }
            // parseNetworkResponse runs on this thread. Only its result is posted to onResponse;
            // if it throws, onError is posted instead.
            try {
                Object result = callback.parseNetworkResponse(response, id);
                doSuccess(result, callback, id);
            } catch (Exception e) {
                doFail(call, urlResponseInfo.getHttpStatusCode(),e, callback, id);
            }
        }

        /**
         * 底层请求失败时回调
         */
        @Override
        public void onFail(UrlRequest request, UrlResponseInfo urlResponseInfo, UrlRequestException error) {
            LogUtil.dc(TAG, "onFail()" + urlResponseInfo.getUrl());
            CallInterface call = new CallImpl(request, urlResponseInfo);
            // Failures reported by the engine pass on its UrlRequestException together with
            // whatever status code the response info holds.
            doFail(call, urlResponseInfo.getHttpStatusCode(), error, callback, id);
        }

        @Override
        public void onRedirectReceived(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, String s) throws Exception {
            LogUtil.dc(TAG, "onRedirectReceived()" + urlResponseInfo.getUrl());
            // Redirects are followed automatically here as well.
            urlRequest.followRedirect();
        }

        @Override
        public void onCancel(UrlRequest request, UrlResponseInfo urlResponseInfo) {
            // Cancellation reaches the caller only through onCancel; onAfter is not called, unlike
            // on success and failure.
            super.onCancel(request, urlResponseInfo);
            LogUtil.dc(TAG, "onCanceled()" + urlResponseInfo.getUrl());
            doCancel(callback);
        }
    }


    private void doSuccess(final Object response, final DcsCallback callback, final int id) {
        if (callback == null) return;
        // onResponse and then onAfter run together in one Runnable, so onAfter always comes right
        // after the result.
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response, id);
                callback.onAfter(id);
            }
        });
    }

    private void doFail(final CallInterface call, final int httpStatusCode, final Exception e, final DcsCallback callback, final int id) {
        if (callback == null) return;
        // Same order as doSuccess: onError with the status code, then onAfter.
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, httpStatusCode, id);
                callback.onAfter(id);
            }
        });
    }

    private void doCancel(final DcsCallback callback) {
        if (callback == null) {
            return;
        }

        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }

}
