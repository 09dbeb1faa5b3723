/*
 * Wraps the Play billing service binding and turns its bundle answers into IabResult, Purchase,
 * SkuDetails and Inventory objects. Callers construct the helper, call startSetup and wait for its
 * listener, then use queryInventoryAsync or launchPurchaseFlow. Both of these need mSetupDone and
 * share mAsyncInProgress, so only one runs at a time. A purchase flow ends only when the activity
 * passes its result to handleActivityResult, which matches mRequestCode, clears the pending
 * listener and the flag, and reports. Every purchase goes through verifyPurchase before it counts,
 * and dispose unbinds the service and blocks later callbacks.
 */
package com.selvitix.organizer.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Google Play In-app Billing v3 service: binds the Play Store billing service,
 * queries owned items and prices, and runs the purchase flow. Purchases count only when their
 * data is signed with the app's key (mSignatureBase64).
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Play response codes this class compares against; in a purchase flow, any other Play code is
     * passed through unchanged as the IabResult code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's codes are negative, so they never clash with the two Play codes above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings sent to the service with each call. Subscriptions are queried or bought
     * only when setup found them supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version passed in every service call.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** True while an inventory query or a purchase flow runs; only one may run at a time. */
    public boolean mAsyncInProgress = false;

    private boolean mDebugLog = false;
    /**
     * Set only by a successful setup and cleared by dispose; checkSetupDone throws while it is
     * false.
     */
    private boolean mSetupDone = false;
    /**
     * Once true, a late service connection or inventory result no longer reaches its listener.
     */
    private boolean mDisposed = false;
    /**
     * Decided once during setup. While it is false, inventory queries skip subscriptions, and
     * subscription purchases fail without calling the service.
     */
    private boolean mSubscriptionsSupported = false;

    private Context mContext;
    private final String mSignatureBase64;
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Request code and listener of the purchase flow waiting for its activity result;
     * handleActivityResult acts only when the code matches and a listener is stored.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * @param base64PublicKey the app's RSA public key (X.509, base64) from the Play developer
     *                        console, used to verify the signature of purchase data
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of ctx, so the helper and its service binding do
        // not hold on to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    /**
     * Binds the billing service and checks that it supports in-app items (and whether it supports
     * subscriptions); the listener gets the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A helper disposed before the connection arrived ignores it and never calls the
                // listener.
                if (mDisposed)
                    return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // In-app support is checked first. If it fails, subscriptions are not checked
                    // and mSetupDone stays false, so later operations throw. For example, a
                    // response of 3 gives an IabResult with code 3.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        // Subscription support only sets a flag; setup succeeds even when this
                        // answer is not OK.
                        mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                                ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        mSetupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug(result.toString());
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }
        };

        // setPackage makes the intent explicit to the Play Store package, which bindService
        // requires from Android 5 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices is checked first, and && stops there when it is empty, so
        // bindService is called only when the Play Store offers the service.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
            // The connection is stored only after a successful bind, so dispose unbinds only what
            // was bound.
            mServiceConn = conn;
        } else if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper can not be used afterwards. */
    public void dispose() {
        // The flags change before unbinding so that pending callbacks see the helper as disposed.
        // Afterwards every operation fails in checkSetupDone.
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null && mContext != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        // The context is cleared last because unbindService still needs it.
        mContext = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Throws rather than returning, so no operation runs against a null mService.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Every caller must clear mAsyncInProgress on each exit path. launchPurchaseFlow does so on
     * failure, handleActivityResult on the result, and the inventory query in its main-thread
     * post.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        mAsyncInProgress = true;
    }

    /**
     * Starts the Play purchase screen for the product; its result comes back through the
     * activity's onActivityResult, to be passed to handleActivityResult.
     *
     * @throws IllegalStateException when the helper is not set up or another operation runs
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The setup check runs before the flag is set, so a helper that is not set up throws
        // without leaving mAsyncInProgress true.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        // A subscription request without subscription support fails here without calling the
        // service.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                // On success, the request code and listener are stored before the screen starts.
                // The return then leaves mAsyncInProgress true until handleActivityResult clears
                // it.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // Any Play code other than OK becomes the result's code unchanged.
                result = new IabResult(response, "Unable to buy item");
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every failure path ends here: the flag is cleared and the listener is called at once
        // with a null purchase.
        mAsyncInProgress = false;
        logDebug(result.toString());
        if (listener != null)
            listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Handles the result of the purchase screen started by launchPurchaseFlow.
     *
     * @return false if the request code is not the one of the purchase flow, true otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving when no flow waits, are left
        // untouched so the activity can handle them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared before reporting, so a repeated result returns false.
        // The flag is cleared so the listener may start a new operation.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        IabResult result;
        Purchase purchase = null;
        // A null data intent gives IABHELPER_BAD_RESPONSE, while a missing RESPONSE_CODE extra
        // counts as OK through getResponseCode.
        int responseCode = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    // The purchase is parsed before verifying, so its sku can name a failed check.
                    // A failed check still passes the parsed purchase to the listener, which must
                    // look at the result before using it. State 0 is the purchased state.
                    if (verifyPurchase(purchaseData, dataSignature) && purchase.mPurchaseState == 0) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase verification failed for sku " + purchase.getSku());
                    }
                } catch (JSONException e) {
                    purchase = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries, on a background thread, the owned items (and, if querySkuDetails, the details of
     * the given products) of both item types; the listener gets the result on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // The Handler uses the main looper, so the listener runs on the main thread whichever
        // thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service and package name are read on the calling thread, so the background thread
        // never reads mService or mContext, which dispose clears.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult r;
                try {
                    // Steps run in order, each only after the previous one succeeded, so the first
                    // failure is the reported result. Example: owned in-app items load, then
                    // getSkuDetails returns no list with code 0; the result is
                    // IABHELPER_BAD_RESPONSE and subscriptions are not queried.
                    r = queryPurchases(service, packageName, ITEM_TYPE_INAPP, inv);
                    if (r.isSuccess() && querySkuDetails)
                        r = querySkuDetails(service, packageName, ITEM_TYPE_INAPP, skus, inv);
                    if (r.isSuccess() && mSubscriptionsSupported) {
                        r = queryPurchases(service, packageName, ITEM_TYPE_SUBS, inv);
                        if (r.isSuccess() && querySkuDetails)
                            r = querySkuDetails(service, packageName, ITEM_TYPE_SUBS, skus, inv);
                    }
                } catch (RemoteException e) {
                    r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = r;
                handler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared even after dispose; only the listener call is
                        // skipped.
                        mAsyncInProgress = false;
                        logDebug(result.toString());
                        if (!mDisposed && listener != null)
                            listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /** Adds the owned, correctly signed purchases of the item type to the inventory. */
    private IabResult queryPurchases(IInAppBillingService service, String packageName, String itemType, Inventory inv)
            throws RemoteException, JSONException {
        Bundle ownedItems = service.getPurchases(API_VERSION, packageName, itemType, null);
        int response = getResponseCode(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The item list is only checked to exist. The signature list must be at least as long as
        // the data list so that signatureList.get(i) stays in range.
        if (ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST) == null || purchaseDataList == null
                || signatureList == null || signatureList.size() < purchaseDataList.size())
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        for (int i = 0; i < purchaseDataList.size(); i++) {
            String purchaseData = purchaseDataList.get(i);
            // A purchase that is not valid JSON throws JSONException, which aborts the whole query
            // with IABHELPER_BAD_RESPONSE.
            Purchase purchase = new Purchase(purchaseData);
            // Unverified purchases, and those not in state 0, are left out and only logged; the
            // result is still a success.
            if (verifyPurchase(purchaseData, signatureList.get(i)) && purchase.mPurchaseState == 0)
                inv.addPurchase(purchase);
            else
                logDebug("Purchase signature verification FAILED for sku " + purchase.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Adds the details of the given products of the item type to the inventory. */
    private IabResult querySkuDetails(IInAppBillingService service, String packageName, String itemType,
                                      List<String> skus, Inventory inv) throws RemoteException, JSONException {
        // With no products to look up, the service is not called and the step succeeds.
        if (skus == null || skus.isEmpty())
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        Bundle querySkus = new Bundle();
        // The products are copied into an ArrayList because putStringArrayList takes only that
        // type.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, itemType, querySkus);
        // A null bundle gives IABHELPER_BAD_RESPONSE through getResponseCode. A bundle with an OK
        // code but no list also gives IABHELPER_BAD_RESPONSE, so a missing list never counts as
        // success.
        ArrayList<String> responseList = skuDetails == null ? null : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            int response = getResponseCode(skuDetails);
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying prices of items).");
        }
        for (String json : responseList)
            inv.addSkuDetails(new SkuDetails(json));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** The RESPONSE_CODE of a billing bundle; a missing code means OK (Play omits it at times). */
    private int getResponseCode(Bundle b) {
        // A missing bundle counts as a malformed response.
        if (b == null)
            return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return (Integer) o;
        // Some responses carry the code as a Long, which is narrowed to int; for example, 0L
        // becomes 0.
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        // Any other type counts as a malformed response.
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True if signature is the base64 SHA1withRSA signature of signedData by the app's key; false
     * when it is not, or when the key or signature can not be decoded.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call. A key that does not decode throws, so every
            // purchase then fails verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes must be the UTF-8 encoding of the exact JSON string Play signed; any
            // change to that string makes verify return false.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }
}
