/*
 * Shallow merge helper: it copies each top-level key of one JSON object into another.
 */
package com.baidu.duer.dcs.ces.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {


    /**
     * 从fromJsonObject复制到toJsonObject里
     *
     * @param fromJsonObject
     * @param toJsonObject
     */
    public static void putOriginToNewJsonObj(JSONObject fromJsonObject, JSONObject toJsonObject) {
        if (fromJsonObject == null || toJsonObject == null) {
            return;
        }
        try {
            if (fromJsonObject != null) {
                Iterator<String> infoIter = fromJsonObject.keys();
                while (infoIter.hasNext()) {
                    String key = infoIter.next();
                    toJsonObject.put(key, fromJsonObject.opt(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


}
