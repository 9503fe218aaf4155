/*
 * Tests UnityPlugin's device and system calls, plus ToolsPlugin's SMS, under Robolectric. Each
 * call is made as a script would make it, then the test checks the intent started, the system
 * service state or the message logged for Unity. Permission requests go through a fragment that
 * the plugin adds to the game activity. The test finds that fragment, hands it the user's answer
 * and idles the main looper so posted work runs. Helpers build resolve entries and read the
 * permission dialog's request.
 */
package com.seltebex.texaspoker.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.seltebex.texaspoker.ToolsPlugin;
import com.seltebex.texaspoker.UnityGame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The device and system jobs through UnityPlugin (and ToolsPlugin's SMS), as the game's scripts call them. */
public class UnityPluginTest extends UnityGame {
    private final UnityPlugin plugin = UnityPlugin.instance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logPurchaseDataKeepsEachOrderAndCallbackOnce() {
        plugin.logPurchaseData("GPA.1", "4", "first");
        plugin.logPurchaseData("GPA.1", "4", "again");
        plugin.logPurchaseData("GPA.1", "9", "other");
        plugin.logPurchaseData("", "6", "no order");
        plugin.logPurchaseData("", "6", "no order");

        assertEquals(Arrays.asList("4-first", "9-other", "6-no order", "6-no order"),
                sent("DontDestory", "LogAndroidPurchaseData"));
        assertEquals(2, app.getSharedPreferences("PurchaseDataLog", Context.MODE_PRIVATE)
                .getStringSet("GPA.1", null).size());
    }

    @Test
    public void getMemoryInfoShowsTheMemory() {
        plugin.getMemoryInfo();
        // Only the format is checked, since the figures change from run to run: four fields split
        // by | with dalvikPrivateDirty in KB.
        assertTrue(sent("FGS", "ShowMemory").get(0)
                .matches("availMem:.+\\|threshold:.+\\|lowMemory:(true|false)\\|dalvikPrivateDirty:\\d+KB"));
    }

    @Test
    public void sendEmailAndSmsStartTheirIntents() {
        // Email goes out as ACTION_SENDTO with subject and text extras. SMS uses an smsto: URI
        // with no number and puts the text in sms_body.
        plugin.sendEmail("mailto:support@example.com", "Chips", "Lost my chips");
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Chips", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Lost my chips", mail.getStringExtra(Intent.EXTRA_TEXT));

        ToolsPlugin.Instance().SendSMSTo("Join my table");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Join my table", sms.getStringExtra("sms_body"));
    }

    @Test
    public void sendNotifactionSetsAnAlarmThatPostsTheNotification() {
        // The time is given in seconds as a string. The alarm is expected at 1900000000 * 1000 =
        // 1900000000000 ms, of type RTC_WAKEUP.
        plugin.sendNotifaction("1900000000", "The championship starts");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(1900000000000L, alarm.triggerAtTime);

        // Fires the alarm's saved intent by hand, and the receiver should post notification 1 with
        // the app title and the given text.
        new ChampionshipReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Texas Poker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The championship starts", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void launchDataIsSentToUnity() {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.com/table/7");
        // The launch intent carries the app-link data as a Bundle under al_applink_data with
        // target_url, and the push payload as the gcm string extra. The plugin is expected to pass
        // both on unchanged.
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltebex-texaspoker-applink:"))
                .putExtra("al_applink_data", appLink).putExtra("gcm", "{\"title\":\"Hi\"}"));

        plugin.getApplinkData();
        plugin.getGcmMsg();
        assertEquals("https://example.com/table/7", sent("DontDestory", "GetApplnkData").get(0));
        assertEquals("{\"title\":\"Hi\"}", sent("DontDestory", "GetGcmMsg").get(0));
    }

    @Test
    public void gotoFbFansPageOpensTheAppElseTheWebPage() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/42"));
        Intent fbApp = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/42"));
        // checkActivities makes startActivity fail for intents that nothing resolves. The first
        // call, with only the web page resolvable, must therefore fall back to it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("com.android.browser"));
        plugin.gotoFbFansPage("42");
        assertEquals(web.getData(), shadowOf(game).getNextStartedActivity().getData());
        assertTrue(game.isFinishing());

        // Once the app's page URI resolves too, it is preferred over the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fbApp, resolveInfo("com.facebook.katana"));
        plugin.gotoFbFansPage("42");
        assertEquals(fbApp.getData(), shadowOf(game).getNextStartedActivity().getData());
    }

    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void getSDCardAvailableSizeCountsTheFreeBytes() {
        // The arguments are 100 blocks, 20 free and 10 available. The expected 10 * 4096 shows the
        // size counts available blocks, not free ones, times the shadow's 4096-byte block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, plugin.GetSDCardAvailableSize());
    }

    @Test
    public void showDatePickerSendsTheChosenDate() {
        // The month "12" is 1-based, and the picker holds 11 because DatePicker months start at 0.
        // The answer goes back 1-based and unpadded, so 2001, month 0, day 5 becomes 2001-1-5.
        plugin.ShowDatePicker("Birthday", "1990", "12", "31");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(11, dialog.getDatePicker().getMonth());
        dialog.updateDate(2001, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2001-1-5", sent("Birthday", "OnDateSet").get(0));
    }

    @Test
    public void copyToClipboardPutsTheText() {
        plugin.CopyToClipboard("ROOM-7731");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-7731", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void isPermissionGranterChecksThenExplainsOrRequests() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A granted permission simply returns true.
        assertTrue(plugin.IsPermissionGranter(Manifest.permission.CAMERA));

        // When Android would show a rationale, the plugin returns false, tells Unity OnRationale
        // and requests nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO,
                true);
        assertFalse(plugin.IsPermissionGranter(Manifest.permission.RECORD_AUDIO));
        assertEquals(Manifest.permission.RECORD_AUDIO, sent("DontDestory", "OnRationale").get(0));
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // Neither granted nor explained: the request is posted, so the looper must run before the
        // system dialog intent appears.
        assertFalse(plugin.IsPermissionGranter(Manifest.permission.READ_CONTACTS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_CONTACTS, requested().intent.getStringArrayExtra(REQUESTED)[0]);
    }

    /**
     * The extra in which Android's permission request intent lists the permissions asked for.
     */
    private static final String REQUESTED = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The system's permission dialog that PermissionFragment opened. */
    private ShadowActivity.IntentForResult requested() {
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void requestPermissionReportsTheUsersAnswer() {
        String camera = Manifest.permission.CAMERA;
        // Three answers: granted, denied while a rationale would still show, and denied without
        // one. The last should map to OnDeniedNeverAsk.
        answerRequest(camera, PackageManager.PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        answerRequest(camera, PackageManager.PERMISSION_DENIED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        answerRequest(camera, PackageManager.PERMISSION_DENIED);

        assertEquals(camera, sent("DontDestory", "OnGranter").get(0));
        assertEquals(camera, sent("DontDestory", "OnDenied").get(0));
        assertEquals(camera, sent("DontDestory", "OnDeniedNeverAsk").get(0));
        // Each fragment is expected to remove itself after it delivers its answer.
        assertTrue(game.getFragmentManager().getFragments().isEmpty());
    }

    /** The user's answer to RequestPermission, as Android hands it to PermissionFragment. */
    private void answerRequest(String permission, int answer) {
        plugin.RequestPermission(permission);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest fragment is the one this request added.
        List<Fragment> fragments = game.getFragmentManager().getFragments();
        fragments.get(fragments.size() - 1).onRequestPermissionsResult(
                requested().requestCode, new String[] { permission },
                new int[] { answer });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gotoAppDetailsSettingOpensThisAppsSettings() {
        plugin.GotoAppDetailsSetting();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings URI names the package the test app runs as.
        assertEquals("package:com.seltebex.texaspoker.es.hd", settings.getDataString());
    }

    @Test
    public void otherAppsAreFoundStartedAndShownInTheMarket() {
        // False at first. True after the package is installed and given a launcher entry.
        assertFalse(plugin.IsInstalledApk("com.facebook.katana"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.facebook.katana"),
                resolveInfo("com.facebook.katana"));
        assertTrue(plugin.IsInstalledApk("com.facebook.katana"));

        // StartApp should launch that launcher entry, while OpenMarket just views the market URI
        // it is given.
        plugin.StartApp("com.facebook.katana");
        assertEquals("com.facebook.katana", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
        plugin.OpenMarket("market://details?id=com.facebook.katana");
        assertEquals("market://details?id=com.facebook.katana", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishUnityActivityFinishesTheGame() {
        plugin.FinishUnityActivity();
        assertTrue(game.isFinishing());
    }
}
