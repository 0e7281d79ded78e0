/*
 * Builds the parameter map for the speech recognizer from the call arguments plus public static
 * settings, which callers must set before calling getAsrParam. The static values are read on each
 * call, so later changes only affect maps built afterwards.
 */
package com.baidu.dcs.acl;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;

/**
 * ACL识别参数配置
 */

public class AsrParam {

    /*　离线参数配置 */
    /**
     * VAD资源文件路径
     */
    public static String ASR_VAD_RES_FILE_PATH = null;
    /**
     * 离线识别引擎路径
     */
    public static String ASR_OFFLINE_ENGINE_DAT_FILE_PATH = null;
    /**
     * 离线解码license文件路径
     */
    public static String ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH = null;

    /**
     * 离线标点设置值
     */
    public static int ASR_OFFLINE_PUNCTUATION_SETTING_VALUE = 0;

    /**
     * 离线长语音设置：
     * true:在离线识别时使用长语音VAD参数
     */
    public static boolean ASR_OFFLINE_VAD_LONG = false;

    /**
     * 离线识别引擎，0：在线，1：离线
     */
    public static int ASR_DECODER = 0;

    /**
     * 去标点功能，true设置离线返回结果不返回标点
     */
    public static boolean DISABLE_PUNCTUATION = false;

    /**
     * speech 日志开关，true时LogUtil级别为2，false时为7
     */
    public static boolean ENABLE_SPEECH_LOG = false;

    /**
     * 输入参数：
     *
     * @param pid                产品id
     * @param clientId           client_id
     * @param proxyIp            代理ip
     * @param proxyPort          代理端口
     * @param pcmCompressionType 压缩格式
     * @param asrOnly            未使用
     * @param key                key
     */
    public static HashMap<String, Object> getAsrParam(int pid, String clientId, String proxyIp, int proxyPort,
                                                      int pcmCompressionType, boolean asrOnly, String key) {
        HashMap<String, Object> iAcousticSourceMap = new HashMap<>();
        // One flag sets both the engine log level in the map and the global LogUtil level: enabled
        // gives 6 and 2, and disabled gives 0 and 7.
        if (ENABLE_SPEECH_LOG) {
            iAcousticSourceMap.put("log_level", 6);
            LogUtil.setLogLevel(2);
        } else {
            iAcousticSourceMap.put("log_level", 0);
            LogUtil.setLogLevel(7);
        }

        // The recognition URL is read from HttpConfig when the map is built, not stored here.
        iAcousticSourceMap.put("decoder-server.url", HttpConfig.getACLAsrUrl());
        iAcousticSourceMap.put("pid", pid);
        iAcousticSourceMap.put("key", key);
        iAcousticSourceMap.put("dumi_client_id", clientId);
        // 压缩格式
        iAcousticSourceMap.put("audio_compression_type", pcmCompressionType);

        // 引擎配置
        iAcousticSourceMap.put("decoder", ASR_DECODER);

        // 离线长语音设置
        if (ASR_DECODER == 1 && ASR_OFFLINE_VAD_LONG) {
            iAcousticSourceMap.put("vad.endpoint-timeout", 1300);
            iAcousticSourceMap.put("tiny-early-return-vuale", 130);
        }
        if (!TextUtils.isEmpty(proxyIp) && proxyPort > 0) {
            iAcousticSourceMap.put("decoder-server.agent.url", "http://" + proxyIp + ":" + proxyPort);
        }
        // File paths are added only when non-empty, whereas the two punctuation values are put on
        // every call.
        if (!TextUtils.isEmpty(ASR_VAD_RES_FILE_PATH)) {
            iAcousticSourceMap.put("vad.res-file", ASR_VAD_RES_FILE_PATH);
        }
        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_DAT_FILE_PATH)) {
            iAcousticSourceMap.put("asr-base-file-path", ASR_OFFLINE_ENGINE_DAT_FILE_PATH);
        }
        iAcousticSourceMap.put("tiny-punctuation-value", ASR_OFFLINE_PUNCTUATION_SETTING_VALUE);
        iAcousticSourceMap.put("disable-punctuation", DISABLE_PUNCTUATION);

        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH)) {
            iAcousticSourceMap.put("license-file-path", ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH);
        }
        iAcousticSourceMap.put("contact", true);

        // The device's unique id is sent as the decoder uid.
        iAcousticSourceMap.put("decoder-server.uid", CommonUtil.getDeviceUniqueID());
        return iAcousticSourceMap;
    }
}
