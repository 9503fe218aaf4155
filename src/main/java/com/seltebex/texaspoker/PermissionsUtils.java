/*
 * Checks and requests runtime permissions for the Unity activity, treating an empty name or a
 * device below Android M (API 23) as already granted. isPermissionGranter checks and, when needed,
 * starts a request. hasPermission only checks. requestPermission hands the request to a
 * PermissionFragment, whose result reaches Unity later as a message.
 */
package com.seltebex.texaspoker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class PermissionsUtils {

    //判断是否有权限，没有的话去申请
    public static boolean isPermissionGranter(String permission) {
        if(TextUtils.isEmpty(permission)) return true;
        // Android 版本大于23 再判断授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
                permission);

        // If denied and a rationale is due, Unity gets OnRationale, no request starts, and false
        // is returned. Otherwise a request starts and false is returned at once, with the user's
        // answer arriving later through the fragment.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,
                    permission)) {
                UnityPlayer.UnitySendMessage("DontDestory","OnRationale",permission);
                CommonTools.logDebug("UnityPlugin", "OnRationale:" + permission);

            } else {
                requestPermission(permission);
                return false;
            }
        } else {
            return true;
        }
        // Reached only from the rationale branch.
        return false;
    }
    public static boolean hasPermission(String permission) {
        if(TextUtils.isEmpty(permission)) return true;
        // Android 版本大于23 再判断授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
                permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
           return false;
        } else {
            return true;
        }

    }
    //申请权限
    public static void requestPermission(String permission) {
        // An empty name gets an immediate OnGranter with an empty string, the same message the
        // fragment sends for a cancelled request.
        if(TextUtils.isEmpty(permission))  UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
        else {
            FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
            PermissionFragment fragment = new PermissionFragment();
            Bundle args = new Bundle();
            args.putString("PermissionKey", permission);
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            // Container id 0 adds the fragment without a view. commit only schedules the add, so
            // the request starts once the transaction runs and the fragment's onStart fires.
            ft.add(0, fragment);
            ft.commit();
        }
    }


}
