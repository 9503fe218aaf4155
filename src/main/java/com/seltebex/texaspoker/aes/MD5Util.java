/*
 * Hashes a string's UTF-8 bytes with MD5 and turns any checked failure into an
 * IllegalStateException.
 */
package com.seltebex.texaspoker.aes;

import java.security.MessageDigest;

public class MD5Util {
    /**
     * 字符串的 MD5，32 位小写十六进制
     */
    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each of the 16
                // bytes gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
