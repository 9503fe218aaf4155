/*
 * Tests the in-app purchase flow that UnityPlugin drives against a billing service bound under
 * Play's package, reading Unity's side from the logged messages. A generated RSA key pair acts as
 * the store's signing key. The plugin gets the public half as its Google key, and the tests sign
 * purchase JSON with the private half, so they can make both valid and forged signatures. Each
 * test starts the store as the game does, then buys, cancels, consumes, re-queries or unbinds. It
 * checks VerityHttpReceipt, PurchaseCancelled, PurchaseSuccess and the loading messages.
 */
package com.seltebex.texaspoker.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.seltebex.texaspoker.UnityGame;
import com.seltebex.texaspoker.iap.IabBroadcastReceiver;
import com.seltebex.texaspoker.iap.IabHelper;
import com.seltebex.texaspoker.iap.IabHelper.IabAsyncInProgressException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The store jobs through UnityPlugin, with Play's billing stand-in bound as the host would bind Play. */
public class StoreTest extends UnityGame {
    /**
     * Static and created only when null, so one key pair serves every test in the run.
     */
    private static KeyPair playKeys;
    private InAppBillingService play;
    private UnityPlugin plugin;

    @Before
    public void startPlay() throws Exception {
        if (playKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            playKeys = generator.generateKeyPair();
        }
        // Bound again for each test because UnityGame clears the plugin singleton before it, and
        // the plugin is fetched after that reset.
        play = bindPlay();
        plugin = UnityPlugin.instance();
    }

    /** Play's purchase JSON of an order made for uid u1. */
    private static String purchaseData(String orderId, String sku) throws Exception {
        // developerPayload carries u1, the uid that startStore sets. purchaseToken comes from the
        // order id, so each order has its own token.
        return new JSONObject().put("orderId", orderId).put("productId", sku).put("developerPayload", "u1")
                .put("purchaseToken", "token-" + orderId).toString();
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, Base64 without line breaks: the form the tests expect the
     * plugin to verify with the public key it was given.
     */
    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(playKeys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** Unity's start of the store: uid u1, the "rus" sku list with goldTag false, then initService. */
    private void startStore() throws Exception {
        plugin.setDebug("true");
        plugin.setUid("u1");
        plugin.setGoogleKey(Base64.encodeToString(playKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        plugin.setVersionTag("rus");
        plugin.setGoldTag("false");
        plugin.initService();
        // Blocks until the plugin logs its inventory result, idling the main looper meanwhile, so
        // every test starts with the store ready.
        awaitLog("UnityPlugin", "QueryInventoryFinishedListener mPurchases.size", 1);
    }

    /** Unity buys sku: Android starts RechargeActivity, which opens Play's purchase. */
    private RechargeActivity buy(String sku) {
        // purchase does not open billing itself. It starts RechargeActivity, and building that
        // activity is what opens the purchase.
        plugin.purchase(sku);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RechargeActivity.class, started).setup().get();
    }

    /** Play's answer to the purchase that recharge opened. */
    private static void deliver(RechargeActivity recharge, int resultCode, Intent data) {
        // Answers with the request code the activity used, so the result is matched to its pending
        // purchase.
        shadowOf(recharge).callOnActivityResult(shadowOf(recharge).getLastIntentSenderRequest().requestCode,
                resultCode, data);
    }

    /**
     * A RESPONSE_CODE of 0 is billing's OK, and the other two extras are the purchase and its
     * signature.
     */
    private static Intent bought(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void initServiceListsTheOfferedSkusAndSendsOwnedPurchases() throws Exception {
        play.offer("gamemoney_80000", "$0.99");
        play.offer("gold_27_1", "$4.99");
        play.offer("gold_27", "$5.99");
        play.offer("gamemoney_19400000", "$99.99");
        String data = purchaseData("GPA.1", "gold_5");
        play.own(data, sign(data));
        startStore();

        // Of the four offered skus only gamemoney_80000 and gold_27_1 are expected, so the rus
        // list with goldTag false leaves the other two out. The owned gold_5 is not on offer, yet
        // it is still sent for verification.
        JSONArray products = new JSONArray(sent("StoreView", "OnQueryInventorySucceeded").get(0));
        assertEquals(2, products.length());
        assertEquals("gamemoney_80000", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals("gold_27_1", products.getJSONObject(1).getString("productId"));
        // The receipt renames the fields for Unity: uid, the raw purchase JSON as signed_data, its
        // signature, and orderId as orderid.
        JSONObject receipt = new JSONObject(await("DontDestory", "VerityHttpReceipt", 1));
        assertEquals("u1", receipt.getString("uid"));
        assertEquals(data, receipt.getString("signed_data"));
        assertEquals(sign(data), receipt.getString("signature"));
        assertEquals("GPA.1", receipt.getString("orderid"));
    }

    @Test
    public void purchaseSendsTheReceiptOrTheCancel() throws Exception {
        play.offer("gold_5", "$0.99");
        play.offer("gold_55", "$9.99");
        startStore();

        RechargeActivity recharge = buy("gold_5");
        // ShowLoading true goes out when the purchase starts, and the second ShowLoading awaited
        // below ends it.
        assertEquals("true", sent("StoreView", "ShowLoading").get(0));
        String data = purchaseData("GPA.2", "gold_5");
        deliver(recharge, Activity.RESULT_OK, bought(data, sign(data)));
        assertEquals("GPA.2", new JSONObject(await("DontDestory", "VerityHttpReceipt", 1)).getString("orderid"));
        await("StoreView", "ShowLoading", 2);
        assertTrue(recharge.isFinishing());
        // GPA.2 is not yet consumed, so buying gold_5 again should open no purchase. Instead the
        // plugin shows ShowPaymentProcess and sends the pending receipt again, as the second
        // VerityHttpReceipt.
        plugin.purchase("gold_5");
        assertEquals("true", sent("StoreView", "ShowPaymentProcess").get(0));
        assertEquals("GPA.2", new JSONObject(sent("DontDestory", "VerityHttpReceipt").get(1)).getString("orderid"));

        deliver(buy("gold_55"), Activity.RESULT_CANCELED, null);
        // A cancelled purchase reports its sku.
        assertEquals("gold_55", await("DontDestory", "PurchaseCancelled", 1));

        String owned = purchaseData("GPA.3", "gamemoney_80000");
        // This item is owned only after the store started, so the purchase attempt is what finds
        // it. The test expects ShowPaymentRestart, and the fourth receipt of this test to carry
        // GPA.3.
        play.own(owned, sign(owned));
        play.offer("gamemoney_80000", "$0.99");
        buy("gamemoney_80000");
        assertEquals("true", await("StoreView", "ShowPaymentRestart", 1));
        assertEquals("GPA.3", new JSONObject(await("DontDestory", "VerityHttpReceipt", 4)).getString("orderid"));
    }

    @Test
    public void verifiedPurchasesAreConsumedAtPlay() throws Exception {
        String first = purchaseData("GPA.4", "gold_5");
        String second = purchaseData("GPA.5", "gold_55");
        play.own(first, sign(first));
        play.own(second, sign(second));
        play.offer("gold_600", "$50");
        startStore();
        // Both owned purchases must be sent for verification before either is settled.
        await("DontDestory", "VerityHttpReceipt", 2);

        // Result 0 for an order should consume it at the store, report PurchaseSuccess with its
        // sku and end the loading. consumeServer below does the same by sku.
        plugin.VerifyReceiptFinish("GPA.4", "0");
        assertEquals("gold_5", sent("DontDestory", "PurchaseSuccess").get(0));
        assertEquals("false", await("StoreView", "ShowLoading", 1));
        assertFalse(play.owns("gold_5"));

        plugin.consumeServer("gold_55");
        assertEquals("gold_55", sent("DontDestory", "PurchaseSuccess").get(1));
        await("StoreView", "ShowLoading", 2);
        assertFalse(play.owns("gold_55"));
    }

    @Test
    public void queryInventoryAndPlaysBroadcastReadNewPurchases() throws Exception {
        play.offer("gold_5", "$0.99");
        startStore();
        String data = purchaseData("GPA.6", "gold_5");
        // Owned only after startup, so it shows up only when inventory is read again: first by
        // queryInventory, then by the PURCHASES_UPDATED broadcast.
        play.own(data, sign(data));

        plugin.queryInventory();
        assertEquals("GPA.6", new JSONObject(await("DontDestory", "VerityHttpReceipt", 1)).getString("orderid"));
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("GPA.6", new JSONObject(await("DontDestory", "VerityHttpReceipt", 2)).getString("orderid"));
    }

    @Test
    public void unbindServiceReleasesPlay() throws Exception {
        startStore();
        plugin.unbindService();

        assertNull(plugin.getIabHelper());
        // Unbinding is expected to release exactly one connection, drop the helper and unregister
        // the billing broadcast receiver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof IabBroadcastReceiver);
        }
    }

    @Test
    public void purchasesThatFailTheRulesAreRefused() throws Exception {
        // Before startStore no uid is set, so the purchase is refused and the reason is logged
        // with code 6.
        plugin.purchase("gold_5");
        assertEquals("6-purchase-uid is null", sent("DontDestory", "LogAndroidPurchaseData").get(0));

        String forged = purchaseData("GPA.7", "gold_5");
        // The signature covers different data, so this owned purchase must fail verification and
        // send no receipt.
        play.own(forged, sign(forged.replace("GPA.7", "GPA.8")));
        play.offer("gold_55", "$9.99");
        startStore();
        String data = purchaseData("GPA.9", "gold_55");
        RechargeActivity recharge = buy("gold_55");

        IabHelper helper = plugin.getIabHelper();
        // While the purchase flow is open, the helper refuses to start a second async operation.
        try {
            helper.queryInventoryAsync(null);
            fail("a second async operation started");
        } catch (IabAsyncInProgressException expected) {
        }

        // One appended space breaks the signature. The failed purchase is reported as cancelled,
        // and together with the forged owned one no receipt is sent.
        deliver(recharge, Activity.RESULT_OK, bought(data, sign(data + " ")));
        assertEquals("gold_55", await("DontDestory", "PurchaseCancelled", 1));
        assertTrue(sent("DontDestory", "VerityHttpReceipt").isEmpty());
    }
}
