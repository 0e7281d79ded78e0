package com.baidu.duer.dcs.util.http;

import android.os.Build;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 网络配置: 服务端地址, 鉴权信息和请求头
 */
public class HttpConfig {
    public static final String DCS_HOST_DUEROS = "dcs.example";
    public static final String ACL_HOST_DUEROS = "acl.example";
    public static final String DBP_HOST_DUEROS = "dbp.example";
    public static final String ACL_OPEN_HOST_DUEROS = "acl-open.example";

    /**
     * 各服务的地址, 默认是代码中写的地址; 运行时可指向其它服务器
     */
    public static String API_HOST = "https://api.example";
    public static String SERVICE_HOST = "https://service.example";
    public static String CES_HOST = "https://ces.example";
    public static String CES_IP_HOST = "http://203.0.113.2";
    public static String DEVICE_API_HOST = "https://device-api.example";

    public static String URL_STATISTICS = CES_HOST + "/saiya/log";

    private static final String EVENTS_PATH = "/dcs/v1/events";
    private static final String DIRECTIVES_PATH = "/dcs/v1/directives";
    private static final String PING_PATH = "/dcs/v1/ping";
    private static final String ACL_ASR_PATH = "/v2/asr";
    private static final String ACL_EVENT_PATH = "/v2/events";

    private static String dcsEndpoint = "https://" + DCS_HOST_DUEROS;
    private static String aclEndpoint = "https://" + ACL_HOST_DUEROS;

    private static volatile String accessToken = "";
    public static volatile String BDUSS = "";
    public static String globalDebugBotId;
    public static String PRODUCT_VERSION = "";

    /**
     * SetEndpoint(puffer)下发的参数
     */
    public static String PUFFER_ASR_URL = "";
    public static String PUFFER_dcsLCUrl = "";
    public static int PUFFER_dcsLCPidType = 0;
    public static int PUFFER_isSslSocket = 0;

    public static void setDCSEndpoint(String endpoint) {
        dcsEndpoint = endpoint;
    }

    public static void setACLEndpoint(String endpoint) {
        aclEndpoint = endpoint;
    }

    public static String getEventsUrl() {
        return dcsEndpoint + EVENTS_PATH;
    }

    public static String getDirectivesUrl() {
        return dcsEndpoint + DIRECTIVES_PATH;
    }

    public static String getPingUrl() {
        return dcsEndpoint + PING_PATH;
    }

    public static String getACLAsrUrl() {
        return aclEndpoint + ACL_ASR_PATH;
    }

    public static String getACLEventUrl() {
        return aclEndpoint + ACL_EVENT_PATH;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token == null ? "" : token;
    }

    public static void setBDUSS(String bduss) {
        BDUSS = bduss == null ? "" : bduss;
    }

    public static String getUserAgent() {
        String userAgent = "DcsSdk/" + DcsGlobalConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
        if (!TextUtils.isEmpty(PRODUCT_VERSION)) {
            userAgent += " product/" + PRODUCT_VERSION;
        }
        return userAgent;
    }

    /**
     * DCS请求头: 鉴权, 设备id, UA, 每个请求一个logid
     */
    public static Map<String, String> getDCSHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("dueros-device-id", CommonUtil.getDeviceUniqueID());
        headers.put("User-Agent", getUserAgent());
        headers.put("saiyalogid", UUID.randomUUID().toString());
        return headers;
    }

    /**
     * multipart请求的请求头, 带分隔符
     */
    public static Map<String, String> getDCSHeaders(String boundary) {
        Map<String, String> headers = getDCSHeaders();
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        return headers;
    }
}
