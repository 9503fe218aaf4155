/*
 * Stores one string in three places: a private SharedPreferences entry, a hidden file at the
 * external storage root, and the same file name in the app's external files directory. Only the
 * first two are read back. Each read gives an empty string when nothing is stored or the read
 * fails, and write errors are only logged.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存加密后的 uuid：SharedPreferences、sd 卡、应用的外部文件目录
 */
public class SaveUtil {
    private static final String PREFS_NAME = "UUIDData";
    private static final String KEY_UUID = "uuid";
    private static final String FILE_NAME = ".seltebex_texaspoker_uuid";

    public static void saveSharedPreferencesUUID(Context context, String value) {
        // commit writes synchronously, so the value is saved by the time this returns.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_UUID, value).commit();
    }

    public static String getSharedPreferencesUUID(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_UUID, "");
    }

    public static void saveSdcardUUID(Context context, String value) {
        writeFile(new File(Environment.getExternalStorageDirectory(), FILE_NAME), value);
    }

    public static String getSdcardValue(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        if (!file.exists()) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(file);
            // A single read call fills a buffer sized to the file, and only the bytes it reports
            // are decoded. An empty file (read returns -1) therefore gives an empty string.
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            in.close();
            return new String(bytes, 0, Math.max(read, 0), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void SaveExternalFilesUUID(Context context, String value) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, and then nothing is
        // written.
        if (dir != null) {
            writeFile(new File(dir, FILE_NAME), value);
        }
    }

    private static void writeFile(File file, String value) {
        try {
            // FileOutputStream truncates an existing file, so each save replaces the old value.
            OutputStream out = new FileOutputStream(file);
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
