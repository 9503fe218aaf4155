/*
 * Holds the outcome of an inventory query as two maps keyed by sku: one for owned purchases and
 * one for product details. IabHelper fills them through the package-level add methods, and a later
 * entry for a sku replaces the earlier one.
 */
package com.seltebex.texaspoker.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询结果：按 sku 存放已拥有的购买和商品信息。
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
