/*
 * Reads the product id and the price text from one product-details JSON object. Absent fields
 * become empty strings, and invalid JSON throws JSONException.
 */
package com.seltebex.texaspoker.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play 返回的商品信息。
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
