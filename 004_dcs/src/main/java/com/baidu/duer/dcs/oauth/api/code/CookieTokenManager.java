/*
 * Keeps a browser-style cookie string next to the access-token data handled by the base manager.
 * The constructor loads the saved string, and both setCookies and storeTokenInfo save the new one.
 * Both then split it on ';' and copy the value of any BDUSS pair into PreferenceUtil under
 * "dueros_bduss".
 */
package com.baidu.duer.dcs.oauth.api.code;

import android.text.TextUtils;

import com.baidu.duer.dcs.oauth.api.AccessTokenBaseManager;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;

import java.util.HashMap;

public class CookieTokenManager extends AccessTokenBaseManager {

    private String cookies = "";

    public CookieTokenManager() {
        super();
        // Loads the previously saved cookie string, falling back to "" when nothing has been
        // stored yet.
        cookies = (String) OauthSPUtil.get(context,"cookies","");

    }

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        // Null or empty input returns early, so the saved cookies and the stored BDUSS stay
        // unchanged.
        if(TextUtils.isEmpty(cookies)){
            return;
        }
        this.cookies = cookies;
        OauthSPUtil.put(context,"cookies",this.cookies);

        String[] kvs = cookies.split(";");
        for (String kv : kvs) {
            int sepPosition = kv.indexOf('=');
            // A position above 0 skips pieces with no '=' or with an empty key. Only the key is
            // trimmed: "a=1; BDUSS=x=y" yields key " BDUSS", which trims to BDUSS, and value
            // "x=y".
            if (sepPosition > 0) {
                String key = kv.substring(0, sepPosition);
                String value = kv.substring(sepPosition+1, kv.length());
                if("BDUSS".equals(key.trim())){
                    PreferenceUtil.put(context,"dueros_bduss",value);
                }
            }
        }
    }

    @Override
    public void storeTokenInfo(HashMap<String, String> tokenMap) {
        super.storeTokenInfo(tokenMap);
        // The base class stores its token fields first. The cookies are replaced only when the map
        // carries a "cookies" entry, and they are parsed the same way as in setCookies.
        if (tokenMap.containsKey("cookies")) {
            this.cookies = tokenMap.get("cookies");
            OauthSPUtil.put(context,"cookies",this.cookies);

            String[] kvs = cookies.split(";");
            for (String kv : kvs) {
                int sepPosition = kv.indexOf('=');
                if (sepPosition > 0) {
                    String key = kv.substring(0, sepPosition);
                    String value = kv.substring(sepPosition+1, kv.length());
                    if("BDUSS".equals(key.trim())){
                        PreferenceUtil.put(context,"dueros_bduss",value);
                    }
                }
            }
        }
    }



}
