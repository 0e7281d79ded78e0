package com.baidu.duer.dcs.ces.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 将newParam合并到oldParam。
     */
    public static void merge(JSONObject newParam, JSONObject oldParam) {
        if (newParam == null || oldParam == null) {
            return;
        }
        try {
            if (newParam != null) {
                Iterator iterator = newParam.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    oldParam.put(key, newParam.opt(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
