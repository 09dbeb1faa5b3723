/*
 * Holds two maps keyed by product id, one of store listings and one of owned purchases.
 * Package-private adders fill them, and public getters return null for any id that was never
 * added.
 */
package com.selvitix.organizer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and product details returned by IabHelper.queryInventoryAsync.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Details of the product, or null if they were not returned. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The purchase of the product, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        // A second listing with the same product id replaces the first.
        mSkuMap.put(d.mSku, d);
    }

    void addPurchase(Purchase p) {
        // A second purchase with the same product id replaces the first, so one purchase is kept
        // per product.
        mPurchaseMap.put(p.getSku(), p);
    }
}
