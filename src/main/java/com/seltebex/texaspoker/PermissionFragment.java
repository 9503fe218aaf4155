/*
 * A fragment with no view that asks for one runtime permission when it starts and reports the
 * outcome to Unity as a message to the "DontDestory" object. The permission name comes from the
 * "PermissionKey" argument set by PermissionsUtils.requestPermission. After a non-empty result,
 * the fragment removes itself from the Unity activity.
 */
package com.seltebex.texaspoker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment{
    public final static int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    public void onStart() {
        super.onStart();
        // requestPermissions runs in onStart, so a fragment that starts again before it is removed
        // asks again.
        String permission = getArguments().getString("PermissionKey");
        requestPermissions(new String[]{permission}, PERMISSIONS_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty result, as when the request is cancelled, reports OnGranter with an empty
            // string, and the fragment stays attached on this path.
            if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
                //如果权限被取消，grantResults的长度为0
                UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
            } else {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 权限被授予
                    UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", permissions[0]);
                    CommonTools.logDebug("UnityPlugin", "OnGranter:" + permissions[0]);
                } else {
                    // A denial where the system would still show a rationale is reported as
                    // OnDenied; false here means the system will not ask again, reported as
                    // OnDeniedNeverAsk.
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        // 权限未被授予
                        UnityPlayer.UnitySendMessage("DontDestory", "OnDenied", permissions[0]);
                        CommonTools.logDebug("UnityPlugin", "OnDenied:" + permissions[0]);

                    }else{
                        UnityPlayer.UnitySendMessage("DontDestory", "OnDeniedNeverAsk", permissions[0]);
                        CommonTools.logDebug("UnityPlugin", "OnDeniedNeverAsk:" + permissions[0]);
                    }
                }

                // Uses the same activity fragment manager that requestPermission added this
                // fragment to.
                FragmentManager fmOld = UnityPlayer.currentActivity.getFragmentManager();
                FragmentTransaction ftOld = fmOld.beginTransaction();
                ftOld.remove(this);
                ftOld.commit();
            }


        }



    }

}
