package com.seltebex.texaspoker;

import com.android.vending.billing.InAppBillingService;
import com.seltebex.texaspoker.purchase.UnityPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: plays Unity's part once, under Robolectric, as the game's scripts would at start-up, and
 * prints what comes back and what UnitySendMessage sent. Run it with mvn -B -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityGame {
    @Test
    public void start() throws Exception {
        // Two SKUs are offered so the inventory query has products to report.
        InAppBillingService play = bindPlay();
        play.offer("gamemoney_80000", "$0.99");
        play.offer("gold_55", "$9.99");

        // Uid and version tag go in before initService, which uses them.
        UnityPlugin.instance().setUid("10001");
        UnityPlugin.instance().setVersionTag("rus");
        UnityPlugin.instance().initService();
        // Waits for the query to reach StoreView, so the printout includes its result.
        await("StoreView", "OnQueryInventorySucceeded", 1);
        System.out.println("ToolsPlugin.GetUUID() = " + ToolsPlugin.Instance().GetUUID());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
