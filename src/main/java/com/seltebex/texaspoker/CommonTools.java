/*
 * Gates debug logging behind the static isDebug flag, and checks whether a package is installed by
 * asking the package manager for its info.
 */
package com.seltebex.texaspoker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CommonTools {
    public static boolean isDebug = false;
    public static void logDebug(String tag, String msg){
        if(isDebug) {
            Log.d(tag, msg);
        }
    }
    public static boolean isApkAvailable(Context context, String packagename) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        }catch (PackageManager.NameNotFoundException e) { }
        // A lookup that throws NameNotFoundException leaves packageInfo null, so a missing package
        // returns false.
        if (packageInfo == null) {
            return false;
        } else { return true; }
    }
}
