package com.baidu.duer.dcs.ces.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密, 用于按IP上传CES日志.
 */
public class RSAUtils {
    /**
     * 设置项: 日志服务的 RSA 公钥(X.509, Base64), 由应用设置; 为空时无法加密.
     */
    public static String publicKey = "";

    /**
     * 按密钥长度分段(PKCS#1 填充)加密
     *
     * @return 密文的 Base64 文本(无换行)
     */
    public static byte[] encryptByPublicKey(byte[] data) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = cipher.getOutputSize(1) - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return Base64.encode(out.toByteArray(), Base64.NO_WRAP);
    }
}
