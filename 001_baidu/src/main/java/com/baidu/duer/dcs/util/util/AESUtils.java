package com.baidu.duer.dcs.util.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具(CBC, PKCS5Padding)
 */
public class AESUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    /**
     * 加密
     *
     * @param iv   向量, UTF-8字节补0或截取到16字节
     * @param key  秘钥(AES-128), UTF-8字节补0或截取到16字节
     * @param data 明文
     * @return 密文
     */
    public static byte[] encrypt(String iv, String key, byte[] data) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), BLOCK_SIZE);
        byte[] ivBytes = Arrays.copyOf(iv.getBytes("UTF-8"), BLOCK_SIZE);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher.doFinal(data);
    }
}
