/*
 * Stand-in for the Android support library's NotificationCompat (served only outside Maven Central):
 * the builder and styles that the plug-in calls, on the platform's Notification.Builder and its styles.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {
    public static abstract class Style {
        abstract Notification.Style platformStyle();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        Notification.Style platformStyle() {
            return style;
        }
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        public BigPictureStyle bigPicture(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        public BigPictureStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        Notification.Style platformStyle() {
            return style;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * This stub calls the platform constructor that takes a channel id, which exists only from
         * API 26. The support library's builder accepts a channel id on every API level and
         * ignores it below 26.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /**
         * A null style throws NullPointerException in this stub, whereas the support library's
         * setStyle accepts null.
         */
        public Builder setStyle(Style style) {
            builder.setStyle(style.platformStyle());
            return this;
        }

        public Builder setContent(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
