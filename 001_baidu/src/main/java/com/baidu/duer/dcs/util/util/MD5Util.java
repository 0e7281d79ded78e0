/*
 * Hash helpers that return hex strings. md5 hashes a string's UTF-8 bytes as uppercase MD5, while
 * getFileMD5 opens a file and hands the stream to getStreamMD5 for lowercase MD5. sha256 returns
 * lowercase SHA-256 via byte2Hex. Failures are logged or printed and turned into empty or null
 * results instead of exceptions.
 */
package com.baidu.duer.dcs.util.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class MD5Util {
    private static final String TAG = "MD5Util";

    public static String md5(String string) {
        MessageDigest messageDigest;
        byte[] digestBytes;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            try {
                messageDigest.reset();
                // A null string throws NullPointerException here. If the encoding were rejected,
                // the update is skipped and the digest of empty input is returned.
                messageDigest.update(string.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtil.dc(TAG, "md5,", e);
            }
            digestBytes = messageDigest.digest();
            StringBuffer result = new StringBuffer();
            for (byte tmpByte : digestBytes) {
                // 0xFF & tmpByte makes the byte unsigned, and single digits get a leading zero:
                // 0x0A gives A, written as 0A, so each byte yields two characters.
                String tmpString = Integer.toHexString(0xFF & tmpByte)
                        .toUpperCase();
                if (tmpString.length() == 1) {
                    result.append("0");
                }
                result.append(tmpString);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.dcf(TAG, "md5,", e);
        }
        return "";
    }

    public static String getFileMD5(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        // Returns null for an empty path, a missing path or a directory; the stream is closed in
        // finally whatever getStreamMD5 returns.
        if (file == null || file.exists() == false || file.isFile() == false) {
            return null;
        }

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            return getStreamMD5(inputStream);
        } finally {
            CommonUtil.closeQuietly(inputStream);
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks but leaves closing it to the caller. An
     * exception while reading leaves sb empty, so the result is then an empty string.
     */
    public static String getStreamMD5(InputStream in) {
        StringBuffer sb = new StringBuffer();
        byte[] digestBytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                messageDigest.update(buf, 0, len);
            }
            digestBytes = messageDigest.digest();

            for (int i = 0; i < digestBytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1: 0x0A
                // becomes 0x10A, then 10a, then 0a.
                sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static String sha256(String string) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(string.getBytes("UTF-8"));
            result = byte2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0..255: for 0x05 toHexString returns 5, padded to 05, and for byte -1
            // it returns ff.
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }
}
