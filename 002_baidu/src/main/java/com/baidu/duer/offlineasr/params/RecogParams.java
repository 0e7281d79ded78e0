/*
 * Builds the key/value parameter map for the offline speech recognizer from an ASROffLineConfig.
 * getRecogParams starts from the credentials chosen by addAppInfo, adds fixed engine settings,
 * then settings that depend on the recognition type, sample rate, slots, license and grammar.
 * Last, it copies the config's own params map over the result, so any caller-supplied key replaces
 * the value set earlier.
 */
package com.baidu.duer.offlineasr.params;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.asroffline.ASROffLineConfig;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;
import java.util.Map;

public class RecogParams {

    private static final int XIAODU_VOICEDUER_PID = 708;
    private static final String VOICE_SERFILE_PATH = "assets://duervoice_license.txt";

    public static Map<String, Object> getRecogParams(AsrType asrType, ASROffLineConfig asrOffLineConfig) {
        Map<String, Object> params = new HashMap<>();

        // Credentials go in first, so any later put with the same key, including the caller's
        // params, wins over them.
        params.putAll(addAppInfo(asrOffLineConfig));

        params.put("decoder-server.app", "com.baidu.robot");
        params.put("decoder-server.uid", CommonUtil.getDeviceUniqueID());
        params.put("decoder-server-fun.contact", true);
        params.put("auth", false);
        params.put("contact", true);
        // The sample key is added only for a non-16000 rate; for example, 8000 adds sample=8000,
        // while 16000 adds nothing.
        if (asrOffLineConfig.sampleRate != 16000) {
            params.put("sample", asrOffLineConfig.sampleRate);
        }
        // AUTO uses dnn voice detection with early return; every other type uses touch detection
        // without it.
        if (asrType == AsrType.AUTO) {
            params.put("vad", "dnn");
            params.put("decoder-server-fun.early-return", true);
        } else {
            params.put("vad", "touch");
            params.put("decoder-server-fun.early-return", false);
        }
        // The engine pulls audio from this static factory method
        params.put("infile", "#com.baidu.duer.offlineasr.stream.InputStreamHelper.createAudioInputStream()");

        if (asrOffLineConfig.offlineAsrSlots != null) {
            String slotData = asrOffLineConfig.offlineAsrSlots.toString();
            // A slot object whose toString gives an empty string adds no slot-data key.
            if (!TextUtils.isEmpty(slotData)){
                params.put("slot-data", slotData);
            };
        }

        // Without a configured certificate, the license path falls back to the bundled asset.
        if (!TextUtils.isEmpty(asrOffLineConfig.asrCertificate)) {
            params.put("license-file-path", asrOffLineConfig.asrCertificate);
        } else {
            params.put("license-file-path", VOICE_SERFILE_PATH);
        }
        String grammerPath = asrOffLineConfig.grammerPath;
        if (!TextUtils.isEmpty(grammerPath)) {
            params.put("grammar", grammerPath);
        }
        params.put("kws-type", 2);
        params.put("decoder", 1);
        params.put("pid", XIAODU_VOICEDUER_PID);
        params.put("nlu", "enable");

        // Entries are applied last, so a caller passing, say, vad=touch overrides the type-based
        // choice above.
        if(asrOffLineConfig.params != null) {
            for(Map.Entry<String, Object> entry: asrOffLineConfig.params.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
                LogUtil.dc("key= " + entry.getKey() + " and value= " + entry.getValue());
            }
        }
        return params;
    }

    /*
     * 增加app相关信息
     */
    private static Map<String, Object> addAppInfo(ASROffLineConfig asrOffLineConfig) {
        Map<String, Object> params = new HashMap<>();

        // All three config credentials must be non-empty; otherwise they are read from the
        // application manifest metadata instead.
        if (!TextUtils.isEmpty(asrOffLineConfig.asrAppId)
                && !TextUtils.isEmpty(asrOffLineConfig.asrAppKey)
                && !TextUtils.isEmpty(asrOffLineConfig.asrSecretKey)) {
            params.put("appid", asrOffLineConfig.asrAppId);
            params.put("key", asrOffLineConfig.asrAppKey);
            params.put("secret", asrOffLineConfig.asrSecretKey);
        } else {
            int app_id_int = 0;
            String api_key = "";
            String secret_key = "";
            try {
                ApplicationInfo info = SystemServiceManager.getAppContext().getPackageManager()
                        .getApplicationInfo(SystemServiceManager.getAppContext().getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    // Bundle.getInt returns 0 when the key is absent, which is why 0 counts as
                    // missing below.
                    app_id_int = bundle.getInt("com.baidu.speech.APP_ID");
                    api_key = bundle.getString("com.baidu.speech.API_KEY");
                    secret_key = bundle.getString("com.baidu.speech.SECRET_KEY");
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If any value is missing, the returned map is empty and no credential keys are set
            // unless the caller's params supply them.
            if (app_id_int == 0 || TextUtils.isEmpty(api_key) || TextUtils.isEmpty(secret_key)) {
                return params;
            } else {
                // The manifest stores the id as an int, but the engine receives it as a string, so
                // 123 becomes "123".
                String app_id = app_id_int + "";
                params.put("appid", app_id);
                params.put("key", api_key);
                params.put("secret", secret_key);
            }
        }
        return params;

    }
}
