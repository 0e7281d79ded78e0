/*
 * Holds process-wide speech-recognition settings in mutable static fields and turns them, with
 * per-call connection arguments, into a new parameter map for the recognition engine. Callers set
 * the static fields first, and getAsrParam reads their current values on every call, so a later
 * change affects only maps built afterwards. Optional file paths, keyword corpora and the proxy
 * are added only when non-empty, while the log, decoder and punctuation entries are always
 * written.
 */
package com.baidu.dcs.acl;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.config.DcsValues;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;

public class AsrParam {

    public static String ASR_VAD_RES_FILE_PATH;
    public static String ASR_OFFLINE_ENGINE_DAT_FILE_PATH;
    public static int ASR_OFFLINE_PUNCTUATION_SETTING_VALUE = 0;
    public static int ASR_DECODER = 0;
    public static String ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH;
    public static boolean DISABLE_PUNCTUATION = false;
    public static boolean ENABLE_SPEECH_LOG = false;
    public static boolean ASR_OFFLINE_VAD_LONG = false;
    /**
     * 离线识别联系人信息，设置之后才会识别联系人。
     */
    public static String ASR_OFFLINE_CONTACTS;
    /**
     * 离线识别app名字，，设置之后才会识别app名字。
     */
    public static String ASR_OFFLINE_APPNAMES;

    /**
     * Builds a new map on each call: pid, key, client id and compression type are copied in
     * unchanged, and the device unique ID is added as the decoder-server uid.
     */
    public static HashMap<String, Object> getAsrParam(int pid,
                                                      String clientId,
                                                      String proxyIp,
                                                      int proxyPort,
                                                      int pcmCompressionType, boolean asrOnly, String aiKey) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The speech log flag sets both the engine's log_level entry and the global LogUtil level,
        // so turning it on changes logging for the whole process, not just this map.
        if (ENABLE_SPEECH_LOG) {
            params.put("log_level", 6);
            LogUtil.setLogLevel(2);
        } else {
            params.put("log_level", 0);
            LogUtil.setLogLevel(7);
        }
        params.put("decoder-server.url", HttpConfig.getACLAsrUrl());
        params.put("pid", pid);
        params.put("key", aiKey);
        params.put("dumi_client_id", clientId);
        params.put("audio_compression_type", pcmCompressionType);
        params.put("decoder", ASR_DECODER);
        if (ASR_DECODER == 1) {
            params.put("tiny-early-return-vuale", 1300);
            // asrMode 3: upload offline keyword corpora; asrMode 2: long VAD endpoint
            if (DcsValues.asrMode == 3) {
                // The two arrays stay index-aligned, with type "1" paired with the contacts corpus
                // and "2" with the app names; for example, with only app names set, both arrays
                // hold one entry, "2" and the names string.
                JSONArray kwsType = new JSONArray();
                JSONArray kwsCorpus = new JSONArray();
                if (!TextUtils.isEmpty(ASR_OFFLINE_CONTACTS)) {
                    kwsType.put("1");
                    kwsCorpus.put(ASR_OFFLINE_CONTACTS);
                }

                if (!TextUtils.isEmpty(ASR_OFFLINE_APPNAMES)) {
                    kwsType.put("2");
                    kwsCorpus.put(ASR_OFFLINE_APPNAMES);
                }
                // When neither corpus is set, no kws keys are written at all rather than empty
                // arrays.
                if (kwsType.length() != 0) {
                    params.put("kws_upload_type", kwsType);
                    params.put("kws_upload_corpus", kwsCorpus);
                }
            } else if (DcsValues.asrMode == 2 &&
                    ASR_OFFLINE_VAD_LONG) {
                params.put("vad.endpoint-timeout", 1300);
            }
        }
        // The agent URL is added only when both parts are usable; a blank IP or a port of zero or
        // less leaves the map without a proxy entry.
        if (!TextUtils.isEmpty(proxyIp) && proxyPort > 0) {
            params.put("decoder-server.agent.url", "http://" + proxyIp + ":" + proxyPort);
        }
        if (!TextUtils.isEmpty(ASR_VAD_RES_FILE_PATH)) {
            params.put("vad.res-file", ASR_VAD_RES_FILE_PATH);
        }
        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_DAT_FILE_PATH)) {
            params.put("asr-base-file-path", ASR_OFFLINE_ENGINE_DAT_FILE_PATH);
        }
        params.put("tiny-punctuation-value", ASR_OFFLINE_PUNCTUATION_SETTING_VALUE);
        params.put("disable-punctuation", DISABLE_PUNCTUATION);

        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH)) {
            params.put("license-file-path", ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH);
        }
        params.put("contact", true);
        params.put("decoder-server.uid", CommonUtil.getDeviceUniqueID());

        return params;
    }

}
