/*
 * Stand-in for Google Play's in-app billing service, which runs in the Play Store app and is not rebuilt here.
 * It keeps its catalogue and the owned purchases in memory: it offers no product and owns no purchase until
 * its caller adds them with offer and own (a purchase comes with Play's signature, made by whoever adds it).
 * A buy answers 7 for an owned sku, 4 for one not offered, else a buy intent; the purchase completes only
 * when Play's result is delivered to the activity that started it. It never pays by itself.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public synchronized void offer(String sku, String price) {
        prices.put(sku, price);
    }

    public synchronized void own(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        owned.put(purchase.getString("productId"),
                new String[] { purchaseData, signature, purchase.optString("purchaseToken") });
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(7);
        }
        if (!prices.containsKey(sku)) {
            return response(4);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle response = response(0);
        response.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle response = response(0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
