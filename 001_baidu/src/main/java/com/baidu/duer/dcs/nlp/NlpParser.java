/*
 * Wraps the native NLP library. The constructor places dictionary and template files under the
 * app's files directory and initializes the library with them and with the contacts and apps
 * strings. parse turns a query into the library's result text, and release frees the native side.
 * All text crosses the native boundary as GBK bytes.
 */
package com.baidu.duer.dcs.nlp;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.nlp.NlpJNI;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NLP解析器
 */

class NlpParser {

    private NlpJNI jni;

    public NlpParser(String contacts, String apps) {
        jni = new NlpJNI();
        Context context = SystemServiceManager.getAppContext();
        final String dictPath = context.getFilesDir() + "/" + "nlp/dict.dat";
        final String templatePath = context.getFilesDir() + "/" + "nlp/template.dat";
        // If either fileCopy call throws, the constructor returns before quinitJNI, and getParser
        // still keeps the object.
        try {
            NlpUtils.fileCopy(context, "assets://nlp/dict.dat", dictPath);
            NlpUtils.fileCopy(context, "assets://nlp/template.dat", templatePath);
        } catch (Exception e) {
            LogUtil.ec("NlpParser", "copy assets files failed, ex: " + e);
            return;
        }
        try {
            // Built only for the log line; a JSONException is logged and initialization continues.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("template", templatePath)
                    .put("dictionary", dictPath)
                    .put("contacts", contacts)
                    .put("apps", apps);
            LogUtil.dc("NlpParser", "params: " + jsonObject.toString());
        } catch (JSONException e) {
            LogUtil.wc("NlpParser", "create JSONObject failed, ex: " + e);
        }
        int code = jni.quinitJNI(templatePath, dictPath, toGbkBytes(contacts), toGbkBytes(apps));
        LogUtil.dc("NlpParser", "init: " + code + " version: " + jni.quveriosnJNI());
    }

    public String parse(String value) throws Exception {
        // Null or empty input returns null without native calls, and NlpTask then posts null as
        // the result.
        if (!TextUtils.isEmpty(value)) {
            byte[] data = jni.quparseJNI(toGbkBytes(value));
            return new String(data, "GBK");
        }
        return null;
    }

    public void release() {
        int result = jni.qufreeJNI();
        LogUtil.dc("NlpParser", "release: " + result);
    }

    /**
     * Null input, or a runtime without GBK, yields an empty array rather than null.
     */
    private static byte[] toGbkBytes(String string) {
        try {
            if (string != null) {
                return string.getBytes("GBK");
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.ec("NlpParser", "getGbkBytes failed, ex: " + e + " for string: " + string);
        }
        return new byte[0];
    }
}
