package com.baidu.duer.dcs.ces.util;

import com.baidu.duer.dcs.ces.config.CesConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final boolean DEBUG_ENABLED = CesConfig.DEBUG;

    /**
     * Returns the digest as 32 hex characters, two per byte, with no separator.
     */
    public static String md5(byte[] bytes, boolean isUpper) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            return toHex(messageDigest.digest(), "", isUpper);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence is treated as unrecoverable.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes, String separator, boolean isUpperCase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toHexString(0xFF & b);
            if (isUpperCase) {
                s = s.toUpperCase();
            }
            // Integer.toHexString drops the leading zero, e.g. byte 0x0a gives "a", padded here to
            // "0a".
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s).append(separator);
        }
        return sb.toString();
    }
}
