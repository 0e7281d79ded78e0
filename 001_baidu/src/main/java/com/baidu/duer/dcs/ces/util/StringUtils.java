package com.baidu.duer.dcs.ces.util;

import com.baidu.duer.dcs.ces.config.CesConfig;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {
    private static final boolean DEBUG_ENABLED = CesConfig.DEBUG;

    /**
     * Reads the whole stream as text in the platform default charset, drops one leading byte order
     * mark and always closes the stream; null input or a failure returns null.
     */
    public static String readString(InputStream inputStream) {
        try {
            byte[] result = readBytes(inputStream);
            if(result == null) {
                return null;
            }
            String string = new String(result);
            // U+FEFF at the start would otherwise stay glued to the first character of the text.
            if (string != null && string.startsWith("\ufeff")) {
                string = string.substring(1);
            }
            return string;
        } catch (Exception e) {
            LogUtil.dc("StringUtils"," getStringFromInput exception: ",e);
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Leaves the stream open for the caller; returns null only for null input and an empty array
     * for an empty stream.
     */
    public static byte[] readBytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int len;
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                if ((len = inputStream.read(buffer, 0, buffer.length)) == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, len);
            } catch (IOException e) {
                if (DEBUG_ENABLED) {
                    e.printStackTrace();
                }
                break;
            }
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            if (DEBUG_ENABLED) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
