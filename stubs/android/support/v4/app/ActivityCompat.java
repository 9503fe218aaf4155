/*
 * Stand-in for the Android support library's ActivityCompat (served only outside Maven Central),
 * on the platform's own API.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
