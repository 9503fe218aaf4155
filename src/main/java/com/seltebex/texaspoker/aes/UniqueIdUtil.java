/*
 * Supplies two identifiers: the device's ANDROID_ID setting, and a new random UUID string on each
 * call.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class UniqueIdUtil {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }
}
