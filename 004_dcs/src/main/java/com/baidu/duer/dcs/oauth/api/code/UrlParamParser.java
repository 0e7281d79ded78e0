/*
 * Parses the query string and the fragment of a callback URL into one name-to-value map.
 */
package com.baidu.duer.dcs.oauth.api.code;

import com.baidu.duer.dcs.util.util.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UrlParamParser {
    /**
     * 根据url解析出参数
     * @param url 带参数的url
     * @return HashMap<String,String> <参数名,参数值>
     */
    public static HashMap<String, String> parseUrlParams(String url) {
        URL parsedUrl = null;
        try {
            // Swaps "bdconnect" for "http" everywhere in the string, so that java.net.URL accepts
            // the scheme instead of throwing MalformedURLException.
            url = url.replace("bdconnect", "http");
            parsedUrl = new URL(url);
            HashMap<String, String> result = CommonUtil.decodeUrl(parsedUrl.getQuery());
            // Fragment values are added last, so they override query values that have the same
            // name.
            result.putAll(CommonUtil.decodeUrl(parsedUrl.getRef()));
            return result;
        } catch (MalformedURLException e) {
        }
        return new HashMap<String, String>();
    }

}
