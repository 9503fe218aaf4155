package com.seltebex.texaspoker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.seltebex.texaspoker.purchase.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Unity's part in the tests: the game's activity, a fresh UnityPlugin, and the messages that reach C#. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityGame {
    protected Activity game;

    @Before
    public void startGame() throws Exception {
        // A plain activity plays the game's; UnityPlayer.currentActivity points at it, so started
        // activities and launch extras are read from it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The plugin keeps its instance in a static field; clearing it gives every test a fresh
        // UnityPlugin instead of the last test's state.
        Field instance = UnityPlugin.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The host's part of the store: Play's package installed and its billing stand-in bound in Play's place. */
    protected static InAppBillingService bindPlay() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // Installed so lookups of the com.android.vending package find it.
        shadowOf(app.getPackageManager()).installPackage(vending);
        InAppBillingService play = new InAppBillingService(app);
        // Binding an intent with exactly this action and package hands back play as the bound
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** The messages sent to gameObject.method so far. */
    protected static List<String> sent(String gameObject, String method) {
        // Messages come back as lines under tag "Unity" of the form "gameObject.method message";
        // the trailing space keeps one method from matching a longer name.
        return logged("Unity", gameObject + "." + method + " ");
    }

    /** What follows prefix in each line logged under tag so far. */
    protected static List<String> logged(String tag, String prefix) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Empty list when nothing matches.
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines;
    }

    /** Runs the main thread until the count-th message to gameObject.method arrives, and returns it. */
    protected static String await(String gameObject, String method, int count) throws InterruptedException {
        return awaitLog("Unity", gameObject + "." + method + " ", count);
    }

    protected static String awaitLog(String tag, String prefix, int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // posted work runs and background threads get time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> lines = logged(tag, prefix);
            // count is 1-based; later messages beyond it are ignored.
            if (lines.size() >= count) return lines.get(count - 1);
            Thread.sleep(10);
        }
        fail("no " + prefix + "#" + count);
        // Never reached after fail; only satisfies the return type.
        return null;
    }
}
