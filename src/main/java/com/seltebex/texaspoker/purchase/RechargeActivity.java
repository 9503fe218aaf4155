/*
 * Hosts one Play purchase for UnityPlugin's IabHelper. onCreate starts the purchase flow with this
 * activity as the one Play answers, and onActivityResult hands Play's answer back to the helper.
 * The activity closes when the finish broadcast arrives or when the flow cannot start.
 */
package com.seltebex.texaspoker.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.seltebex.texaspoker.iap.IabHelper;
import com.seltebex.texaspoker.iap.IabHelper.IabAsyncInProgressException;

/*
 * 购买界面：用 UnityPlugin 的 IabHelper 发起 Play 购买，把结果交回 IabHelper，
 * 收到 com.seltebex.texaspoker.ACTION_FINISH 广播后关闭。
 * */
public class RechargeActivity extends Activity {
    /**
     * The request code the helper stores and later matches in handleActivityResult.
     */
    static final int RC_REQUEST = 10001;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the purchase starts, so a finish broadcast sent while Play's screen is
        // open is still received. onDestroy unregisters it.
        registerReceiver(finishReceiver, new IntentFilter("com.seltebex.texaspoker.ACTION_FINISH"));
        UnityPlugin plugin = UnityPlugin.instance();
        try {
            plugin.getIabHelper().launchPurchaseFlow(this, getIntent().getStringExtra("sku"), RC_REQUEST,
                    plugin.mPurchaseFinishedListener, getIntent().getStringExtra("payload"));
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
            // When another billing operation holds the helper, the failure is logged through
            // UnityPlugin and the activity closes at once.
            plugin.logPurchaseData("", "3", "launchPurchaseFlow-" + e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper helper = UnityPlugin.instance().getIabHelper();
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
