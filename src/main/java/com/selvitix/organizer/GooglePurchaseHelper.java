/*
 * Runs in-app billing for a widget configuration screen through an IabHelper. setUpHelper builds
 * the click listeners, wires the buy button and starts a new helper; when setup succeeds, the
 * helper queries inventory for the two SKUs. The inventory and purchase callbacks both set
 * OfficeWidgetConfiguration.advancedMode, then showItem saves that flag and asks the host
 * activity, through ICheckOption, to refresh its options. A purchase started from a button only
 * completes if the activity forwards its results to onActivityResult here, and onDestroy releases
 * the helper.
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selvitix.organizer.local.utils.AnalyticsUtils;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.util.IabHelper;
import com.selvitix.organizer.util.IabResult;
import com.selvitix.organizer.util.Inventory;
import com.selvitix.organizer.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GooglePurchaseHelper {
    /**
     * Replaced by a new instance in onClickmHelperRegister and set to null in onDestroy or when
     * onActivityResult throws; the setup callback and onDestroy check for null before using it.
     */
    private IabHelper mHelper;
    protected Button buyButtonInApp;

    private View.OnClickListener inAppButtonListener;
    private View.OnClickListener inAppSubscriptionButtonListener;
    /**
     * Sent with every purchase and compared in verifyDeveloperPayload, which resets it to an empty
     * string after a match.
     */
    private String PL = ""; //Payload
    /**
     * Widget id taken from the launching intent; the shown code only uses it to tag analytics
     * events.
     */
    private int appWidgetId;
    private Activity activity;
    private Resources res;
    private ICheckOption icheck;

    /**
     * Localized prices filled in by the inventory query. They stay empty until then, or after
     * reading them fails, so button labels get an empty price argument.
     */
    private String mExtrapackPrice = "";
    private String mSubscriptionPrice = "";


    public GooglePurchaseHelper(Activity activity, IabHelper mHelper) {
        this.activity = activity;
        this.mHelper = mHelper;
        // The activity must implement ICheckOption, otherwise this cast throws ClassCastException
        // during construction.
        this.icheck = (ICheckOption) activity;
        res = activity.getResources();
        Intent intent = activity.getIntent();
        // Without an intent, or without the extra, the id falls back to INVALID_APPWIDGET_ID.
        if (intent != null) {
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }

    /**
     * Both listener fields start null, so this must run before any button or showBuyDialog uses
     * them. Each listener logs the start, refuses while another helper operation is running, and
     * otherwise launches the flow with RC_REQUEST so the result comes back through
     * onActivityResult to mPurchaseFinishedListener.
     */
    private void createBuyButtonListeners() {
        inAppSubscriptionButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.logDefaultEvent("purchase_started", activity, appWidgetId);
                // Subscriptions need separate billing support; without it the flow stops before
                // launching, and the failure is logged.
                if (!mHelper.subscriptionsSupported()) {
                    DialogUtils.showAlertDialog(activity.getApplicationContext(), "", res.getString(R.string.subscription_not_supported));
                    AnalyticsUtils.logPurchaseFinished(false, "subscription not supported", activity, appWidgetId);
                    return;
                }


                if (mHelper.mAsyncInProgress) {
                    DialogUtils.showAlertDialog(activity.getApplicationContext(), "", res.getString(R.string.you_need_to_wait_until_payment_process_will_be_finished));
                    AnalyticsUtils.logPurchaseFinished(false, "async in progress", activity, appWidgetId);
                } else {
                    // launchPurchaseFlow can throw IllegalStateException; the message is appended
                    // to the error text and logged instead of escaping the click handler.
                    try {
                        mHelper.launchPurchaseFlow(activity, "full_mode",
                                "subs",
                                RC_REQUEST, mPurchaseFinishedListener, PL);
                    } catch (IllegalStateException e) {
                        DialogUtils.showAlertDialog(activity, "", activity.getString(R.string.error_purchasing) + e.getLocalizedMessage());
                        AnalyticsUtils.logPurchaseFinished(false, e.getLocalizedMessage(), activity, appWidgetId);
                    }
                }
            }
        };

        inAppButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.logDefaultEvent("purchase_started", activity, appWidgetId);
                if (mHelper.mAsyncInProgress) {
                    DialogUtils.showAlertDialog(activity, "", res.getString(R.string.you_need_to_wait_until_payment_process_will_be_finished));
                    AnalyticsUtils.logPurchaseFinished(false, "async in progress", activity, appWidgetId);
                } else {

                    try {
                        // Same flow as the subscription listener, but for the one-time "inapp"
                        // item type and without the subscription-support check.
                        mHelper.launchPurchaseFlow(activity, "extra_pack",
                                "inapp",
                                RC_REQUEST, mPurchaseFinishedListener, PL);
                    } catch (IllegalStateException e) {
                        DialogUtils.showAlertDialog(activity, "", activity.getString(R.string.error_purchasing) + e.getLocalizedMessage());
                        AnalyticsUtils.logPurchaseFinished(false, e.getLocalizedMessage(), activity, appWidgetId);
                    }
                }
            }
        };
    }

    /**
     * Entry point of the helper. It labels the buy button with an empty price until inventory
     * arrives, then registers the billing helper. The button is optional in the layout; when it is
     * absent, only the listeners and the helper are set up.
     */
    protected void setUpHelper() {
        createBuyButtonListeners();

        buyButtonInApp = (Button) activity.findViewById(R.id.buy_button_inapp);
        if (buyButtonInApp != null) {
            activity.findViewById(R.id.viewWidgetConfig).requestFocus();
            buyButtonInApp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp), ""));
            buyButtonInApp.setOnClickListener(inAppButtonListener);
        }

        onClickmHelperRegister();
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // Accepts a purchase only when its payload equals PL exactly; after a match, PL becomes an
        // empty string and later checks compare against that.
        String payload = p.getDeveloperPayload();
        boolean ret = false;

        if (payload.equals(this.PL)) {
            ret = true;
            this.PL = "";
        }
        return ret;
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through handleActivityResult after a purchase flow. A failure or a payload
        // mismatch only shows a toast and logs the outcome. A matching purchase of either known
        // SKU logs success, turns on advancedMode and saves it through showItem; any other SKU
        // changes nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_purchasing) + result, Toast.LENGTH_SHORT).show();

                AnalyticsUtils.logPurchaseFinished(false, result.toString(), activity, appWidgetId);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_purchasing_auth_verify), Toast.LENGTH_SHORT).show();

                AnalyticsUtils.logPurchaseFinished(false, "Purchase verification failed", activity, appWidgetId);

                return;
            }

            String sku = purchase.getSku();
            if (sku.equals("full_mode") || (sku.equals("extra_pack"))) {
                AnalyticsUtils.logPurchaseFinished(true, result.toString(), activity, appWidgetId);
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.thank_you_for_purchasing_full_mode), Toast.LENGTH_SHORT).show();

                if (!OfficeWidgetConfiguration.advancedMode) {
                    Toast.makeText(activity.getApplicationContext(), R.string.thank_you_for_purchasing_full_mode, Toast.LENGTH_SHORT).show();
                    OfficeWidgetConfiguration.advancedMode = true;
                }

                showItem();
            }
        }
    };


    // Listener that's called when we finish querying the items and subscriptions we own
    protected IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failed query changes nothing, so advancedMode keeps its earlier value. On success,
        // advanced mode is on if either SKU is owned with a matching payload. Because && binds
        // tighter than ||, the full_mode check is skipped once extra_pack matches.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (!result.isFailure()) {
                // update the UI
                Purchase extrapackPurchase = inventory.getPurchase("extra_pack");
                Purchase fullModePurchase = inventory.getPurchase("full_mode");


                OfficeWidgetConfiguration.advancedMode = (((extrapackPurchase != null) && verifyDeveloperPayload(extrapackPurchase)) || (fullModePurchase != null) && verifyDeveloperPayload(fullModePurchase));
                // Prices are read and the buy button is relabeled only while the features are
                // still locked.
                if (!OfficeWidgetConfiguration.advancedMode) {

                    // Details for either SKU may be missing; any exception while reading resets
                    // both prices to empty, so the two stay consistent.
                    try {
                        mExtrapackPrice = inventory.getSkuDetails("extra_pack").getPrice();
                        mSubscriptionPrice = inventory.getSkuDetails("full_mode").getPrice();
                    } catch (Exception e) {
                        mExtrapackPrice = "";
                        mSubscriptionPrice = "";
                        e.printStackTrace();
                    }
                    buyButtonInApp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp), mExtrapackPrice));

                    activity.findViewById(R.id.configuration_layout).scrollTo(0, 0);
                }
                // Called in both branches, so the stored flag and the activity's options follow
                // every successful query.
                showItem();
            }

        }
    };


    /**
     * Must be called from the activity's own onActivityResult, so the helper can match RC_REQUEST
     * and fire mPurchaseFinishedListener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            try {
                if (mHelper.handleActivityResult(requestCode, resultCode, data) &&
                        OfficeWidgetConfigurationGoogle.buyMode) {

                    activity.finish();

                }
            } catch (Exception e) {
                // Dropping the helper here makes the null checks in the setup callback and in
                // onDestroy skip it.
                mHelper = null;
            }
        }
    }

    /**
     * Saves advancedMode as "advancedOption" in "OrganizerAdvPrefs". commit writes synchronously,
     * so the value is stored before checkOptions is called. Exceptions from checkOptions are
     * ignored.
     */
    protected void showItem() {
        SharedPreferences config = activity.getSharedPreferences("OrganizerAdvPrefs", 0);
        SharedPreferences.Editor configEditor = config.edit();

        configEditor.putBoolean(
                "advancedOption", OfficeWidgetConfiguration.advancedMode
        );

        configEditor.commit();
        try {
            icheck.checkOptions();
        } catch (Exception e) {
        }
    }

    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase result.
     */
    static final int RC_REQUEST = 10002;

    /**
     * Replaces the helper given to the constructor with a new IabHelper built from the key, then
     * starts asynchronous setup. On success it queries owned items and SKU details (the true flag)
     * for both SKUs and reports to mGotInventoryListener. A failed setup leaves advancedMode and
     * the prices untouched.
     */
    protected void onClickmHelperRegister() {

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // debug logging stays off
        mHelper.enableDebugLogging(false);

        // Initial query items List
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {


                if (result.isSuccess()) {
                    List<String> skus = new ArrayList<String>();
                    skus.add("extra_pack");
                    skus.add("full_mode");


                    // onDestroy or a failing onActivityResult may have set the helper to null
                    // before setup finished.
                    if (mHelper != null) {
                        mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
                    }
                }
            }
        });

    }


    /**
     * Dispose failures are ignored; the field is nulled either way, so later callbacks skip the
     * helper.
     */
    public void onDestroy() {
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
        } catch (Exception e) {

        }
        mHelper = null;
    }

    /**
     * Offers the one-time purchase in a dialog, reusing inAppButtonListener and the last loaded
     * price, so setUpHelper must have run first. Tapping buy does not dismiss the dialog; only
     * cancel does, which is why dialog is final and captured.
     */
    public void showBuyDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_buy_buttons,
                null);

        Button dialogInapp = (Button) view.findViewById(R.id.buy_button_inapp);
        Button dialogCancel = (Button) view.findViewById(R.id.btn_cancell);

        dialogInapp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp), mExtrapackPrice));
        dialogInapp.setOnClickListener(inAppButtonListener);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        dialog.show();

    }
}
