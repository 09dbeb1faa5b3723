/*
 * Parses one product-listing JSON entry into its product id and formatted price; a missing
 * productId throws JSONException.
 */
package com.selvitix.organizer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of a product (one DETAILS_LIST JSON entry).
 */
public class SkuDetails {
    final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        // A missing price gives "" rather than null.
        mPrice = o.optString("price");
    }

    /** The formatted price, e.g. "$1.99". */
    public String getPrice() {
        return mPrice;
    }
}
