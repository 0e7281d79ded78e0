package com.baidu.duer.dcs.components.httpagent;

import com.baidu.duer.dcs.basiclibs.turbonet.TurbonetRequestImpl;
import com.baidu.duer.dcs.util.http.IHttpAgent;

/**
 * 提供sdk唯一的网络请求实现(turbonet)
 */
public class HttpRequestFactory {
    private static volatile IHttpAgent httpAgent;

    public static IHttpAgent getHttpAgent() {
        if (httpAgent == null) {
            synchronized (HttpRequestFactory.class) {
                if (httpAgent == null) {
                    httpAgent = new TurbonetRequestImpl();
                }
            }
        }
        return httpAgent;
    }
}
