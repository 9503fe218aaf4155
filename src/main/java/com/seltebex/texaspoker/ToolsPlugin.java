package com.seltebex.texaspoker;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.seltebex.texaspoker.aes.UUIDUtilsNew;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge between Unity scripts and Android; every call goes through UnityPlayer.currentActivity,
 * so a Unity activity must be running.
 */
public class ToolsPlugin {
    //实现单例模式，这个场景只有一个实例，每次获取都是这一个实例
    private static ToolsPlugin _instance;

    /**
     * Built on the first call, and later calls return that same object.
     */
    public static ToolsPlugin Instance() {
        if (_instance == null) {
            _instance = new ToolsPlugin();
        }
        return _instance;
    }

    /*type choose album PhotoAlbum  takephoto  彩色 gray*/
    public void SelectPhoto(String type, String path, String scriptObj) {
        // SelectPhoto reads these three extras by key, so the key strings must match on both
        // sides.
        Intent i = new Intent(UnityPlayer.currentActivity, SelectPhoto.class);

        i.putExtra("type", type);

        i.putExtra("path", path);

        i.putExtra("scriptObj", scriptObj);

        UnityPlayer.currentActivity.startActivity(i);

    }

    /*This should be used in the android Platform*/
    public void SendSMSTo(String message) {
        // "smsto:" with no number opens the SMS composer with only the body filled in, and the
        // user picks the recipient.
        Uri uri = Uri.parse("smsto:");
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", message);
        UnityPlayer.currentActivity.startActivity(smsIntent);
    }

    /*This should be used in the android Platform*/
    public String GetUUID() {
        // Computed fresh from the device id each call, unlike GetCheckUUID, which prefers the
        // stored value.
        return UUIDUtilsNew.getUUID(UnityPlayer.currentActivity);
    }
    /*This should be used in the android Platform*/
    public String GetAndroidId() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    /*This should be used in the android Platform*/
    public String GetCheckUUID() {
        return UUIDUtilsNew.getCheckUUIDNew(UnityPlayer.currentActivity);
    }
    /*This should be used in the android Platform*/
    public  void SaveUUID(){
        UUIDUtilsNew.saveUUID(UnityPlayer.currentActivity);
    }
}
