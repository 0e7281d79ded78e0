/*
 * Holds the string keys for the HTTP-request capability: one namespace, one directive name and two
 * event names, grouped in nested classes that the device module uses to route and label messages.
 */
package com.baidu.duer.dcs.devicemodule.httprequest;

import java.io.Serializable;

/**
 * 为DoHttpRequest的接口常量
 */
public class ApiConstants implements Serializable {
    public static final String NAMESPACE = "ai.dueros.device_interface.http";
    public static final String NAME = "DoHttpRequest";


    public static final class Directives {
        public static final class DoHttpRequest {
            /**
             * getSimpleName yields the nested class's own name, so each NAME equals its class
             * name, e.g. "DoHttpRequest"; renaming a nested class changes the name used in
             * messages.
             */
            public static final String NAME = DoHttpRequest.class.getSimpleName();
        }
    }

    public static final class Events {
        public static final class HttpRequestSucceeded {
            public static final String NAME = HttpRequestSucceeded.class.getSimpleName();
        }
        public static final class HttpRequestFailed {
            public static final String NAME = HttpRequestFailed.class.getSimpleName();
        }
    }
}
