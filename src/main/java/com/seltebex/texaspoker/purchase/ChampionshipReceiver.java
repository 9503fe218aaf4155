/*
 * Turns a broadcast's "msg" extra into a status-bar notification titled with the app's label.
 * Tapping it fires a VIEW intent for the app's own URI scheme, limited to this package. The icons
 * are looked up by name at runtime. On Android 8 and later, a channel named after the package is
 * created just before posting.
 */
package com.seltebex.texaspoker.purchase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class ChampionshipReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is absent this is null, and it is passed to the builder as is.
        String msg = intent.getStringExtra("msg");
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String appName = packageManager.getApplicationLabel(applicationInfo).toString();

        Intent resultIntent = new Intent();
        // Restricting the implicit VIEW intent to this package stops it resolving to another app
        // that handles the same scheme.
        resultIntent.setPackage(context.getPackageName());
        resultIntent.setAction(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse("seltebex-texaspoker-applink:"));

        // 点击后回到游戏中
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,resultIntent ,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The package name doubles as the channel id, so it matches the channel created below on
        // API 26 and later.
        String CHANNEL_ID = context.getPackageName();// The id of the channel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,CHANNEL_ID);
        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable has this exact name, so the spelling must match
        // the resource file.
        int notifiaction_logo = res.getIdentifier("notifiaction_logo", "drawable", context.getPackageName());
        int app_icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(res,app_icon));
        mBuilder.setContentTitle(appName);
        mBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentText(msg);

        // From Lollipop the small icon is drawn as a tinted silhouette, hence a separate logo plus
        // accent color; earlier versions use the full app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0
            mBuilder.setSmallIcon(notifiaction_logo);
            // ARGB value: alpha 0xff is opaque, and the RGB part is 0x219dec.
            mBuilder.setColor(0xff219dec);
        } else {
            mBuilder.setSmallIcon(app_icon);
        }

        mBuilder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Poker", NotificationManager.IMPORTANCE_DEFAULT);
            // Re-creating a channel with an existing id does not reset the user's settings, so
            // running this on every broadcast is harmless.
            manager.createNotificationChannel(mChannel);
        }

        // The fixed id 1 means each new message replaces the one still shown.
        manager.notify( 1, mBuilder.build());
    }
}
