/*
 * Receives each refreshed Firebase Instance ID token and forwards it to Unity by calling the
 * GetGcmId method on the DontDestory object.
 */
package com.seltebex.texaspoker.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.seltebex.texaspoker.CommonTools;
import com.unity3d.player.UnityPlayer;

/*
 * 令牌刷新时获取新的FCM令牌，并发送给Unity。
 * */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "UnityPlugin";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        CommonTools.logDebug(TAG, "FCM-------------Refreshed token: " + refreshedToken);
        // UnitySendMessage finds the target GameObject by name, so a Unity object with exactly
        // this name must exist.
        UnityPlayer.UnitySendMessage("DontDestory", "GetGcmId", refreshedToken);

    }

}
