/*
 * Tests the two Firebase services under Robolectric. A token refresh should reach
 * DontDestory.GetGcmId, and each data message under the "texas" key should post one notification.
 * The asserts read notification N for the message with vtype N, so vtype is expected to be the
 * notification id. The five messages differ only in their background: none, a tall PNG, a wide
 * PNG, a file that does not exist, and one with neither aps nor bgurl. The asserts pin the style
 * each one gets.
 */
package com.seltebex.texaspoker.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.seltebex.texaspoker.UnityGame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Firebase's calls into the push services, as the host makes them. */
public class PushTest extends UnityGame {
    @Test
    public void onTokenRefreshSendsTheToken() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // The token sent to Unity must be the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent("DontDestory", "GetGcmId").get(0));
    }

    @Test
    public void onMessageReceivedPostsTheNotificationOfItsImage() throws Exception {
        // At 600x400 the image is tall and at 600x100 it is wide. The tall one is expected as a
        // big-picture notification, and the wide one inside the custom notice_view layout.
        File tall = image("tall.png", 400);
        File wide = image("wide.png", 100);
        // Never written, so loading its URI fails and that notification is expected to fall back
        // to big text.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png");

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // An empty bgurl gives the plain text notification, whose big text comes from aps.alert.
        service.onMessageReceived(message(1, ""));
        service.onMessageReceived(message(2, tall.toURI().toString()));
        service.onMessageReceived(message(3, wide.toURI().toString()));
        service.onMessageReceived(message(4, missing.toURI().toString()));
        // With no aps and no bgurl only the title is checked, so both fields are optional.
        service.onMessageReceived(new RemoteMessage("sender",
                Collections.singletonMap("texas", "{\"title\":\"Final table\",\"vtype\":5}"), null));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification text = shadowOf(manager).getNotification(1);
        assertEquals("Final table", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join now", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(),
                shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TEMPLATE));
        // notice_view is resolved under the package name the test app runs as.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getIdentifier("notice_view", "layout",
                "com.seltebex.texaspoker.es.hd"), shadowOf(manager).getNotification(3).contentView.getLayoutId());
        assertEquals(Notification.BigTextStyle.class.getName(),
                shadowOf(manager).getNotification(4).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Final table", shadowOf(manager).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }

    private static File image(String name, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(600, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Every message shares the title and aps.alert and differs only in vtype and bgurl.
     */
    private static RemoteMessage message(int vtype, String bgurl) {
        String texas = "{\"aps\":{\"alert\":\"Join now\"},\"title\":\"Final table\",\"vtype\":" + vtype
                + ",\"bgurl\":\"" + bgurl + "\"}";
        return new RemoteMessage("sender", Collections.singletonMap("texas", texas), null);
    }
}
