/*
 * Parses a purchase JSON once, at construction, into its order id, product id, developer payload
 * and purchase token. The raw JSON and the signature are kept as given.
 */
package com.seltebex.texaspoker.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play 返回的一笔内购：购买 JSON 及其签名。
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException when the text is not a JSON object. optString turns a missing field
        // into an empty string, so those four getters never return null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
