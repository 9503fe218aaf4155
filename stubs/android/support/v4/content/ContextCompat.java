/*
 * Stand-in for the Android support library's ContextCompat (served only outside Maven Central),
 * on the platform's own API.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23 here, unlike the library's helper.
        return context.checkSelfPermission(permission);
    }
}
