package com.baidu.duer.dcs.util.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具: 设备id, 关闭流, url参数
 */
public class CommonUtil {
    private static volatile String deviceId = "";
    private static volatile String standbyId = "";

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * 设备唯一id, 由DcsSdkBuilder.withDeviceId设置
     */
    public static String getDeviceUniqueID() {
        return deviceId;
    }

    public static void setStandbyId(String id) {
        standbyId = id;
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // 关闭失败不影响调用方
                }
            }
        }
    }

    /**
     * 把参数拼到url的query上
     */
    public static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /**
     * a=1&b=2 形式的参数解析成map
     */
    public static HashMap<String, String> decodeUrl(String query) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index <= 0) {
                continue;
            }
            try {
                result.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            } catch (Exception e) {
                LogUtil.wc("CommonUtil", "decodeUrl " + pair, e);
            }
        }
        return result;
    }

    public static String formatToDataTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }
}
