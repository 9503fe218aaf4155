/*
 * Encrypts and decrypts UTF-8 text with AES/ECB/PKCS5Padding, carrying the ciphertext as Base64
 * without line breaks. The public decrypt uses this class's key, and the key-taking methods also
 * serve AESUtilNew.
 */
package com.seltebex.texaspoker.aes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 旧版保存格式（没有 ARTRIXPOKER 标记）的 AES 解密；加解密结果为不换行的 Base64 文本
 */
public class AESUtil {
    private static final String KEY = "SeltebexTexasOld";

    public static String decrypt(String data) throws Exception {
        return decrypt(KEY, data);
    }

    static String encrypt(String key, String data) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8")),
                Base64.NO_WRAP);
    }

    static String decrypt(String key, String data) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * Builds a new Cipher on every call. init throws unless the key string's UTF-8 bytes number
     * 16, 24 or 32.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher;
    }
}
