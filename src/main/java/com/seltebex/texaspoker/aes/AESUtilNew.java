/*
 * Runs encryption and decryption through AESUtil's key-taking methods, but with this class's own
 * key.
 */
package com.seltebex.texaspoker.aes;

/**
 * 新版保存格式（ARTRIXPOKER 标记）的 AES 加解密，密钥与旧版不同
 */
public class AESUtilNew {
    private static final String KEY = "ArtrixPokerUUID1";

    public static String encrypt(String data) throws Exception {
        return AESUtil.encrypt(KEY, data);
    }

    public static String decrypt(String data) throws Exception {
        return AESUtil.decrypt(KEY, data);
    }
}
