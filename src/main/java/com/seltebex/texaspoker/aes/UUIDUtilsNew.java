/*
 * Builds a per-device identifier, stores it as a tagged, checksummed, encrypted record and reads
 * it back. getUUID hashes "android" plus the Android ID into a name-based UUID. saveUUID wraps
 * that UUID in JSON, encrypts it with AESUtilNew, and writes the record to shared preferences, to
 * the sdcard when write permission is held, and to external files. getCheckUUIDNew reads shared
 * preferences first and the sdcard second, picks a parser by the tag prefix, and falls back to a
 * freshly computed getUUID whenever nothing parses.
 */
package com.seltebex.texaspoker.aes;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.PermissionsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

public class UUIDUtilsNew {
    /**
     * The prefix marks records written in the AESUtilNew format; records without it are parsed
     * with the older AESUtil.
     */
    public final static String AESNEWTAG = "ARTRIXPOKER";
    /**
     * The context is not used; the JSON depends only on the map.
     */
    private static String getJson(Context context,
                                  HashMap<String, String> maps) {
        return JsonUtil.createJson(maps);
    }

    public static String getJson(Context context) {
        HashMap<String, String> maps = new HashMap<String, String>();
        String uuid = getUUID(context);
        CommonTools.logDebug("UnityPlugin", "getJsonuuid:" + uuid);
        // An empty UUID leaves the map empty, so JSON without a "uuid" key is still produced.
        if (!TextUtils.isEmpty(uuid)) {
            maps.put("uuid", uuid);
        }
        return getJson(context, maps);
    }

    /**
     * Returns null for empty input or when encryption throws, and callers treat either as nothing
     * to save.
     */
    private static String getAESJson(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        String aesStr = null;
        try {
            aesStr = AESUtilNew.encrypt(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesStr;
    }


    /**
     * 获取加密算法的字符串
     */
    public static String getMd5JsonNew(Context context, String json) {
        CommonTools.logDebug("UnityPlugin", "getMd5Json:" + json);
        String aesStr = getAESJson(context, json);
        CommonTools.logDebug("UnityPlugin", "getAESJson:" + aesStr);
        if (TextUtils.isEmpty(aesStr)) {
            return null;
        }
        String md5Str = MD5Util.getMD5Str(aesStr);
        CommonTools.logDebug("UnityPlugin", "getMD5Str:" + md5Str);
        // The stored layout is tag, then checksum, then ciphertext; parseUUIDNew undoes it by
        // stripping the tag and splitting at character 32.
        String resualt = md5Str + aesStr;
        return AESNEWTAG + resualt;

    }

    //保存uuid
    public static void saveUUID(Context context) {
        String json = getJson(context);
        saveUUID(context, json);
    }

    /**
     * 保存uuid
     */
    private static void saveUUID(Context context, String json) {
        // A null or empty record skips every write, so a failed encryption stores nothing.
        String saveStr = getMd5JsonNew(context, json);
        if (!TextUtils.isEmpty(saveStr)) {
            CommonTools.logDebug("UnityPlugin", "saveUUID:" + saveStr);
            SaveUtil.saveSharedPreferencesUUID(context, saveStr);
            if(PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                SaveUtil.saveSdcardUUID(context, saveStr);
            }
            // The external-files copy is written with no permission check, unlike the sdcard copy.
            SaveUtil.SaveExternalFilesUUID(context, saveStr);
        }

    }

    /**
     * 解析得到UUID
     */
    private static String parseUUID(Context context, String uniqueIdAES) {
        String uuid = null;
        // This sits outside the try block, so input shorter than 32 characters throws
        // StringIndexOutOfBoundsException to the caller.
        String md5String = uniqueIdAES.substring(0, 32);
        String encodeStr = uniqueIdAES.substring(32);
        String cureentMd5 = MD5Util.getMD5Str(encodeStr);
        // A checksum mismatch leaves uuid null without decrypting.
        if (md5String.equals(cureentMd5)) {
            try {
                String json = AESUtil.decrypt(encodeStr);
                if (TextUtils.isEmpty(json)) {
                    uuid = null;
                } else {
                    HashMap<String, String> maps = JsonUtil.parseJson(json);
                    if (maps != null && maps.containsKey("uuid")) {
                        uuid = maps.get("uuid");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uuid;

    }

    private static String parseUUIDNew(Context context, String uniqueIdAES) {
        // Removes the 11-character tag; for example "ARTRIXPOKER" + 32 checksum characters +
        // ciphertext leaves checksum + ciphertext.
        String newString = uniqueIdAES.substring(AESNEWTAG.length());
        String uuid = null;
        String md5String = newString.substring(0, 32);
        String encodeStr = newString.substring(32);
        String cureentMd5 = MD5Util.getMD5Str(encodeStr);
        if (md5String.equals(cureentMd5)) {
            try {
                String json = AESUtilNew.decrypt(encodeStr);
                if (TextUtils.isEmpty(json)) {
                    uuid = null;
                } else {
                    HashMap<String, String> maps = JsonUtil.parseJson(json);
                    if (maps != null && maps.containsKey("uuid")) {
                        uuid = maps.get("uuid");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uuid;

    }
    /**
     * 出厂uuid
     */
    public static String getUUID(Context context) {
        String androidid = UniqueIdUtil.getAndroidId(context);
        if (TextUtils.isEmpty(androidid)) {
            // Without an Android ID the seed comes from getRandomUUID instead.
            androidid = UniqueIdUtil.getRandomUUID();
        }
        androidid = "android" + androidid;
        try {
            // nameUUIDFromBytes is deterministic, so the same Android ID always yields the same
            // UUID.
            UUID uuid = UUID.nameUUIDFromBytes(androidid
                    .getBytes("UTF-8"));
            androidid = uuid.toString();
            androidid = androidid.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return androidid;
    }

    public static String getCheckUUIDNew(Context context) {
        String uuid = "";
        // Shared preferences take priority; the sdcard is consulted only when this value is empty.
        String uniqueIdAES = SaveUtil.getSharedPreferencesUUID(context);
        if (!TextUtils.isEmpty(uniqueIdAES)) {
            if(uniqueIdAES.startsWith(AESNEWTAG)){
                uuid = parseUUIDNew(context, uniqueIdAES);
            }else{
                uuid = parseUUID(context, uniqueIdAES);
            }
            // A corrupt or mismatched record falls back to recomputing the UUID rather than
            // returning empty, and nothing is written back.
            if(TextUtils.isEmpty(uuid)){
                uuid = getUUID(context);
            }
        } else {
            String sdCardUniqueIdAES = "";
            if(PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                sdCardUniqueIdAES = SaveUtil.getSdcardValue(context);
            }
            if (!TextUtils.isEmpty(sdCardUniqueIdAES)) {
                if(sdCardUniqueIdAES.startsWith(AESNEWTAG)){
                    uuid = parseUUIDNew(context, sdCardUniqueIdAES);
                }else{
                    uuid = parseUUID(context, sdCardUniqueIdAES);
                }
                if(TextUtils.isEmpty(uuid)){
                    uuid = getUUID(context);
                }
            } else {
                uuid = getUUID(context);
            }
        }
        return uuid;
    }
}
