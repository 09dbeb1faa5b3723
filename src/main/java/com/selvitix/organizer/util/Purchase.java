/*
 * Parses one purchase JSON string into its product id, developer payload and purchase state. A
 * missing productId makes the constructor throw JSONException, while the other two fields fall
 * back to defaults.
 */
package com.selvitix.organizer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item purchase as reported by Play (the signed INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    final int mPurchaseState;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // -1 marks JSON that carries no purchaseState, which keeps it apart from any state Play
        // reports.
        mPurchaseState = o.optInt("purchaseState", -1);
    }

    public String getSku() {
        return mSku;
    }

    /** The payload given to launchPurchaseFlow; "" when there is none. */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
