package host.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for the Play Store's In-app Billing v3 service (action com.android.vending.billing.InAppBillingService.BIND
 * in package com.android.vending), registered with Robolectric by {@link #install}. It sells the products it is given, owns
 * nothing until a test calls {@link #own}, and its purchase screen is the host's: nothing completes it. Purchase data is
 * signed with the store's own key for the app, which the app has to carry to verify it.
 */
public class PlayBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    /** The action of the store's purchase screen that the buy intents start. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7;

    /** sku -> {type, price} */
    private static final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
    /** owned sku -> developer payload */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    /** sku -> payload of the last buy intent */
    private static final Map<String, String> payloads = new HashMap<String, String>();
    private static KeyPair storeKey;

    /**
     * Registers the service with Robolectric and empties the store, then lists the products to sell, given as triples
     * sku, type ("inapp" or "subs"), formatted price.
     */
    public static synchronized void install(Context context, String... skuTypePrice) {
        products.clear();
        owned.clear();
        payloads.clear();
        for (int i = 0; i + 2 < skuTypePrice.length; i += 3) {
            products.put(skuTypePrice[i], new String[] {skuTypePrice[i + 1], skuTypePrice[i + 2]});
        }
        Intent bind = new Intent(ACTION_BIND).setPackage(PACKAGE);
        ComponentName name = new ComponentName(PACKAGE, PlayBillingService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = name.getClassName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, info);
        IBinder binder = Robolectric.buildService(PlayBillingService.class, bind).create().get().onBind(bind);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind,
                name, binder);
    }

    /**
     * A test's purchase: marks the product owned (with the payload of its last buy intent, "" if none) and returns the data
     * the store's purchase screen sends back with RESULT_OK.
     */
    public static synchronized Intent own(String sku) throws Exception {
        if (!products.containsKey(sku)) {
            throw new IllegalArgumentException("not sold: " + sku);
        }
        String payload = payloads.containsKey(sku) ? payloads.get(sku) : "";
        owned.put(sku, payload);
        String data = purchaseData(sku, payload);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    private static String purchaseData(String sku, String payload) throws JSONException {
        // The purchase JSON holds only productId, purchaseState 0 and developerPayload, while the
        // store's also carries orderId, packageName, purchaseTime and purchaseToken.
        return new JSONObject().put("productId", sku).put("purchaseState", 0).put("developerPayload", payload).toString();
    }

    private static synchronized String sign(String data) throws Exception {
        // The signing key is an RSA 1024 pair made on first use and kept for the rest of the
        // process, unlike the store's fixed per-app key.
        if (storeKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            storeKey = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(storeKey.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // apiVersion and packageName are ignored here, while the store also answers by API
            // version and rejects versions it does not support.
            return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    String[] product = products.get(sku);
                    if (product != null && product[0].equals(type)) {
                        try {
                            // Details carry only productId, type and price, while the store's also
                            // hold title, description, price_amount_micros and
                            // price_currency_code.
                            details.add(new JSONObject().put("productId", sku).put("type", type)
                                    .put("price", product[1]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (PlayBillingService.class) {
                String[] product = products.get(sku);
                if (product == null || !product[0].equals(type)) {
                    return response(ITEM_UNAVAILABLE);
                }
                if (owned.containsKey(sku)) {
                    return response(ITEM_ALREADY_OWNED);
                }
                payloads.put(sku, developerPayload == null ? "" : developerPayload);
            }
            Intent screen = new Intent(ACTION_PURCHASE).setPackage(PACKAGE).putExtra("sku", sku).putExtra("type", type)
                    .putExtra("packageName", packageName);
            Bundle bundle = response(OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                try {
                    // Every owned product of the type comes back in one bundle: continuationToken
                    // is ignored and no INAPP_CONTINUATION_TOKEN is returned, whereas the store
                    // pages long lists.
                    for (Map.Entry<String, String> item : owned.entrySet()) {
                        if (products.get(item.getKey())[0].equals(type)) {
                            skus.add(item.getKey());
                            data.add(purchaseData(item.getKey(), item.getValue()));
                            signatures.add(sign(data.get(data.size() - 1)));
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
