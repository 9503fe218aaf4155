/*
 * Turns Firebase data messages into system notifications. onMessageReceived logs any notification
 * payload and hands the "texas" string from a non-empty data payload to parseMsg. parseMsg reads
 * the alert, title, vtype and bgurl fields from that JSON and passes them to sendNotification.
 * sendNotification builds a notification that opens the app's applink with the raw JSON attached.
 * It picks a text, big-picture or custom-layout style depending on whether the image at bgurl
 * loads and how tall it is, then posts the notification with vtype as its id.
 */
package com.seltebex.texaspoker.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seltebex.texaspoker.CommonTools;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 接收FCM服务器推送的消息，并显示为通知。
 * */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "UnityPlugin";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CommonTools.logDebug(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            CommonTools.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getTitle() + remoteMessage.getNotification().getBody());
        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            CommonTools.logDebug(TAG, "Message data payload: " + remoteMessage.getData());
            String texas = remoteMessage.getData().get("texas");
            CommonTools.logDebug(TAG, "Message data texas: " + texas);
            // Only the data payload leads to a notification here; a notification payload is just
            // logged.
            parseMsg( texas);
        }

    }

    /**
     * vtype doubles as the notification id, so a later message with the same vtype replaces the
     * earlier notification instead of adding another.
     */
    private void sendNotification(String message,String title,String bgurl,String texts,int vtype) {
        Resources res = getResources();
        // Resources are looked up by name at runtime, and getIdentifier returns 0 for a name that
        // does not exist.
        int notifiaction_logo = res.getIdentifier("notifiaction_logo", "drawable", getPackageName());
        int app_icon = res.getIdentifier("app_icon", "drawable", getPackageName());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        CommonTools.logDebug(TAG, "getPackageName(): " + getPackageName());
        Intent intent = new Intent();

        intent.setPackage(getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("seltebex-texaspoker-applink:"));
        // The whole JSON text travels as the "gcm" extra, so the opened activity can read every
        // field of the message.
        intent.putExtra("gcm",texts);

        // With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the pending
        // intent of the previous one, so tapping an older notification no longer launches with its
        // stale extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent ,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The package name serves as the channel id and matches the channel registered below on
        // Android O and later.
        String CHANNEL_ID = getPackageName();// The id of the channel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, app_icon));
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Lollipop and later use the dedicated notification drawable plus an accent colour; older
        // versions fall back to the app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0
            mBuilder.setSmallIcon(notifiaction_logo);
            mBuilder.setColor(0xff219dec);
        } else {
            mBuilder.setSmallIcon(app_icon);
        }

        // Without a background URL the message is shown as expandable big text. The same fallback
        // is used when the image decodes to null or the download throws.
        if(TextUtils.isEmpty(bgurl) ){
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            mBuilder.setStyle(style);
        }else{
            try {
                Bitmap pngBM = BitmapFactory.decodeStream(new URL(bgurl).openStream());
                if(pngBM !=null ) {
                    // 大图用BigPictureStyle，小图用自定义布局作背景
                    if (pngBM.getHeight() > 300) {
                        // For example, a 400-pixel-tall image gets BigPictureStyle with the title
                        // and message, while a 200-pixel one becomes the background of the custom
                        // notice_view layout.
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(pngBM);
                        style.setBigContentTitle(title);
                        style.setSummaryText(message);
                        mBuilder.setStyle(style);
                    } else {
                        // The notice_view layout needs notice_title, notice_content, notice_icon
                        // and notice_bg views for these setters to reach their targets.
                        RemoteViews RV = new RemoteViews(getPackageName(), res.getIdentifier("notice_view", "layout", getPackageName()));
                        RV.setTextViewText(res.getIdentifier("notice_title", "id", getPackageName()), title);
                        RV.setTextViewText(res.getIdentifier("notice_content", "id", getPackageName()), message);
                        RV.setImageViewResource(res.getIdentifier("notice_icon", "id", getPackageName()), app_icon);
                        RV.setImageViewBitmap(res.getIdentifier("notice_bg", "id", getPackageName()), pngBM);
                        mBuilder.setContent(RV);
                    }
                }else{
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(message);
                    mBuilder.setStyle(style);
                }

            } catch (IOException e) {
                e.printStackTrace();
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                mBuilder.setStyle(style);
            }
        }

        // Registering an existing channel id again creates no duplicate, so calling this on every
        // message just keeps the channel present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Poker", NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = mBuilder.build();
        mNotificationManager.notify(vtype, notification);
    }

    /**
     * Null or empty input returns without a notification, and malformed JSON is only printed.
     * Absent fields fall back to defaults, so {"title":"Hi"} yields an empty body, vtype 0 and an
     * empty bgurl, giving a big-text notification with id 0.
     */
    private void parseMsg(final String msg) {
        if(TextUtils.isEmpty(msg)) return;
        CommonTools.logDebug(TAG, "parseMsg:" + msg);
        try {
            JSONObject obj = new JSONObject(msg);
            JSONObject apsObj = obj.optJSONObject("aps");
            String notice = apsObj == null ? "" : apsObj.optString("alert");

            String title = obj.optString("title");
            int viewType = obj.optInt("vtype");
            String bgurl = obj.optString("bgurl");
            CommonTools.logDebug(TAG, "parseMsg------------111:" + msg+" title: "+title+" viewType: "+viewType);
            sendNotification(notice,title,bgurl,msg,viewType);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
